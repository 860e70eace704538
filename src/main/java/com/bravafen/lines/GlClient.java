package com.bravafen.lines;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 *	This interface represents the GlRenderer client and relays events coming from GL thread
 */
public interface GlClient {

	/**
	 * See {@link Activity#onPostCreate(Bundle)}
	 */
	public void glClientOnPostCreate(Bundle savedInstanceState);

	/**
	 * Represents the {@link Activity#onDestroy()}
	 */
	public void glClientOnDestroy();
	
	/**	Called on the GLThread when OpenGL surface size is ready;
	 * 	Width and height parameters represent the actual (not-zoomed) size (<code>glSurfaceview.getWidth</code> and <code>.getHeight</code>);
	 *  <b>Only two elements long array must be returned</b>, with the <i>virtual</i> (ie. gl-orthographic related) width and height;
	 *  These two values are used to setup the GLU.gluOrtho2D(0,w, h,0) on the GLThread
	 */
	public int[] glClientGetScreenSize(int w, int h);

	/**
	 * Called when the surface has changed
	 * and the client received size from
	 * {@link #glClientGetScreenSize(int, int)}
	 */
	public void glClientOnSurfaceChanged();

	/**
	 * Sets the {@link GlRenderer} to the client;
	 */
	public void glClientSetGLRenderer(GlRenderer renderer);

	/**
	 * See {@link GLSurfaceView.Renderer#onDrawFrame(javax.microedition.khronos.opengles.GL10)};
	 */
	public void glClientOnDrawFrame(long now, long deltaTime);

	/**
	 * See {@link View#onKeyDown(int, KeyEvent)}
	 */
	public boolean glClientOnKeyDown(int keyCode, KeyEvent event);

	/**
	 * See {@link View#onTouchEvent(MotionEvent)};
	 */
	public boolean glClientOnTouchEvent(MotionEvent event);

	/**
	 * See {@link Activity#onActivityResult(int, int, Intent)};
	 */
	public void glClientOnActivityResult(int requestCode, int resultCode, Intent data);

	/** See {@link Activity#onSaveInstanceState(Bundle)};<br><br>
	 * <b>NOTE:</b> the implementation of this within the client can be actually delegated to UI thread; */
	public void glClientOnSaveInstanceState(Bundle outState);

	/** See {@link Activity#onRestoreInstanceState(Bundle)};<br><br>
	 * <b>NOTE:</b> the implementation of this within the client can be actually delegated to UI thread; */
	public void glClientOnRestoreInstanceState(Bundle savedInstanceState);
}
