/*
 * Stand-in for the Scoreloop client SDK and its online service, which can't be had here.
 * It keeps one session with one user and the submitted scores in the process's memory.
 */
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.User;

public class UserController extends RequestController {
	private User user = null;

	public UserController(RequestControllerObserver observer) {
		super(observer);
	}

	public void loadUser() {
		user = Session.getCurrentSession().getUser();
		answer(null);
	}

	/** Submits the session's user; the service refuses one with an empty login. */
	public void submitUser() {
		user = Session.getCurrentSession().getUser();
		String login = user.getLogin();
		answer(login == null || login.trim().length() == 0
				? new IllegalArgumentException("The login must not be empty.") : null);
	}

	public User getUser() {
		return user;
	}
}
