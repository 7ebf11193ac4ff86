/*
 * Draws a round gauge with OpenGL ES 1.0. onSurfaceChanged stores the view size and sets a flat
 * view from -1 to 1 high and aspectRatio wide each side; then each onDrawFrame clears the screen,
 * draws the shapes through drawMeter and the labels through drawTexts. Shapes are triangle strips
 * with a colour for each vertex, and each label is a bitmap uploaded as a texture and deleted once
 * drawn. Every dial position comes from angleOf, which maps the clamped ratio from params onto the
 * arc. Subclasses replace drawMeter and drawTexts and reuse these helpers, value and the font
 * size.
 */
package com.obtevia.android.opengl;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A dial meter (the tachometer): the scale of params over a 270 degree arc, clockwise from the
 * minimum at the lower left, its red zone, a needle at the value, and the value in figures, or
 * the "none" text while there is no value.
 */
public class AnalogMeter implements GLSurfaceView.Renderer {

	/**
	 * Angles are degrees counterclockwise from three o'clock: the minimum sits at 225 and the
	 * maximum at 225 - 270 = -45, at the lower right.
	 */
	private static final float START_ANGLE = 225f;
	private static final float SWEEP_ANGLE = 270f;
	protected static final float[] FACE_COLOR = { 0.15f, 0.15f, 0.15f, 1f };
	protected static final float[] SCALE_COLOR = { 1f, 1f, 1f, 1f };
	protected static final float[] RED_ZONE_COLOR = { 0.9f, 0f, 0f, 1f };
	protected static final float[] NEEDLE_COLOR = { 1f, 0.5f, 0f, 1f };

	/**
	 * Public and read on every frame, so a change shows at the next draw.
	 */
	public MeterParams params = new MeterParams();

	protected Integer value = null;
	protected int scaleFontSize = 16;
	private int valueFontSize = 24;
	private String noneValue = "";
	private String noteText = "";

	/**
	 * Set by onSurfaceChanged; drawText needs height to turn pixels into view units, so that call
	 * must come first.
	 */
	protected int width;
	protected int height;
	protected float aspectRatio;
	/**
	 * One texture name, made and deleted again by each drawText call.
	 */
	private int[] textures = new int[1];

	public void setScaleFontSize(int scaleFontSize) {
		this.scaleFontSize = scaleFontSize;
	}

	public void setValueFontSize(int valueFontSize) {
		this.valueFontSize = valueFontSize;
	}

	public void setNoneValue(String noneValue) {
		this.noneValue = noneValue;
	}

	public void setNoteText(String noteText) {
		this.noteText = noteText;
	}

	/**
	 * The value to show; null while nothing is known, which hides the needle.
	 */
	public void setValue(Integer value) {
		this.value = value;
	}

	/**
	 * The dial angle in degrees, counterclockwise from three o'clock, that points at the value.
	 */
	public float angleOf(int value) {
		// E.g. range 0 to 100 and value 50: ratio 0.5 gives 225 - 135 = 90, straight up; values
		// past either end stop at 225 or -45.
		return START_ANGLE - SWEEP_ANGLE * params.ratioOf(value);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		this.width = width;
		this.height = height;
		this.aspectRatio = (float) width / (float) height;
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// With a wide view the dial, radius 0.95, fits the height and is centred, leaving spare
		// room left and right.
		gl.glOrthof(-aspectRatio, aspectRatio, -1f, 1f, -1f, 1f);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glClearColor(51.0f / 256.0f, 51.0f / 256.0f, 51.0f / 256.0f, 1.0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		// drawMeter gives every strip both a vertex array and a colour array.
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		drawMeter(gl);
		// With the colour array off, the white current colour modulates the text texture and so
		// keeps the bitmap's own colours.
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glColor4f(1f, 1f, 1f, 1f);
		drawTexts(gl);
	}

	/**
	 * The dial face, the red zone, a mark at every scale step and the needle.
	 */
	protected void drawMeter(GL10 gl) {
		// An inner radius of 0 pulls the inner edge into the centre, so the face is a filled 270
		// degree sector.
		drawArc(gl, 0f, 0.95f, params.getMinValue(), params.getMaxValue(), FACE_COLOR);
		if (params.getRedZoneValue() != null) {
			drawArc(gl, 0.8f, 0.95f, params.getRedZoneValue(), params.getMaxValue(), RED_ZONE_COLOR);
		}
		// Marks stop at the last step not past the maximum: 0 to 100 in steps of 30 marks 0, 30,
		// 60 and 90.
		for (int scale = params.getMinValue(); scale <= params.getMaxValue(); scale += params.getScaleStep()) {
			drawRay(gl, angleOf(scale), 0.78f, 0.95f, 0.012f, SCALE_COLOR);
		}
		if (value != null) {
			// The needle runs out from the centre; with no value it is left out.
			drawRay(gl, angleOf(value), 0f, 0.9f, 0.025f, NEEDLE_COLOR);
		}
	}

	/**
	 * The scale labels, the note at the red zone, and the value or the "none" text.
	 */
	protected void drawTexts(GL10 gl) {
		for (int scale = params.getMinValue(); scale <= params.getMaxValue(); scale += params.getScaleStep()) {
			double angle = Math.toRadians(angleOf(scale));
			// Labels count in scaleUnit by integer division: 0 to 8000 in steps of 1000 with unit
			// 1000 reads 0 to 8.
			drawText(gl, String.valueOf(scale / params.getScaleUnit()), 0.62f * (float) Math.cos(angle),
					0.62f * (float) Math.sin(angle), scaleFontSize, Color.WHITE);
		}
		// The note sits at radius 0.4, pointing at where the red zone starts.
		if (params.getRedZoneValue() != null && noteText != null) {
			double angle = Math.toRadians(angleOf(params.getRedZoneValue()));
			drawText(gl, noteText, 0.4f * (float) Math.cos(angle), 0.4f * (float) Math.sin(angle), scaleFontSize,
					Color.RED);
		}
		drawText(gl, value == null ? noneValue : String.valueOf(value), 0f, -0.55f, valueFontSize, Color.WHITE);
	}

	private void drawArc(GL10 gl, float innerRadius, float outerRadius, int from, int to, float[] color) {
		float fromAngle = angleOf(from);
		// About one segment per 3 degrees, at least one: the full 270 degree face gets 90 steps,
		// so 91 inner and outer pairs, 364 floats.
		int steps = Math.max(1, (int) Math.abs(fromAngle - angleOf(to)) / 3);
		float[] vertices = new float[(steps + 1) * 4];
		for (int i = 0; i <= steps; i++) {
			double angle = Math.toRadians(fromAngle + (angleOf(to) - fromAngle) * i / steps);
			// Inner and outer points alternate so that the strip fills the band between the two
			// radii.
			vertices[i * 4] = innerRadius * (float) Math.cos(angle);
			vertices[i * 4 + 1] = innerRadius * (float) Math.sin(angle);
			vertices[i * 4 + 2] = outerRadius * (float) Math.cos(angle);
			vertices[i * 4 + 3] = outerRadius * (float) Math.sin(angle);
		}
		drawStrip(gl, vertices, color);
	}

	private void drawRay(GL10 gl, float angle, float from, float to, float halfWidth, float[] color) {
		float cos = (float) Math.cos(Math.toRadians(angle));
		float sin = (float) Math.sin(Math.toRadians(angle));
		// The four corners of a bar along the angle, each end moved halfWidth to either side at
		// right angles to the ray, in strip order.
		drawStrip(gl, new float[] { from * cos + halfWidth * sin, from * sin - halfWidth * cos,
				from * cos - halfWidth * sin, from * sin + halfWidth * cos, to * cos + halfWidth * sin,
				to * sin - halfWidth * cos, to * cos - halfWidth * sin, to * sin + halfWidth * cos }, color);
	}

	/**
	 * Draws a triangle strip of x, y pairs in one colour.
	 */
	private void drawStrip(GL10 gl, float[] xy, float[] color) {
		int count = xy.length / 2;
		FloatBuffer vertices = OpenGLUtils.allovateFloatBuffer(count * 3);
		FloatBuffer colors = OpenGLUtils.allovateFloatBuffer(count * 4);
		for (int i = 0; i < count; i++) {
			// z is set to 0, and the one colour is repeated because the colour array is read for
			// every vertex.
			vertices.put(xy[i * 2]).put(xy[i * 2 + 1]).put(0f);
			colors.put(color);
		}
		// Rewinds both buffers so GL reads them from the start and not from where put stopped.
		vertices.position(0);
		colors.position(0);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colors);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, count);
	}

	/**
	 * Draws the text centred on x, y, as a texture made by OpenGLUtils.createTextBitmap.
	 */
	protected void drawText(GL10 gl, String text, float x, float y, int fontSize, int color) {
		Bitmap bitmap = OpenGLUtils.createTextBitmap(text, fontSize, color, true);
		// The bitmap is square, so its width is also its height.
		int size = bitmap.getWidth();
		gl.glGenTextures(1, textures, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		// the ortho height of 2 spans the view's height, so one pixel is 2 / height both ways
		float pixel = 2f / height;
		// Centring uses the measured text width, not the bitmap's, since the text starts at the
		// bitmap's left edge.
		float left = x - OpenGLUtils.getTextSizeOfBitmap(text, fontSize) * pixel / 2f;
		float right = left + size * pixel;
		// The quad is 1.2 font sizes high and centred on y.
		float bottom = y - fontSize * 0.6f * pixel;
		float top = bottom + fontSize * 1.2f * pixel;
		// Texture v runs from band at the bottom to 1 at the top over the bitmap's band that holds
		// the text: fontSize 24 makes a 28.8 pixel band, and a 64 pixel bitmap gives (64 - 28.8) /
		// 64 = 0.55.
		float band = (size - fontSize * 1.2f) / size;
		FloatBuffer vertices = OpenGLUtils.allovateFloatBuffer(12);
		vertices.put(new float[] { left, top, 0, left, bottom, 0, right, top, 0, right, bottom, 0 });
		vertices.position(0);
		FloatBuffer coords = OpenGLUtils.allovateFloatBuffer(8);
		coords.put(new float[] { 0f, 1f, 0f, band, 1f, 1f, 1f, band });
		coords.position(0);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coords);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDeleteTextures(1, textures, 0);
	}
}
