/*
 * Stand-in for the Scoreloop client SDK and its online service, which can't be had here.
 * It keeps one session with one user and the submitted scores in the process's memory.
 */
package com.scoreloop.client.android.core.controller;

public interface RequestControllerObserver {
	void requestControllerDidFail(RequestController requestController, Exception exception);

	void requestControllerDidReceiveResponse(RequestController requestController);
}
