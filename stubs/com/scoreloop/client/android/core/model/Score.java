/*
 * Stand-in for the Scoreloop client SDK and its online service, which can't be had here.
 * It keeps one session with one user and the submitted scores in the process's memory.
 */
package com.scoreloop.client.android.core.model;

import java.util.Map;

public class Score {
	private final Double result;
	private Integer mode = 0;
	private Integer rank = null;
	private User user = null;
	private long time = 0;

	/** The context map is kept by the real service only; the stand-in ignores it. */
	public Score(Double result, Map<String, Object> context) {
		this.result = result;
	}

	public Double getResult() {
		return result;
	}

	public Integer getMode() {
		return mode;
	}

	public void setMode(Integer mode) {
		this.mode = mode;
	}

	public Integer getRank() {
		return rank;
	}

	public void setRank(Integer rank) {
		this.rank = rank;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/** When the score was submitted, as SystemClock.elapsedRealtime(): the stand-in's service lives in this process. */
	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
