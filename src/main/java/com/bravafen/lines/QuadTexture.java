package com.bravafen.lines;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES11;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import junit.framework.Assert;

/**
 * Low-level GL wrapper class for drawing textured quads.
 * 
 * <p>Quads and their UV coordinates are collected in buffers and
 * drawn at once by {@link QuadTexture#draw()}, which saves a lot of GL calls.
 * 
 * <p>This class allows static loading up to 16 textures and selecting
 * the required texture to be applied by {@link QuadTexture#setTexture(int)}.
 * 
 * <p>Texture width and height are not required to be powers of two;
 * texture coordinates can also be expressed in pixels.
 */
public class QuadTexture extends QuadSimple {
    /**
     * Fixed capacity of the static tables below; loadTexture asserts before it would write past
     * slot 15.
     */
    private static final int MAX_TEXTURES = 16;
    private static final String TAG = QuadTexture.class.getSimpleName();
    /**
     * Slots are shared by every QuadTexture instance, so a texture number from loadTexture is
     * valid for any instance until wipeLoadedTextures is called.
     */
    private static final int[] loadedTextureResourceId = new int[MAX_TEXTURES];
    private static final int[] loadedTextureOpenGlId = new int[MAX_TEXTURES];
    private static final float[] loadedTextureWidth = new float[MAX_TEXTURES];
    private static final float[] loadedTextureHeight = new float[MAX_TEXTURES];
    private static int loadedTextureCount = 0;
    
    /**
     * Loads provided texture resource id to GL and returns
     * managed texture number that can be used as the argument
     * of {@link QuadTexture#setTexture(int)} method.
     * 
     * <p>Texture width and height are not required to be powers of two.
     * 
     * <p>The method requires GL context to exist before using it.
     * 
     * <p>The texture will be loaded with GL_CLAMP_TO_EDGE wrap mode.
     * 
     * @see QuadTexture#wipeLoadedTextures()
     * @param context        the application context
     * @param textureResourceId        resource id of a texture to be loaded
     * @param textureMinFilter        GL_TEXTURE_MIN_FILTER parameter
     * @param textureMagFilter        GL_TEXTURE_MAG_FILTER parameter
     * @return        non-negative managed texture number associated with resource id
     * @throws AssertionError        if 16 textures are already loaded
     */
    public static int loadTexture(Context context, int textureResourceId, int textureMinFilter, int textureMagFilter) {
        // Checked before any GL call so a full table leaves no generated texture name behind.
        Assert.assertTrue(loadedTextureCount < MAX_TEXTURES);
        
        int[] t=new int[1];
        GLES11.glGenTextures(1, t, 0);
        // Binding must come first: the parameters and the image upload below apply to whichever
        // texture is bound.
        GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, t[0]);
        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, textureMinFilter);
        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, textureMagFilter);
        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);
        
        Bitmap b = BitmapFactory.decodeResource(context.getResources(), textureResourceId);
        // GL keeps its own copy of the pixels, so the bitmap can be recycled once its size has
        // been read.
        GLUtils.texImage2D(GLES11.GL_TEXTURE_2D, 0, b, 0);
        int w = b.getWidth();
        int h = b.getHeight();
        b.recycle();
        
        Log.v(TAG, "Loaded texture #" + loadedTextureCount + " \"" + context.getResources().getResourceName(textureResourceId) + "\", width=" + w + ", height=" + h);

        loadedTextureResourceId[loadedTextureCount] = textureResourceId;
        loadedTextureOpenGlId[loadedTextureCount] = t[0];
        loadedTextureWidth[loadedTextureCount] = w;
        loadedTextureHeight[loadedTextureCount] = h;
        
        // Returns the slot just filled, then advances the count; the first texture loaded gets 0.
        return loadedTextureCount++;
    }
    
    /**
     * Wipes all information about previously loaded textures.
     * 
     * <p>Remember, that GL context is not affected by this;
     * make sure you are loading new (non-previously loaded to a context)
     * textures as the result of this method call.
     *  
     * @see QuadTexture#loadTexture(Context, int, int, int)
     */
    public static void wipeLoadedTextures() {
        // Only the counter is reset; old slots are overwritten by later loads and the GL texture
        // names stay allocated in the context.
        loadedTextureCount = 0;
    }
    
    private FloatBuffer texBuffer = null;
    private int loadedTextureId = -1;
    
    /**
     * Creates the class instance using specified buffer size.
     * 
     * <p>Keep in mind that buffer size affects the size of applications
     * memory heap used.
     * 
     * @param   quadCount   the size of buffer in quad count, or the amount of quads
     * that can be set using sub-operations such as setting vertex and UV */
    public QuadTexture(int quadCount) {
        super(quadCount);
        // A direct buffer in native byte order is required because GL reads the memory itself. For
        // example, 10 quads take 10 * 6 * 2 * 4 = 480 bytes.
        ByteBuffer tbb= ByteBuffer.allocateDirect(quadCount * 6 * 2 * 4); // 6 points, 2 dim, 4 bytes per float
        tbb.order(ByteOrder.nativeOrder());
        texBuffer= tbb.asFloatBuffer();
    }
    
    /**
     * @see QuadSimple#setCursor(int)
     */
    @Override
    public void setCursor(int pos) {
        super.setCursor(pos);
        // pos counts quads, and each quad takes 12 floats. For example, pos 3 puts the UV cursor
        // at float 36.
        texBuffer.position(pos * 6 * 2); // 6 points, 2 dim
    }
    
    /**
     * Sets UV coordinates.
     * 
     * @see QuadTexture
     * @param x1y1U        X1Y1 u
     * @param x1y1V        X1Y1 v
     * @param x2y1U        X2Y1 u
     * @param x2y1V        X2Y1 v
     * @param x2y2U        X2Y2 u
     * @param x2y2V        X2Y2 v
     * @param x1y2U        X1Y2 u
     * @param x1y2V        X1Y2 v */
    public void setUV(float x1y1U, float x1y1V, float x2y1U, float x2y1V,
                      float x2y2U, float x2y2V, float x1y2U, float x1y2V) {
        // Writes two triangles, (x1y1, x1y2, x2y2) and (x1y1, x2y2, x2y1), sharing the x1y1-x2y2
        // diagonal. draw() pairs the i-th UV point with the i-th vertex, so this order must match
        // the order the vertex buffer is filled in. Each call advances the cursor by one quad.
        texBuffer.put(x1y1U);
        texBuffer.put(x1y1V);
        texBuffer.put(x1y2U);
        texBuffer.put(x1y2V);
        texBuffer.put(x2y2U);
        texBuffer.put(x2y2V);
        
        texBuffer.put(x1y1U);
        texBuffer.put(x1y1V);
        texBuffer.put(x2y2U);
        texBuffer.put(x2y2V);
        texBuffer.put(x2y1U);
        texBuffer.put(x2y1V);
    }
    
    /**
     * Sets UV coordinates.
     * 
     * @see QuadTexture
     * @param u1        UV left
     * @param v1        UV top
     * @param u2        UV right
     * @param v2        UV bottom
     * @throws AssertionError        if the selected texture number is not below
     * the amount of currently loaded textures */
    public void setUV(float u1, float v1, float u2, float v2) {
        Assert.assertTrue(loadedTextureId < loadedTextureCount);
        
        // Expands the rectangle into four corners: left-top, right-top, right-bottom, left-bottom.
        setUV(u1,v1, u2,v1, u2,v2, u1,v2);
    }
    
    /**
     * Sets UV coordinates in pixels relative to selected texture width and height.
     * 
     * @see QuadTexture
     * @param u1        UV left in pixels
     * @param v1        UV top in pixels
     * @param u2        UV right in pixels
     * @param v2        UV bottom in pixels
     * @throws AssertionError        in case if specified u and v exceed texture size, or if
     * the selected texture number is not below the amount of currently loaded textures */
    public void setUV(int u1, int v1, int u2, int v2) {
        Assert.assertTrue(loadedTextureId < loadedTextureCount);
        
        // The divisor is size - 1, so pixel 0 maps to 0.0 and the last pixel maps to 1.0. For
        // example, with a 64-pixel-wide texture, u = 63 gives 1.0 and u = 32 gives about 0.508.
        float tw = loadedTextureWidth[loadedTextureId] - 1;
        float th = loadedTextureHeight[loadedTextureId] - 1;
        
        // Pixel coordinates must lie within 0 to size - 1 of the selected texture.
        Assert.assertTrue("u1=" + u1, u1 >= 0 && u1 <= tw);
        Assert.assertTrue("v1=" + v1, v1 >= 0 && v1 <= th);
        Assert.assertTrue("u2=" + u2, u2 >= 0 && u2 <= tw);
        Assert.assertTrue("v2=" + v2, v2 >= 0 && v2 <= th);
        
        float u1f = (float) u1 / tw;
        float v1f = (float) v1 / th;
        float u2f = (float) u2 / tw;
        float v2f = (float) v2 / th;
        
        setUV(u1f, v1f, u2f, v1f, u2f, v2f, u1f, v2f);
    }
    
    /**
     * @see QuadSimple#setQuad(int, int, int, int)
     * @see QuadTexture#setUV(float, float, float, float, float, float, float, float)
     * @param x1y1X quad x1
     * @param x1y1Y quad y1
     * @param x2y2X quad x2
     * @param x2y2Y quad y2
     * @param x1y1U UV X1Y1 u
     * @param x1y1V UV X1Y1 v
     * @param x2y1U UV X2Y1 u
     * @param x2y1V UV X2Y1 v
     * @param x2y2U UV X2Y2 u
     * @param x2y2V UV X2Y2 v
     * @param x1y2U UV X1Y2 u
     * @param x1y2V UV X1Y2 v */
    public void setQuad(int x1y1X, int x1y1Y, int x2y2X, int x2y2Y,
            float x1y1U, float x1y1V, float x2y1U, float x2y1V,
            float x2y2U, float x2y2V, float x1y2U, float x1y2V) {
        super.setQuad(x1y1X, x1y1Y, x2y2X, x2y2Y);
        setUV(x1y1U, x1y1V, x2y1U, x2y1V, x2y2U, x2y2V, x1y2U, x1y2V);
    }
    
    /**
     * @see QuadSimple#setQuad(int, int, int, int)
     * @see QuadTexture#setUV(float, float, float, float)
     * @param x1y1X quad x1
     * @param x1y1Y quad y1
     * @param x2y2X quad x2
     * @param x2y2Y quad y2
     * @param u1        UV left
     * @param v1        UV top
     * @param u2        UV right
     * @param v2        UV bottom */
    public void setQuad(int x1y1X, int x1y1Y, int x2y2X, int x2y2Y,
            float u1, float v1, float u2, float v2) {
        setQuad(x1y1X, x1y1Y, x2y2X, x2y2Y, u1, v1, u2, v1, u2, v2, u1, v2);
    }
    
    /**
     * Sets quad with UV coordinates given in pixels of the selected texture.
     * 
     * @see QuadTexture#setUV(int, int, int, int)
     */
    public void setQuad(int x1y1X, int x1y1Y, int x2y2X, int x2y2Y, int u1, int v1, int u2, int v2) {
        super.setQuad(x1y1X, x1y1Y, x2y2X, x2y2Y);
        setUV(u1, v1, u2, v2);
    }
    
    /**
     * Sets texture to be used using specified managed texture number associated
     * with texture resource.
     * 
     * <p>The argument of this method is not texture resource id, but managed
     * texture number obtained at loading stage. See {@link QuadTexture#loadTexture(Context, int, int, int)}
     * method for details.
     * 
     * @see QuadTexture#loadTexture(Context, int, int, int)
     * @param        loadedTextureId        non-negative managed texture number
     * @throws AssertionError        in case if provided texture number exceeds
     * amount of currently loaded textures */
    public void setTexture(int loadedTextureId) {
        Assert.assertTrue(loadedTextureId < loadedTextureCount);
        
        this.loadedTextureId = loadedTextureId;
    }
    
    /**
     * @see QuadSimple#draw()
     * @throws AssertionError        if the selected texture number is not below
     * the amount of currently loaded textures */
    @Override
    public void draw() {
        Assert.assertTrue(loadedTextureId < loadedTextureCount);
        
        GLES11.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
        GLES11.glEnable(GLES11.GL_TEXTURE_2D);
        
        // Binding happens at draw time, so setTexture only records the number and makes no GL
        // call.
        GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, loadedTextureOpenGlId[loadedTextureId]);
        
        // reset buffers positions to the beginning
        setCursor(0);
       
        // set buffers
        GLES11.glVertexPointer(2, GLES11.GL_FLOAT, 0, vertexBuffer);
        // Both pointer calls start at the buffers' current positions, which is why setCursor(0)
        // must run before them.
        GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, 0, texBuffer);
        
        // draw buffer, 6 points per square quad
        GLES11.glDrawArrays(GLES11.GL_TRIANGLES, 0, 6 * (count));

        // Texturing is switched off again so that later drawing does not pick up this texture
        // state.
        GLES11.glDisable(GLES11.GL_TEXTURE_2D);
        GLES11.glDisableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
    }
    
    /**
     * Performs drawing using specified texture environment mode
     * (for example GLES10.GL_MODULATE), then restores GL_REPLACE.
     * 
     * @see QuadTexture#draw()
     * @throws AssertionError        if the selected texture number is not below
     * the amount of currently loaded textures */
    public void drawEx(int texEnvFunction) {
        // The environment mode is persistent GL state, so it is set back to GL_REPLACE afterwards
        // and later draw() calls are unaffected.
        GLES11.glTexEnvx(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, texEnvFunction);
        draw();
        GLES11.glTexEnvx(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, GLES11.GL_REPLACE);
    }
}
