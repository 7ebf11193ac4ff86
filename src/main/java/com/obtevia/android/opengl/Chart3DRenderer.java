package com.obtevia.android.opengl;

import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import com.obtevia.android.model.Chart3DModel;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A Chart3DModel drawn as a surface seen from above at an angle: X across, Z in depth and Y up,
 * each axis scaled from its minimum to its maximum onto -0.5 to 0.5. Each point takes the
 * ColorProvider's colour for its Y, or its invisible colour where the model says the point is not
 * in use.
 */
public class Chart3DRenderer implements GLSurfaceView.Renderer {

	private final Chart3DModel model;
	private final ColorProvider colorProvider;

	public Chart3DRenderer(Chart3DModel model, ColorProvider colorProvider) {
		this.model = model;
		this.colorProvider = colorProvider;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Depth testing lets nearer parts of the surface hide farther ones; the depth buffer is
		// cleared every frame.
		gl.glEnable(GL10.GL_DEPTH_TEST);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// 45 degree field of view; the near and far planes at 0.1 and 10 enclose the surface set 2
		// units away.
		GLU.gluPerspective(gl, 45f, (float) width / (float) height, 0.1f, 10f);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glClearColor(51.0f / 256.0f, 51.0f / 256.0f, 51.0f / 256.0f, 1.0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		// Moves the unit cube 2 units back into view, tilts it 30 degrees towards the viewer about
		// X, then turns it 30 degrees about Y.
		gl.glTranslatef(0f, 0f, -2f);
		gl.glRotatef(30f, 1f, 0f, 0f);
		gl.glRotatef(-30f, 0f, 1f, 0f);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

		// One triangle strip for each pair of neighbouring Z rows.
		int columns = count(model.getAxisXMin(), model.getAxisXMax(), model.getAxisXScaleForValue());
		int rows = count(model.getAxisZMin(), model.getAxisZMax(), model.getAxisZScaleForValue());
		// With fewer than 2 rows nothing is drawn.
		for (int row = 0; row + 1 < rows; row++) {
			FloatBuffer vertices = OpenGLUtils.allovateFloatBuffer(columns * 2 * 3);
			FloatBuffer colors = OpenGLUtils.allovateFloatBuffer(columns * 2 * 4);
			for (int column = 0; column < columns; column++) {
				// Alternating the points of this row and the next zigzags the strip into one
				// triangle pair per cell.
				vertices.put(vertex(column, row)).put(vertex(column, row + 1));
				colors.put(color(column, row)).put(color(column, row + 1));
			}
			vertices.position(0);
			colors.position(0);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
			gl.glColorPointer(4, GL10.GL_FLOAT, 0, colors);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, columns * 2);
		}
	}

	/**
	 * The position (x, y, z) of the point at the given steps from the X and Z minimums.
	 */
	public float[] vertex(int column, int row) {
		int x = model.getAxisXMin() + column * model.getAxisXScaleForValue();
		int z = model.getAxisZMin() + row * model.getAxisZScaleForValue();
		return new float[] {
				scale(x, model.getAxisXMin(), model.getAxisXMax()),
				scale(model.getY(x, z), model.getAxisYMin(), model.getAxisYMax()),
				-scale(z, model.getAxisZMin(), model.getAxisZMax()) };
	}

	/**
	 * The colour (red, green, blue, alpha) of the point at the given steps.
	 */
	public float[] color(int column, int row) {
		int x = model.getAxisXMin() + column * model.getAxisXScaleForValue();
		int z = model.getAxisZMin() + row * model.getAxisZScaleForValue();
		int y = model.getY(x, z);
		// The alpha is always 1, so invisible points are only told apart by their colour.
		DrawingColor color = model.isYVisible(x, z) ? colorProvider.colorForY(y) : colorProvider.colorInvisibledForY(y);
		return new float[] { color.red, color.green, color.blue, 1.0f };
	}

	private static int count(int min, int max, int step) {
		// Integer division drops a partial last step, e.g. 0 to 95 by 10 gives 10 points, the last
		// at 90. step must not be 0.
		return (max - min) / step + 1;
	}

	private static float scale(int value, int min, int max) {
		// Maps min to -0.5 and max to 0.5, e.g. 25 in 0 to 100 gives -0.25; min and max must
		// differ.
		return (float) (value - min) / (max - min) - 0.5f;
	}
}
