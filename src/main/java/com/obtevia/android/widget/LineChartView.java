/*
 * Draws a ChartModel on a Canvas: after margins for labels, a grey grid line and label at each Y
 * scale value and each X point, a blue path through a dot per point, and the two axis notes in the
 * corners. X points are evenly spaced whatever their values; heights run from the first to the
 * last Y scale value. One Paint is shared, so each phase resets what it needs.
 */
package com.obtevia.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.obtevia.android.model.ChartModel;

/**
 * The line chart of a ChartModel: its X points evenly across, its Y scale from the first to the
 * last scale value with a grid line at each, the line through the points' Y, and the notes of
 * both axes.
 */
public class LineChartView extends View {

	private ChartModel model = null;
	private int fontSize = 16;
	private int axisNoteTextSize = 16;
	private String xAxisNote = "";
	private String yAxisNote = "";
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LineChartView(Context context) {
		super(context);
	}

	public LineChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setModel(ChartModel model) {
		this.model = model;
		invalidate();
	}

	/**
	 * These setters, unlike setModel, do not call invalidate, so their values show at the next
	 * redraw.
	 */
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public void setAxisNoteTextSize(int axisNoteTextSize) {
		this.axisNoteTextSize = axisNoteTextSize;
	}

	public void setXAxisNote(String xAxisNote) {
		this.xAxisNote = xAxisNote;
	}

	public void setYAxisNote(String yAxisNote) {
		this.yAxisNote = yAxisNote;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Fewer than two X points leave no span to space them over, and the Y range needs a first
		// and a last scale value.
		if (model == null || model.getXScaleCount() < 2 || model.getYScaleCount() < 2) {
			return;
		}
		// Room for the Y labels on the left, the Y note above, and the X labels and X note below.
		float left = fontSize * 3;
		float top = axisNoteTextSize * 1.5f;
		float right = getWidth() - fontSize;
		float bottom = getHeight() - fontSize * 1.5f - axisNoteTextSize * 1.5f;
		int yMin = model.getYWithIndex(0);
		int yMax = model.getYWithIndex(model.getYScaleCount() - 1);

		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(1);
		paint.setTextSize(fontSize);
		paint.setTextAlign(Paint.Align.RIGHT);
		for (int i = 0; i < model.getYScaleCount(); i++) {
			float y = yOf(model.getYWithIndex(i), yMin, yMax, top, bottom);
			paint.setColor(Color.LTGRAY);
			canvas.drawLine(left, y, right, y, paint);
			paint.setColor(Color.BLACK);
			// The baseline a third of a font size below the line sets the label about level with
			// it.
			canvas.drawText(String.valueOf(model.getYScaleTitle(i)), left - 4, y + fontSize / 3f, paint);
		}
		paint.setTextAlign(Paint.Align.CENTER);
		Path line = new Path();
		for (int i = 0; i < model.getXScaleCount(); i++) {
			// E.g. left 48, right 484 and five points: point 2 sits at 48 + 436 * 2 / 4 = 266.
			float x = left + (right - left) * i / (model.getXScaleCount() - 1);
			float y = yOf(model.getYWithX(i), yMin, yMax, top, bottom);
			paint.setColor(Color.LTGRAY);
			canvas.drawLine(x, top, x, bottom, paint);
			paint.setColor(Color.BLACK);
			canvas.drawText(String.valueOf(model.getXScaleTitle(i)), x, bottom + fontSize * 1.2f, paint);
			canvas.drawCircle(x, y, 4, paint);
			if (i == 0) {
				line.moveTo(x, y);
			} else {
				line.lineTo(x, y);
			}
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		paint.setColor(Color.BLUE);
		canvas.drawPath(line, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.DKGRAY);
		paint.setTextSize(axisNoteTextSize);
		paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(yAxisNote, 0, axisNoteTextSize, paint);
		paint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(xAxisNote, right, getHeight() - axisNoteTextSize * 0.3f, paint);
	}

	/**
	 * The height of a value, kept within the scale.
	 */
	private float yOf(int value, int yMin, int yMax, float top, float bottom) {
		// E.g. scale 0 to 100, top 24 and bottom 452: 25 sits at 452 - 428 * 0.25 = 345 and 150
		// stops at 24; equal ends put every value on the bottom.
		float ratio = yMax == yMin ? 0f : (float) (value - yMin) / (yMax - yMin);
		return bottom - (bottom - top) * Math.max(0f, Math.min(1f, ratio));
	}
}
