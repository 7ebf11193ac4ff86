/*
 * Binds each PumpQuantityData item to a row with its throttle position and an editable integer
 * quantity, and passes edits to one listener. The throttle position is shown with a percent sign,
 * so 50 shows as "50%". Each row view gets its input filter and text watcher once, when inflated.
 * Every bind then resets the field's tag to the row's position, so the watcher reports the right
 * row. Row 0's measured size is kept for the screen's layout.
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
import com.obtevia.enigma.entity.PumpQuantityData;
import com.obtevia.enigma.model.PumpQuantityModel;

/**
 * List adapter for pump quantity rows: throttle position (%) with an editable integer quantity.
 */
public class PumpQuantityAdapter extends PumpAdapter<PumpQuantityData> {

	public interface OnValueChanged {
		/**
		 * Gets the parsed quantity, or null when the text does not parse as an integer, and the
		 * row position taken from the field's tag.
		 */
		void pumpQuentityChanged(Integer value, int position);
	}

	private OnValueChanged onValueChanged;

	public PumpQuantityAdapter(Context context, int layoutId, PumpQuantityData[] objects) {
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
			final EditText editText = view.findViewById(R.id.pumpQuantityEditText);
			editText.setFilters(new InputFilter[] {
					new IntRangeInputFilter(PumpQuantityModel.getYMax(), PumpQuantityModel.getYMin()) });
			// the watcher is added once per row view and reads the row's current position from the tag
			editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					Integer value = null;
					try {
						// Empty or partial input such as "-" throws here and leaves value null.
						value = Integer.valueOf(s.toString());
					} catch (NumberFormatException e) {
					}
					if (onValueChanged != null) {
						onValueChanged.pumpQuentityChanged(value, (Integer) editText.getTag());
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
		PumpQuantityData data = getItem(position);
		EditText editText = view.findViewById(R.id.pumpQuantityEditText);
		// Set before setText, whose change reaches the watcher together with this position.
		editText.setTag(position);
		editText.setText(String.valueOf(data.quantity));
		((TextView) view.findViewById(R.id.pumpThrottlePositionTextView)).setText(data.throttlePosition + "%");

		if (position == 0) {
			setLayoutSize(view);
		}
		return view;
	}
}
