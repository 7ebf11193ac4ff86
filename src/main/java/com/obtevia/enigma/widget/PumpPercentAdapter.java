/*
 * Binds each PumpPercentData item to a row with its engine speed, a percent unit label and an
 * editable integer percent, and passes edits to one listener. A row view is inflated and wired
 * once, then reused. Each getView call rebinds it and stores the row's position in the field's
 * tag, which the watcher reads on each change. Binding row 0 also measures it and keeps its size
 * through setLayoutSize.
 */
package com.obtevia.enigma.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obtevia.android.text.IntRangeInputFilter;
import com.obtevia.enigma.R;
import com.obtevia.enigma.entity.PumpPercentData;
import com.obtevia.enigma.model.PumpPercentModel;

/**
 * List adapter for pump percent rows: engine speed with an editable integer percentage.
 */
public class PumpPercentAdapter extends PumpAdapter<PumpPercentData> {

	public interface OnValueChanged {
		/**
		 * value is null when the field's text is not an integer, for example when it is empty or
		 * only "-".
		 */
		void pumpPercentChanged(Integer value, int position);
	}

	/**
	 * Null until setOnValueChanged is called; changes made before then reach no one.
	 */
	private OnValueChanged onValueChanged;

	public PumpPercentAdapter(Context context, int layoutId, PumpPercentData[] objects) {
		super(context, layoutId, objects);
	}

	public void setOnValueChanged(OnValueChanged listener) {
		onValueChanged = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(layoutId, parent, false);
			final EditText editText = view.findViewById(R.id.dwellPercentEditText);
			// Typed input is limited by the model's Y bounds; setFilters replaces any filters the
			// inflated layout gave the field.
			editText.setFilters(new InputFilter[] {
					new IntRangeInputFilter(PumpPercentModel.getYMax(), PumpPercentModel.getYMin()) });
			// the watcher is added once per row view and reads the row's current position from the tag
			editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					Integer value = null;
					try {
						value = Integer.valueOf(s.toString());
					} catch (NumberFormatException e) {
					}
					if (onValueChanged != null) {
						onValueChanged.pumpPercentChanged(value, (Integer) editText.getTag());
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});
		}
		PumpPercentData data = getItem(position);
		EditText editText = view.findViewById(R.id.dwellPercentEditText);
		// The tag is set before setText because setText fires the watcher, which must then report
		// this item's value at this position, not the position the reused view showed last.
		editText.setTag(position);
		editText.setText(String.valueOf(data.percent));
		((TextView) view.findViewById(R.id.dwellEngineSpeedTextView)).setText(String.valueOf(data.engineSpeed));
		((TextView) view.findViewById(R.id.dwellPercentUnitTextView)).setText(R.string.unit_percent);

		if (position == 0) {
			setLayoutSize(view);
		}
		return view;
	}
}
