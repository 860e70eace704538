package com.bravafen.lines;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Main Activity
 * 
 * Activity instantiates GLClient object, passes touch/key events to it and 
 * also listens to activity's system events (like onCreate, onPause, etc) and 
 * also interacts with GlClient's methods, which directly or indirectly 
 * controls GLSurfaceView and GLSurfaceView's Renderer.
 */
public class MainActivity extends Activity {
	private static final String TAG = MainActivity.class.getSimpleName();

	private GlClient client = null;
	private GLSurfaceView view = null;

	/** Called when activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG,"onCreate");

		super.onCreate(savedInstanceState);
		
		// restore game state saved before the activity was recreated
		client = new Game(this);
		// This restore runs before the view and renderer exist. savedInstanceState is null on a
		// first launch, so the client must accept null.
		client.glClientOnRestoreInstanceState(savedInstanceState);

		view = new GLSurfaceView(this);
		GlRenderer renderer = new GlRenderer(client);

		view.setId(7777777);
		// The renderer draws through the same client that receives the input events, so both work
		// on one game state.
		view.setRenderer(renderer);
		view.requestFocus();
		view.setFocusableInTouchMode(true);

		setContentView(view);
	}

	/** The GL thread pauses with the activity and resumes with it. */
	@Override
	protected void onPause() {
		super.onPause();
		view.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		view.onResume();
	}

	/**
	 * Just before the activity becomes stopped, the Android system calls onSaveInstanceState() 
	 * so your activity can save state information with a collection of key-value pairs. 
	 * The default implementation of this method saves transient information about the state 
	 * of the activity's view hierarchy, such as the text in an EditText widget or the 
	 * scroll position of a ListView.

	 * To save additional information about the activity state, you must implement onSaveInstanceState() 
	 * and add key-value pairs to the Bundle object.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.v(TAG,"onSaveInstanceState");
		
		// The client adds its keys before super saves the view hierarchy.
		client.glClientOnSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle inState) {
		Log.v(TAG,"onRestoreInstanceState");
		
		super.onRestoreInstanceState(inState);
		// On recreation the client gets this bundle a second time, after onCreate, so its restore
		// must tolerate repeated calls.
		client.glClientOnRestoreInstanceState(inState);
	}

	@Override
	protected void onPostCreate(Bundle inState) {
		Log.v(TAG,"onPostCreate");
		
		super.onPostCreate(inState);
		client.glClientOnPostCreate(inState);
	}
	
	/**
	 * The activity is about to be destroyed.
	 */
	@Override
	protected void onDestroy() {
		Log.v(TAG,"onDestroy");

		// The client is released before the activity's own teardown.
		client.glClientOnDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		// The client gets each event first. The default handling runs only when the client returns
		// false.
		boolean r = client.glClientOnTouchEvent(evt);

		if (!r)
			r = super.onTouchEvent(evt);

		return r;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent evt) {
		boolean r = client.glClientOnKeyDown(keyCode, evt);

		if (!r)
			r = super.onKeyDown(keyCode, evt);
				
		return r;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(TAG,"onActivityResult: requestCode=" + requestCode + "; resultCode=" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Every result, including cancelled ones with possibly null data, is passed on to the
		// client with its requestCode.
		client.glClientOnActivityResult(requestCode, resultCode, data);
	}
}
