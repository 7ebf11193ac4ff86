package com.obtevia.android.opengl;

/**
 * An OpenGL colour, each part from 0 to 1.
 */
public class DrawingColor {

	/**
	 * No alpha is kept; Chart3DRenderer adds an alpha of 1.
	 */
	public final float red;
	public final float green;
	public final float blue;

	public DrawingColor(float red, float green, float blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}
}
