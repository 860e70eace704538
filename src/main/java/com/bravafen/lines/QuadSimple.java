/*
 * Holds a fixed number of axis-aligned quads, two triangles each, in a native-order float buffer
 * and draws them with GLES 1.1. A cursor selects the slot that the next setQuad writes, and
 * setQuad advances it. draw rewinds to slot 0 and renders all slots.
 */
package com.bravafen.lines;

import android.opengl.GLES11;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import junit.framework.Assert;

public class QuadSimple {
	protected int count = -1;
	protected int cursor = -1;
	protected FloatBuffer vertexBuffer = null;

	public QuadSimple(int quadCount) {
		Assert.assertTrue(quadCount>=1);
		
		count = quadCount;
		cursor = 0; // set cursor to the first quad
		
		// verteces coordinates
		// 2 coordinates per point, 
		// 3 points per triangle,
		// 2 triangles
		// 4 bytes per float
		ByteBuffer vbb = ByteBuffer.allocateDirect(quadCount * 6 * 2 * 4);
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asFloatBuffer();
	}
	
	public int getCount() {
		return count;
	}

	public int getCursor() {
		return cursor;
	}
	
	public void setCursor(int pos) {
		Assert.assertTrue(pos>=0&&pos<count);
		
		cursor = pos;
		
		// see "verteces coordinates" comment above in constructor
		vertexBuffer.position(pos*6*2);
	}
	
	public void setQuad(int x1, int y1, int x2, int y2) {
		Assert.assertTrue(cursor<count);

		// The first triangle is (x1,y1),(x1,y2),(x2,y2) and the second is (x1,y1),(x2,y2),(x2,y1).
		vertexBuffer.put(x1);vertexBuffer.put(y1);
		vertexBuffer.put(x1);vertexBuffer.put(y2);
		vertexBuffer.put(x2);vertexBuffer.put(y2);
		vertexBuffer.put(x1);vertexBuffer.put(y1);
		vertexBuffer.put(x2);vertexBuffer.put(y2);
		vertexBuffer.put(x2);vertexBuffer.put(y1);
		
		cursor++;
	}

	public void draw() {
		setCursor(0);

		GLES11.glVertexPointer(2, GLES11.GL_FLOAT, 0, vertexBuffer);
		
		// Every slot is drawn; unwritten slots keep the zeros of the new direct buffer and cover
		// no area.
		GLES11.glDrawArrays(GLES11.GL_TRIANGLES, 0, count*6);
	}
}
