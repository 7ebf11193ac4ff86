package com.obtevia.android.widget.table;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.obtevia.android.widget.TableView;

/**
 * Adds a step to, or subtracts it from, the selected cells of a table. The step is typed in the
 * display form of the filter, is at most its largest value, and is kept on the table for the next
 * time.
 */
public class IncOrDecCellDialog {

	/**
	 * Turns cell values into the text of the dialog and back, with its titles and the largest
	 * value.
	 */
	public interface ValueFilter {

		public String toDisplayValue(int value);

		public int fromDisplayValue(String value);

		public int getMaxValue();

		public String getInputTitle();

		public String getIncTitle();

		public String getDecTitle();

		public String getIncOrDecTitle();
	}

	private final TableView tableView;
	private final ValueFilter filter;
	private final EditText editor;

	public IncOrDecCellDialog(TableView tableView, ValueFilter filter) {
		this.tableView = tableView;
		this.filter = filter;
		this.editor = new EditText(tableView.getContext());
		// Unsigned input: the step is typed without a sign and the button chosen gives the
		// direction.
		editor.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// The last step used is filled in again.
		if (tableView.getIncOrDec() != null) {
			editor.setText(filter.toDisplayValue(tableView.getIncOrDec()));
		}
	}

	public AlertDialog show() {
		return new AlertDialog.Builder(tableView.getContext())
				.setTitle(filter.getIncOrDecTitle())
				.setView(editor)
				.setPositiveButton(filter.getIncTitle(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						apply(1);
					}
				})
				.setNegativeButton(filter.getDecTitle(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						apply(-1);
					}
				})
				.setNeutralButton(android.R.string.cancel, null)
				.show();
	}

	private void apply(int sign) {
		// Capped at the filter's largest value and kept on the table before use, so the next
		// dialog starts with it.
		int step = Math.min(filter.fromDisplayValue(editor.getText().toString()), filter.getMaxValue());
		tableView.setIncOrDec(step);
		tableView.setValue(sign * step, new CellValueConverter() {
			@Override
			public Object convert(Object currentValue, Object delta) {
				// Cell text to number, plus the signed step, and back to display text: "12" with
				// dec and step 5 gives "7". The adapter then adjusts and validates it.
				return filter.toDisplayValue(filter.fromDisplayValue(currentValue.toString()) + (Integer) delta);
			}
		});
	}
}
