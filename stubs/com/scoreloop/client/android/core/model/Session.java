/*
 * Stand-in for the Scoreloop client SDK and its online service, which can't be had here.
 * It keeps one session with one user and the submitted scores in the process's memory.
 */
package com.scoreloop.client.android.core.model;

public class Session {
	private static final Session CURRENT = new Session();

	private final User user = new User();

	public static Session getCurrentSession() {
		return CURRENT;
	}

	public User getUser() {
		return user;
	}
}
