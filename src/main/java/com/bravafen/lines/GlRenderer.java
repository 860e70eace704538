/*
 * Implements GLSurfaceView.Renderer and is called on the GL thread. It sets a fixed 2D GL state
 * when the surface is created. On each surface change it maps the projection to the virtual width
 * and height returned by its GlClient. Each frame it updates frame timing and passes the current
 * uptime and the elapsed milliseconds to the client. The constructor registers the renderer with
 * the client, so each holds the other.
 */
package com.bravafen.lines;

import android.opengl.GLES11;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.SystemClock;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import junit.framework.Assert;

/**
 *	The GlSurfaceView.Renderer helper class;
 *	<br>
 *	Sets up the GL state, relays surface and frame events to its {@link GlClient}
 *	and keeps track of frame time and FPS;
 */
public class GlRenderer implements GLSurfaceView.Renderer {
	private static final String TAG = GlRenderer.class.getSimpleName();
	
	private GlClient client = null;
	private int screenWidth = -1;
	private int screenHeight = -1;
	
	private int fps = 0;
	private int fps0 = 0;
	private long fps0StartTime = 0;
	
	private long deltaTime = 0;
	private long time = 0;
	
	/**
	 * Constructor which sets the client to this renderer;
	 */
	public GlRenderer(GlClient client) {
		this.client = client;
		// The client gets its renderer reference here, before any surface callback, so it can call
		// the getters from the start.
		client.glClientSetGLRenderer(this);
	}

	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		Log.v(TAG, "SurfaceCreated");

		GLES11.glDisable(GLES11.GL_DITHER);
		GLES11.glDisable(GLES11.GL_LIGHTING);
		GLES11.glDisable(GLES11.GL_DEPTH_TEST);
		GLES11.glEnableClientState(GLES11.GL_VERTEX_ARRAY);
		// GL_REPLACE makes textured quads show texture colors unchanged, and the blend setting
		// below lets their alpha mix with what is already drawn.
		GLES11.glTexEnvx(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, GLES11.GL_REPLACE);
		GLES11.glEnable(GLES11.GL_BLEND);
		GLES11.glBlendFunc(GLES11.GL_SRC_ALPHA, GLES11.GL_ONE_MINUS_SRC_ALPHA);
	}

	public void onSurfaceChanged(GL10 gl10, int width, int height) {
		Log.v(TAG, "SurfaceChanged");
		
		Log.v(TAG, "glViewport(" + width + ", " + height + ")");
		GLES11.glViewport(0, 0, width, height);
		GLES11.glMatrixMode(GLES11.GL_PROJECTION);
		GLES11.glLoadIdentity();
		
		int [] screenSize = client.glClientGetScreenSize(width, height);
		// The client must return exactly two values, virtual width then height; for example, a
		// client returning {480, 800} for any surface gets one layout at every resolution.
		Assert.assertTrue(screenSize != null && screenSize.length == 2);
		screenWidth = screenSize[0];
		screenHeight = screenSize[1];
		
		Log.v(TAG, "gluOrtho2D(" + screenWidth + ", " + screenHeight + ")");
		// Putting screenHeight as bottom and 0 as top places the origin at the top-left, with y
		// growing downward.
		GLU.gluOrtho2D(gl10, 0, screenWidth, screenHeight, 0);
		
		// Timing restarts, so the first frame after a surface change gets a delta near zero
		// instead of the time spent paused.
		fpsReset();
		QuadTexture.wipeLoadedTextures();
		client.glClientOnSurfaceChanged();
	}

	public void onDrawFrame(GL10 gl10) {
		fpsUpdate();
		// The modelview matrix is reset every frame, so the client always draws from the identity
		// transform.
		GLES11.glMatrixMode(GLES11.GL_MODELVIEW);
		GLES11.glLoadIdentity();
		client.glClientOnDrawFrame(time, deltaTime);
	}
	
	public int getFPS() {
		return fps;
	}
	
	public int getScreenWidth() {
		return screenWidth;
	}
	
	public int getScreenHeight() {
		return screenHeight;
	}
	
	/** See {@link GLES11#GL_VENDOR} */
	public String getGlVendor() {
		// glGetString needs a current GL context, so these getters give useful results only when
		// called on the GL thread.
		return GLES11.glGetString(GLES11.GL_VENDOR);
	}
	
	/** See {@link GLES11#GL_RENDERER} */
	public String getGlRenderer() {
		return GLES11.glGetString(GLES11.GL_RENDERER);
	}
	
	/** See {@link GLES11#GL_VERSION} */
	public String getGlVersion() {
		return GLES11.glGetString(GLES11.GL_VERSION);
	}
	
	/** See {@link GLES11#GL_EXTENSIONS}
	 */
	public String getGlExtensions() {
		return GLES11.glGetString(GLES11.GL_EXTENSIONS);
	}
	
	private void fpsReset() {
		long _now = SystemClock.uptimeMillis();
		fps0 = 0;
		fps0StartTime = _now;
		deltaTime = _now;
		time = _now;
	}
	
	/**
	 * Frames are counted until more than 1000 ms have passed, then the count is published as fps.
	 * For example, 61 frames ending at 1004 ms give fps 61. The frame that closes the window is
	 * counted in the old window.
	 */
	private void fpsUpdate() {
		long _now = SystemClock.uptimeMillis();
		deltaTime = _now - time;
		time = _now;
		++fps0;
		if (_now - fps0StartTime > 1000) {
			fps0StartTime = _now;
			fps = fps0;
			fps0 = 0;
		}
	}
}
