package com.evmerix.ds;

/**
 * A width and height in pixels.
 */
public class Size {
	private int mWidth;
	private int mHeight;

	public Size(int width, int height) {
		this.mWidth = width;
		this.mHeight = height;
	}

	public int getWidth() {
		return this.mWidth;
	}

	public int getHeight() {
		return this.mHeight;
	}
}
