package com.obtevia.android.widget.table;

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
}
