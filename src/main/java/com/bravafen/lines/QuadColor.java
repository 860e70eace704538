/*
 * Adds a per-vertex color to the quads of QuadSimple. Each setQuad call writes the same six
 * vertices as the parent, plus one four-byte color per vertex into a parallel byte buffer.
 * setCursor moves both buffers together so their positions stay in step. draw points GL at both
 * buffers and renders every quad slot.
 */
package com.bravafen.lines;

import android.opengl.GLES11;

import java.nio.ByteBuffer;

public class QuadColor extends QuadSimple {
	private ByteBuffer colorBuffer = null;
	
	public QuadColor(int quadCount) {
		super(quadCount);
		// Six vertices per quad, times four color bytes each.
		colorBuffer = ByteBuffer.allocateDirect(quadCount*6*4);
	}

	@Override
	public void setCursor(int pos) {
		super.setCursor(pos);
		colorBuffer.position(pos*6*4);
	}

	/**
	 * Each color is packed with the byte written last in bits 24-31 and the others below it, and
	 * is written as bits 16-23, 8-15, 0-7, then 24-31; so 0xFF336699 becomes the bytes 33, 66, 99,
	 * FF. Vertex order follows QuadSimple.setQuad, so x1y2 comes before x2y2 in the first
	 * triangle.
	 */
	public void setQuad(int x1,int y1,int x2,int y2,long x1y1Color, long x2y1Color, long x2y2Color, long x1y2Color) {
		super.setQuad(x1,y1,x2,y2);

		// x1y1,x1y2,x2y2 point
		colorBuffer.put((byte)((x1y1Color&0x00ff0000)>>16));
		colorBuffer.put((byte)((x1y1Color&0x0000ff00)>>8));
		colorBuffer.put((byte)((x1y1Color&0x000000ff)));
		colorBuffer.put((byte)((x1y1Color&0xff000000)>>24));

		colorBuffer.put((byte)((x1y2Color&0x00ff0000)>>16));
		colorBuffer.put((byte)((x1y2Color&0x0000ff00)>>8));
		colorBuffer.put((byte)((x1y2Color&0x000000ff)));
		colorBuffer.put((byte)((x1y2Color&0xff000000)>>24));

		colorBuffer.put((byte)((x2y2Color&0x00ff0000)>>16));
		colorBuffer.put((byte)((x2y2Color&0x0000ff00)>>8));
		colorBuffer.put((byte)((x2y2Color&0x000000ff)));
		colorBuffer.put((byte)((x2y2Color&0xff000000)>>24));

		// x1y1,x2y2,x2y1 point
		colorBuffer.put((byte)((x1y1Color&0x00ff0000)>>16));
		colorBuffer.put((byte)((x1y1Color&0x0000ff00)>>8));
		colorBuffer.put((byte)((x1y1Color&0x000000ff)));
		colorBuffer.put((byte)((x1y1Color&0xff000000)>>24));

		colorBuffer.put((byte)((x2y2Color&0x00ff0000)>>16));
		colorBuffer.put((byte)((x2y2Color&0x0000ff00)>>8));
		colorBuffer.put((byte)((x2y2Color&0x000000ff)));
		colorBuffer.put((byte)((x2y2Color&0xff000000)>>24));

		colorBuffer.put((byte)((x2y1Color&0x00ff0000)>>16));
		colorBuffer.put((byte)((x2y1Color&0x0000ff00)>>8));
		colorBuffer.put((byte)((x2y1Color&0x000000ff)));
		colorBuffer.put((byte)((x2y1Color&0xff000000)>>24));
	}
	
	public void setQuad(int x1,int y1,int x2,int y2,long color) {
		setQuad(x1,y1,x2,y2,color,color,color,color);
	}

	
	@Override
	public void draw() {
		GLES11.glEnableClientState(GLES11.GL_COLOR_ARRAY);

		// Rewinds both buffers to position 0 so the GL pointers start at the first quad.
		setCursor(0);

		GLES11.glVertexPointer(2, GLES11.GL_FLOAT, 0, vertexBuffer);
		GLES11.glColorPointer(4, GLES11.GL_UNSIGNED_BYTE, 0, colorBuffer);

		// Draws all count quads, including slots never written, which still hold the zeros of the
		// new direct buffers.
		GLES11.glDrawArrays(GLES11.GL_TRIANGLES, 0, count*6);

		GLES11.glDisableClientState(GLES11.GL_COLOR_ARRAY);
	}
}
