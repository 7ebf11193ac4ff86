package com.obtevia.android.opengl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Helpers of the GL renderers: buffers, filled rectangles and text bitmaps for textures.
 */
public class OpenGLUtils {

	/**
	 * A direct buffer of size floats in the native byte order, as GL reads it.
	 */
	public static FloatBuffer allovateFloatBuffer(int size) {
		// 4 bytes per float.
		ByteBuffer buffer = ByteBuffer.allocateDirect(size * 4);
		// GL reads the memory as native floats, while a ByteBuffer starts big-endian.
		buffer.order(ByteOrder.nativeOrder());
		return buffer.asFloatBuffer();
	}

	/**
	 * A square bitmap, its side a power of two, holding the text upside down in its bottom band:
	 * the renderers map texture v 1.0 (the bitmap's last row) to the top of the quad. The band is
	 * 1.2 times the font size with room for descenders, else the font size.
	 */
	public static Bitmap createTextBitmap(String text, int fontSize, int color, boolean withDescent) {
		Paint paint = textPaint(fontSize);
		paint.setColor(color);
		float lineHeight = fontSize * (withDescent ? 1.2f : 1.0f);
		int size = 1;
		// The smallest power of two that holds both the text width and the line, e.g. 50 px by
		// 19.2 px gives 64, as GL ES 1 textures want power-of-two sides.
		while (size < paint.measureText(text) || size < lineHeight) {
			size *= 2;
		}
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Flips the canvas about its middle row, so text drawn at the top lands upside down in the
		// bottom band.
		canvas.scale(1f, -1f, 0f, size / 2f);
		// With descenders the baseline is raised by the descent so they still fit inside the band.
		canvas.drawText(text, 0f, withDescent ? lineHeight - paint.descent() : lineHeight, paint);
		return bitmap;
	}

	/**
	 * The width in pixels of the text drawn by createTextBitmap.
	 */
	public static float getTextSizeOfBitmap(String text, int fontSize) {
		// Uses the same paint settings as createTextBitmap, so the widths agree.
		return textPaint(fontSize).measureText(text);
	}

	public static void drawFillRectangle(GL10 gl, float x1, float y1, float x2, float y2, float[] color) {
		drawFillRectangle(gl, x1, y1, x2, y2, color, color);
	}

	/**
	 * Fills the rectangle with a gradient from color1 along y1 to color2 along y2 (RGBA arrays),
	 * through the vertex and colour arrays that the renderer has enabled.
	 */
	public static void drawFillRectangle(GL10 gl, float x1, float y1, float x2, float y2, float[] color1, float[] color2) {
		FloatBuffer vertices = allovateFloatBuffer(12);
		// Corner order (x1, y1), (x2, y1), (x1, y2), (x2, y2) fills the rectangle as a
		// two-triangle strip.
		vertices.put(new float[] { x1, y1, 0, x2, y1, 0, x1, y2, 0, x2, y2, 0 });
		vertices.position(0);
		FloatBuffer colors = allovateFloatBuffer(16);
		// One colour per vertex: the two along y1 take color1, the two along y2 take color2.
		colors.put(color1).put(color1).put(color2).put(color2);
		colors.position(0);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colors);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

	private static Paint textPaint(int fontSize) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(fontSize);
		return paint;
	}
}
