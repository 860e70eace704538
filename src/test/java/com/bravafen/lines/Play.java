package com.bravafen.lines;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * MainActivity as Android starts it, with the GL thread's part played by hand: there is no GPU
 * here, so the renderer gets a GL10 that does nothing and is called as time passes.
 */
final class Play {
	/** A GL10 that does nothing: it stands in for the GPU. */
	static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> method.getReturnType() == int.class ? (Object) 0
					: method.getReturnType() == boolean.class ? (Object) false : null);

	final ActivityController<MainActivity> controller;
	final MainActivity activity;
	final GlRenderer renderer;
	final int width;

	/** Launches MainActivity, fresh or from a saved state, and gives its renderer the surface. */
	Play(Bundle saved) throws ReflectiveOperationException {
		controller = Robolectric.buildActivity(MainActivity.class);
		if (saved == null)
			controller.setup();
		else
			controller.setup(saved);
		activity = controller.get();
		GLSurfaceView view = (GLSurfaceView) activity.findViewById(7777777);
		Field f = GLSurfaceView.class.getDeclaredField("mRenderer");
		f.setAccessible(true);
		renderer = (GlRenderer) f.get(view);
		Display display = activity.getWindowManager().getDefaultDisplay();
		width = display.getWidth();
		renderer.onSurfaceCreated(GL, null);
		renderer.onSurfaceChanged(GL, width, display.getHeight());
		renderer.onDrawFrame(GL);
	}

	/** Lets ms milliseconds pass, drawing a frame every 20. */
	void frames(long ms) {
		for (long t = 0; t < ms; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			renderer.onDrawFrame(GL);
		}
	}

	/** Touches the middle of board cell (ix, iy). */
	void tap(int ix, int iy) {
		float cell = width / 9f;
		float x = (ix + 0.5f) * cell;
		float y = (int) (width * 0.25f) + (iy + 0.5f) * cell;
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		Ui.idle();
	}

	void key(int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		Ui.idle();
	}

	/** The game's state, as MainActivity saves it. */
	Bundle state() {
		Bundle b = new Bundle();
		controller.saveInstanceState(b);
		return b;
	}
}
