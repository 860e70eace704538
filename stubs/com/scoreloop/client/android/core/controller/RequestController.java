/*
 * Stand-in for the Scoreloop client SDK and its online service, which can't be had here.
 * It keeps one session with one user and the submitted scores in the process's memory.
 */
package com.scoreloop.client.android.core.controller;

import android.os.Handler;
import android.os.Looper;

public abstract class RequestController {
	private final RequestControllerObserver observer;

	protected RequestController(RequestControllerObserver observer) {
		this.observer = observer;
	}

	/**
	 * Answers the observer later on the main thread, as a network client does: with success when
	 * failure is null, else with the failure.
	 */
	protected void answer(final Exception failure) {
		final RequestController controller = this;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (failure == null)
					observer.requestControllerDidReceiveResponse(controller);
				else
					observer.requestControllerDidFail(controller, failure);
			}
		});
	}
}
