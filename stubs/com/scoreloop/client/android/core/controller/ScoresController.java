/*
 * Stand-in for the Scoreloop client SDK and its online service, which can't be had here.
 * It keeps one session with one user and the submitted scores in the process's memory.
 */
package com.scoreloop.client.android.core.controller;

import android.os.SystemClock;

import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.core.model.SearchList;
import com.scoreloop.client.android.core.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ScoresController extends RequestController {
	private SearchList searchList = SearchList.getGlobalScoreSearchList();
	private Integer mode = 0;
	private int rangeLength = 25;
	private List<Score> scores = new ArrayList<Score>();

	public ScoresController(RequestControllerObserver observer) {
		super(observer);
	}

	public void setSearchList(SearchList searchList) {
		this.searchList = searchList;
	}

	public void setMode(Integer mode) {
		this.mode = mode;
	}

	public void setRangeLength(int rangeLength) {
		this.rangeLength = rangeLength;
	}

	/**
	 * Loads the best scores of the mode that the search list takes, ranked from 1. Every kept score
	 * is the one local user's, so the range around the user starts at the top.
	 */
	public void loadRangeForUser(User user) {
		long now = SystemClock.elapsedRealtime();
		List<Score> found = new ArrayList<Score>();
		synchronized (ScoreController.SUBMITTED) {
			for (Score s : ScoreController.SUBMITTED)
				if (mode.equals(s.getMode()) && searchList.includes(s, now))
					found.add(s);
		}
		Collections.sort(found, new Comparator<Score>() {
			public int compare(Score a, Score b) {
				return b.getResult().compareTo(a.getResult());
			}
		});
		scores = new ArrayList<Score>(found.subList(0, Math.min(rangeLength, found.size())));
		for (int i = 0; i < scores.size(); i++)
			scores.get(i).setRank(i + 1);
		answer(null);
	}

	public List<Score> getScores() {
		return scores;
	}
}
