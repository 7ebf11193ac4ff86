package com.obtevia.android.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.obtevia.android.event.TableModelEvent;
import com.obtevia.android.event.TableModelListener;
import com.obtevia.android.model.TableModel;
import com.obtevia.android.opengl.ColorProvider;
import com.obtevia.android.util.DeviceUtils;
import com.obtevia.android.widget.table.CellValueConverter;
import com.obtevia.android.widget.table.IncOrDecCellDialog;
import com.obtevia.android.widget.table.TableAdapter;
import com.obtevia.enigma.R;

import java.util.HashSet;
import java.util.Set;

/**
 * The map table: the cells of its adapter's model under a header row of column names and beside a
 * header column of row names, coloured by the model where it is a ColorProvider. A tap selects or
 * unselects a cell, a drag scrolls, a pinch zooms, and a long press opens the cell menu: input a
 * value into the selected cells, or add to or subtract from them (IncOrDecCellDialog).
 */
public class TableView extends View implements TableModelListener {

	/**
	 * Pinch zoom stays between half and three times the sizes in LayoutParams; setScaleFactor
	 * clamps to these.
	 */
	private static final float MIN_SCALE_FACTOR = 0.5f;
	private static final float MAX_SCALE_FACTOR = 3.0f;
	private static final int MENU_INPUT = 1;
	private static final int MENU_INC_OR_DEC = 2;
	private static final int HEADER_COLOR = Color.rgb(0xdd, 0xdd, 0xdd);
	/**
	 * Translucent, drawn over the cell's own colour so the value still shows through.
	 */
	private static final int SELECTED_COLOR = Color.argb(0x66, 0x00, 0x00, 0x80);

	/**
	 * A selected cell, by its table row and column.
	 */
	public static class Selected {
		public final int row;
		public final int column;

		public Selected(int row, int column) {
			this.row = row;
			this.column = column;
		}

		@Override
		public boolean equals(Object object) {
			return object instanceof Selected && ((Selected) object).row == row
					&& ((Selected) object).column == column;
		}

		@Override
		public int hashCode() {
			// Agrees with equals: the same row and column give the same hash, e.g. (2, 3) gives
			// 65.
			return row * 31 + column;
		}
	}

	/**
	 * The sizes of the table, given in dp and kept in pixels. Set on a TableView, they size its
	 * cells and leave the view's own layout params as they are.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		private final Context context;
		private int cellWidth;
		private int cellHeight;
		private int columnHeaderWidth;
		private float textSize;

		public LayoutParams(Context context) {
			// MATCH_PARENT both ways, which applies when these params also become the view's own
			// layout params.
			super(MATCH_PARENT, MATCH_PARENT);
			this.context = context;
			// Default sizes; each setter converts to pixels at the density of the context, and
			// later calls replace these.
			setCellWidthByDpi(60);
			setCellHeightByDpi(30);
			setColumnHeaderWidthByDp(60);
			setTextSizeByDpi(16);
		}

		public void setCellHeightByDpi(int dpi) {
			cellHeight = DeviceUtils.dpiToPx(dpi, context);
		}

		public void setCellWidthByDpi(int dpi) {
			cellWidth = DeviceUtils.dpiToPx(dpi, context);
		}

		public void setColumnHeaderWidthByDp(int dp) {
			columnHeaderWidth = DeviceUtils.dpiToPx(dp, context);
		}

		public void setTextSizeByDpi(int dpi) {
			textSize = DeviceUtils.dpiToPx(dpi, context);
		}

		public float getTextSize() {
			return textSize;
		}
	}

	/**
	 * The filter of the inc/dec dialog and of the menu titles; whole numbers where none is set.
	 */
	public IncOrDecCellDialog.ValueFilter valueFilter = null;

	private TableAdapter adapter = null;
	private LayoutParams tableLayoutParams;
	private float scaleFactor = 1.0f;
	/**
	 * Cells by table position; a cell is in it at most once, since Selected compares by row and
	 * column.
	 */
	private Set<Selected> selectedSet = new HashSet<Selected>();
	private Integer incOrDec = null;
	/**
	 * Scroll offsets in pixels, kept by scrollTable between 0 and the scrollable extent.
	 */
	private float offsetX = 0;
	private float offsetY = 0;
	/**
	 * One paint for all drawing, so each draw sets its own style and colour first.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleGestureDetector;

	public TableView(Context context) {
		this(context, null);
	}

	public TableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		tableLayoutParams = new LayoutParams(context);
		paint.setTextAlign(Paint.Align.CENTER);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				Selected cell = cellAt(e.getX(), e.getY());
				// Toggles: remove returns false when the cell was not selected, and only then is
				// it added. Taps on the headers or past the last cell change nothing.
				if (cell != null && !selectedSet.remove(cell)) {
					selectedSet.add(cell);
				}
				invalidate();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				scrollTable(distanceX, distanceY);
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				Selected cell = cellAt(e.getX(), e.getY());
				if (cell != null) {
					// A long press adds rather than toggles, so the pressed cell is always among
					// those the menu acts on.
					selectedSet.add(cell);
					invalidate();
					showContextMenu();
				}
			}
		});
		scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The zero scroll pulls the offsets back inside the table at its new, possibly
				// smaller, size.
				setScaleFactor(scaleFactor * detector.getScaleFactor());
				scrollTable(0, 0);
				return true;
			}
		});
		// the activity builds the cell menu in onCreateContextMenu through addContextMenuItem
		if (context instanceof Activity) {
			((Activity) context).registerForContextMenu(this);
		}
	}

	/**
	 * Takes the table's sizes from TableView.LayoutParams; other params go to the view's layout.
	 */
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		// TableView.LayoutParams sizes the cells. When the view already has layout params they
		// stay and only the layout is redone; the first time, these params also become the view's
		// own.
		if (params instanceof LayoutParams) {
			tableLayoutParams = (LayoutParams) params;
			if (getLayoutParams() != null) {
				requestLayout();
				return;
			}
		}
		super.setLayoutParams(params);
	}

	public void setAdapter(TableAdapter adapter) {
		// The old model loses this listener so its changes no longer redraw this view.
		if (this.adapter != null) {
			this.adapter.getModel().removeTableModelListener(this);
		}
		this.adapter = adapter;
		// The adapter must not be null.
		adapter.getModel().addTableModelListener(this);
		requestDraw();
	}

	@Override
	public void tableChanged(TableModelEvent event) {
		// postInvalidate, unlike invalidate, may be called off the main thread, so the model can
		// report changes from any thread.
		postInvalidate();
	}

	public void setScaleFactor(float scaleFactor) {
		this.scaleFactor = Math.max(MIN_SCALE_FACTOR, Math.min(MAX_SCALE_FACTOR, scaleFactor));
		invalidate();
	}

	public float getScaleFactor() {
		return scaleFactor;
	}

	public void setSelectedSet(Set<Selected> selectedSet) {
		// Copied, so later changes to the caller's set do not reach the view; the getter hands out
		// a copy as well.
		this.selectedSet = new HashSet<Selected>(selectedSet);
		invalidate();
	}

	public Set<Selected> getSelectedSet() {
		return new HashSet<Selected>(selectedSet);
	}

	/**
	 * The step of the inc/dec dialog, in the model's units; null until one is given.
	 */
	public void setIncOrDec(Integer incOrDec) {
		this.incOrDec = incOrDec;
	}

	public Integer getIncOrDec() {
		return incOrDec;
	}

	/**
	 * @return whether there was a selection to clear
	 */
	public boolean clearSelection() {
		boolean hadSelection = !selectedSet.isEmpty();
		selectedSet = new HashSet<Selected>();
		invalidate();
		return hadSelection;
	}

	/**
	 * Sets each selected cell to what the converter makes of its value and the argument; the
	 * adapter adjusts the result and leaves out what its validators refuse.
	 */
	public void setValue(Object argument, CellValueConverter converter) {
		// Needs an adapter. Cells the adapter refuses keep their old value, and the refusal
		// messages are not shown.
		TableModel model = adapter.getModel();
		for (Selected cell : selectedSet) {
			adapter.setValueAt(converter.convert(model.getValueAt(cell.row, cell.column), argument), cell.row,
					cell.column);
		}
		requestDraw();
	}

	public void requestDraw() {
		postInvalidate();
	}

	/**
	 * Adds the cell menu: input a value, and add to or subtract from the selected cells.
	 */
	public void addContextMenuItem(ContextMenu menu) {
		// Nothing is added without a table or a selection.
		if (adapter == null || selectedSet.isEmpty()) {
			return;
		}
		// Both titles and the inc/dec dialog use the same filter, whole numbers by default.
		final IncOrDecCellDialog.ValueFilter filter = valueFilter != null ? valueFilter : new IntegerFilter();
		menu.add(0, MENU_INPUT, 0, filter.getInputTitle())
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						showInputDialog(filter.getInputTitle());
						return true;
					}
				});
		menu.add(0, MENU_INC_OR_DEC, 1, filter.getIncOrDecTitle())
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						new IncOrDecCellDialog(TableView.this, filter).show();
						return true;
					}
				});
	}

	/**
	 * Asks for a value for the selected cells; a value that a validator refuses is told and not
	 * stored.
	 */
	private void showInputDialog(String title) {
		final EditText editor = adapter.newEditor();
		new AlertDialog.Builder(getContext())
				.setTitle(title)
				.setView(editor)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String value = editor.getText().toString();
						// The typed text is checked before anything is stored; the adapter checks
						// again after the model adjusts it and drops refused values without a
						// message.
						String message = adapter.validate(value);
						if (message != null) {
							Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
							return;
						}
						// Every selected cell gets the same text.
						for (Selected cell : selectedSet) {
							adapter.setValueAt(value, cell.row, cell.column);
						}
						requestDraw();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event, so a pinch and a drag can run in one gesture; returning
		// true keeps the rest of the gesture coming here.
		scaleGestureDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (adapter == null) {
			return;
		}
		TableModel model = adapter.getModel();
		float cellWidth = cellWidth();
		float cellHeight = cellHeight();
		float headerWidth = headerWidth();
		// Text grows and shrinks with the zoom like the cells.
		paint.setTextSize(tableLayoutParams.getTextSize() * scaleFactor);
		for (int row = 0; row < model.getRowCount(); row++) {
			for (int column = 0; column < model.getColumnCount(); column++) {
				// Column c starts c widths right of the row header and row r sits r + 1 heights
				// down, below the header row, both shifted by the scroll. E.g. header 60, width
				// 60, column 2, offsetX 50 gives x = 130.
				float x = headerWidth + cellWidth * column - offsetX;
				float y = cellHeight * (row + 1) - offsetY;
				// Skips cells wholly out of sight: behind the row header, past the right or bottom
				// edge, or above y = 0, which puts them entirely under the header row.
				if (x + cellWidth < headerWidth || x > getWidth() || y + cellHeight < cellHeight || y > getHeight()) {
					continue;
				}
				drawCell(canvas, x, y, cellWidth, cellHeight, cellColor(model, row, column),
						model.getValueAt(row, column));
				if (selectedSet.contains(new Selected(row, column))) {
					paint.setColor(SELECTED_COLOR);
					canvas.drawRect(x, y, x + cellWidth, y + cellHeight, paint);
				}
			}
		}
		// The headers come after the cells so they cover cells scrolled beneath them; this row
		// stays at the top and scrolls only sideways.
		for (int column = 0; column < model.getColumnCount(); column++) {
			drawCell(canvas, headerWidth + cellWidth * column - offsetX, 0, cellWidth, cellHeight, HEADER_COLOR,
					model.getColumnName(column));
		}
		if (model.hasRowHeader()) {
			for (int row = 0; row < model.getRowCount(); row++) {
				// The row header stays at the left and scrolls only up and down.
				drawCell(canvas, 0, cellHeight * (row + 1) - offsetY, headerWidth, cellHeight, HEADER_COLOR,
						model.getRowName(row));
			}
			// The corner, drawn last, covers the place where both headers cross.
			drawCell(canvas, 0, 0, headerWidth, cellHeight, HEADER_COLOR,
					model.getColumnHeaderName() + "/" + model.getRowHeaderName());
		}
	}

	private int cellColor(TableModel model, int row, int column) {
		if (!(model instanceof ColorProvider)) {
			return Color.WHITE;
		}
		ColorProvider colorProvider = (ColorProvider) model;
		// A running cell takes the active colour in place of its usual one.
		return model.isRunningAt(row, column) ? colorProvider.activeCellColor(row, column)
				: colorProvider.colorFor(row, column);
	}

	private void drawCell(Canvas canvas, float x, float y, float width, float height, int color, Object text) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		canvas.drawRect(x, y, x + width, y + height, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.GRAY);
		canvas.drawRect(x, y, x + width, y + height, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);
		// Baseline for vertically centred text. Ascent is negative, so with height 30, ascent -15
		// and descent 4 the baseline sits at y + 20.5.
		canvas.drawText(String.valueOf(text), x + width / 2, y + (height - paint.ascent() - paint.descent()) / 2, paint);
	}

	private float cellWidth() {
		return tableLayoutParams.cellWidth * scaleFactor;
	}

	private float cellHeight() {
		return tableLayoutParams.cellHeight * scaleFactor;
	}

	private float headerWidth() {
		// Without a row header the cells start at the left edge. Needs an adapter.
		return adapter.getModel().hasRowHeader() ? tableLayoutParams.columnHeaderWidth * scaleFactor : 0;
	}

	/**
	 * The cell under a point of the view, or null over the headers and past the last cell.
	 */
	private Selected cellAt(float x, float y) {
		// Points over the headers hit no cell, since the headers are drawn over the cells there.
		if (adapter == null || x < headerWidth() || y < cellHeight()) {
			return null;
		}
		// From the view back to the table: e.g. y = 75, cell height 30, offsetY 0 gives row (75 -
		// 30) / 30 = 1. Both numerators are at least 0 here, so the cast truncates toward the
		// lower cell.
		int column = (int) ((x - headerWidth() + offsetX) / cellWidth());
		int row = (int) ((y - cellHeight() + offsetY) / cellHeight());
		TableModel model = adapter.getModel();
		// Points past the last row or column hit nothing.
		return row < model.getRowCount() && column < model.getColumnCount() ? new Selected(row, column) : null;
	}

	private void scrollTable(float distanceX, float distanceY) {
		if (adapter == null) {
			return;
		}
		TableModel model = adapter.getModel();
		// The largest offsets put the table's far edge at the view's edge, and are 0 when the
		// table fits. E.g. 10 rows of 30 plus the header row in a view 200 high: maxY = 330 - 200
		// = 130.
		float maxX = Math.max(0, headerWidth() + cellWidth() * model.getColumnCount() - getWidth());
		float maxY = Math.max(0, cellHeight() * (model.getRowCount() + 1) - getHeight());
		offsetX = Math.max(0, Math.min(maxX, offsetX + distanceX));
		offsetY = Math.max(0, Math.min(maxY, offsetY + distanceY));
		invalidate();
	}

	/**
	 * Whole numbers, with the table's own menu and dialog titles.
	 */
	private class IntegerFilter implements IncOrDecCellDialog.ValueFilter {
		@Override
		public String toDisplayValue(int value) {
			return String.valueOf(value);
		}

		@Override
		public int fromDisplayValue(String value) {
			// Text that is not a whole number counts as 0.
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		@Override
		public int getMaxValue() {
			// No cap on the step.
			return Integer.MAX_VALUE;
		}

		@Override
		public String getInputTitle() {
			return getContext().getString(R.string.table_input);
		}

		@Override
		public String getIncTitle() {
			return getContext().getString(R.string.table_inc);
		}

		@Override
		public String getDecTitle() {
			return getContext().getString(R.string.table_dec);
		}

		@Override
		public String getIncOrDecTitle() {
			return getContext().getString(R.string.table_inc_or_dec);
		}
	}
}
