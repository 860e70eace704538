/*
 * Stand-in for the Scoreloop client SDK and its online service, which can't be had here.
 * It keeps one session with one user and the submitted scores in the process's memory.
 */
package com.scoreloop.client.android.core.model;

import android.content.Context;

public class Client {
	/** The stand-in has no server to connect to: its one session lives as long as the process. */
	public Client(Context context, String gameId, String gameSecret, Object observer) {
	}

	public void destroy() {
	}
}
