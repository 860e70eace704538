/*
 * Stand-in for the Scoreloop client SDK and its online service, which can't be had here.
 * It keeps one session with one user and the submitted scores in the process's memory.
 */
package com.scoreloop.client.android.core.controller;

import android.os.SystemClock;

import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.core.model.Session;

import java.util.ArrayList;
import java.util.List;

public class ScoreController extends RequestController {
	/** The scores the service has taken, in the order they came. */
	static final List<Score> SUBMITTED = new ArrayList<Score>();

	public ScoreController(RequestControllerObserver observer) {
		super(observer);
	}

	public void submitScore(Score score) {
		score.setUser(Session.getCurrentSession().getUser());
		score.setTime(SystemClock.elapsedRealtime());
		synchronized (SUBMITTED) {
			SUBMITTED.add(score);
		}
		answer(null);
	}
}
