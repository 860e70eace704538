/*
 * Draws a number from 0 to 999999 as textured digit quads, with an optional leading plus glyph.
 * setDigits splits the value into six decimal digits, and regenerateQuads lays them out left to
 * right from the stored position. It looks up each glyph's size in fontDim and its texture
 * coordinates in fontUV. Leading zeros are skipped, but the last digit is always drawn.
 */
package com.bravafen.lines;

import junit.framework.Assert;

public class QuadText6Digits extends QuadTexture {
	/**
	 * Four entries per glyph, indexed by d*4; entries 40 to 43 are used for the plus glyph.
	 */
	private static final float[] fontUV = {0.0f,0.0f,0.101960786f,0.5873016f,0.11372549f,0.0f,0.17254902f,0.5873016f,0.2f,0.0f,0.30588236f,0.5873016f,0.30588236f,0.0f,0.3882353f,0.5873016f,0.39215687f,0.0f,0.49803922f,0.5873016f,0.5019608f,0.0f,0.5882353f,0.5873016f,0.59607846f,0.0f,0.6901961f,0.5873016f,0.69803923f,0.0f,0.8f,0.5873016f,0.80784315f,0.0f,0.8980392f,0.5873016f,0.9019608f,0.0f,0.99607843f,0.5873016f,0.0f,0.61904764f,0.101960786f,1.0f};
	/**
	 * Two entries per glyph, width then height, indexed by d*2; entries 20 and 21 are used for the
	 * plus glyph.
	 */
	private static final int[] fontDim = {26,37,15,37,27,37,21,37,27,37,22,37,24,37,26,37,23,37,24,37,26,24};

	private int digits[] = new int[6];
	private int positionX = 0;
	private int positionY = 0;
	private boolean useSignPlus = false;

	public QuadText6Digits(boolean useSignPlus) {
		// With the sign, the seventh slot (index 6) holds the plus glyph.
		super(6+(useSignPlus?1:0)); // 6 digits with/without sign "+"
		this.useSignPlus = useSignPlus;
	}

	public QuadText6Digits() {
		this(false);
	}

	public void setPosition(int x,int y) {
		positionX = x;
		positionY = y;
	}

	/**
	 * Only this overload rebuilds the quads; the two-argument one takes effect at the next
	 * setDigits.
	 */
	public void setPosition(int x,int y, boolean doRegenerateQuads) {
		positionX = x;
		positionY = y;
		if(doRegenerateQuads)
			regenerateQuads();
	}

	public int getWidth() {
		int x = 0;
		boolean f = false; // flag which is used to start drawing
		for(int i=0;i<6;i++) {
			int d = digits[i];
			if(!f)
				if(d==0&&i<5)
					continue;
				else
					f=true;
			// Counts the same digits that regenerateQuads draws, each with a 2 px gap; for 42 it
			// sums the widths of glyphs 4 and 2 plus 4 px.
			x+=fontDim[d*2+0]+2 /* width of the digit + 2px */;
		}
		if(useSignPlus)
			x+=fontDim[40/2];
		return x;
	}

	public int getHeight() {
		return fontDim[1];
	}
	
	public void setDigits(int v) {
		setupDigitsArray(v);
		regenerateQuads();
	}

	private void regenerateQuads() {
		// loop through digits, skip leading zeros; the last digit is always drawn
		int GAP=2, x=positionX, y=positionY, d;
		boolean f = false; // flag which is used to start drawing
		
		if(useSignPlus) {
			// The plus quad goes to slot 6, after the digit slots, and shifts the digits right by
			// its width plus the gap.
			setCursor(6);
			setQuad(x,y+8,x+fontDim[40/2],y+8+fontDim[40/2+1],fontUV[40],fontUV[41],fontUV[42],fontUV[43]);
			x+=fontDim[40/2] + GAP;
		}

		setCursor(0);
		for(int i=0;i<6;i++) {
			d = digits[i];
			if(!f)
				if(d==0&&i<5)
				{
					// A skipped leading zero still gets its slot rewritten with a zero-area quad,
					// so a digit left from a longer earlier number does not remain.
					setQuad(-1,-1,-1,-1,0f,0f,0f,0f);
					continue;
				}
				else
					f=true;
			
			setQuad(x,y,x+fontDim[d*2+0],y+fontDim[d*2+1],fontUV[d*4+0],fontUV[d*4+1],fontUV[d*4+2],fontUV[d*4+3]);
			x+=fontDim[d*2+0] + GAP;
		}
	}
	
	private void setupDigitsArray(int v) {
		// For 42 the array becomes 0,0,0,0,4,2.
		Assert.assertTrue(v>=0&&v<=999999);

		// 123456 / 100000 = 1
		digits[0] = v/100000;

		// 123456 - 100000*1 = 23456
		v-=digits[0]*100000;

		// 23456 / 10000 = 2
		digits[1]=v/10000;

		// 23456 - 10000*2 = 3456
		v-=digits[1]*10000;

		// 3456 / 1000 = 3
		digits[2]=v/1000;

		// 3456 - 1000*3 = 456
		v-=digits[2]*1000;

		// 456 / 100 = 4
		digits[3]=v/100;

		// 456 - 100*4 = 56
		v-=digits[3]*100;

		// 56 / 10 = 5
		digits[4]=v/10;

		// 56 - 10*5 = 6
		v-=digits[4]*10;

		digits[5]=v;
	}
}
