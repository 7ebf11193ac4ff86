package com.obtevia.enigma.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;

/**
 * Base of the list editors' adapters: each row is inflated from layoutId, and the first row's
 * size is kept so that the screen can lay its grid out (getWidth / getHeight).
 */
public abstract class PumpAdapter<T> extends ArrayAdapter<T> {

	protected LayoutInflater inflater;
	protected int layoutId;

	private int width;
	private int height;

	public PumpAdapter(Context context, int layoutId, T[] objects) {
		super(context, layoutId, objects);
		this.inflater = LayoutInflater.from(context);
		this.layoutId = layoutId;
	}

	/**
	 * Measures the row at the size its content wants and keeps that size.
	 */
	protected void setLayoutSize(View view) {
		// Both specs are UNSPECIFIED with size 0, so the row takes the width and height its
		// content asks for, whatever the list's own size.
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// The size is overwritten on every call; until a subclass calls this, getWidth and
		// getHeight return 0.
		width = view.getMeasuredWidth();
		height = view.getMeasuredHeight();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
