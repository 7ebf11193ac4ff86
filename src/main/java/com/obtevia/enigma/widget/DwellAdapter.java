package com.obtevia.enigma.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obtevia.android.text.DecimalRangeInputFilter;
import com.obtevia.enigma.R;
import com.obtevia.enigma.entity.DwellData;
import com.obtevia.enigma.model.DwellModel;

import java.math.BigDecimal;

/**
 * List adapter for the dwell rows of a spark map: each row shows an engine speed and the dwell as
 * the model shows it (the stored value divided by its point adjust).
 */
public class DwellAdapter extends PumpAdapter<DwellData> {

	public interface OnValueChanged
	{
		/**
		 * value is in the map's units, or null when the text is empty or not a number.
		 */
		void dwellChanged(Integer value, int position);
	}

	private DwellModel model;
	private OnValueChanged onValueChanged;

	public DwellAdapter(Context context, int layoutId, DwellData[] objects, DwellModel model) {
		super(context, layoutId, objects);
		this.model = model;
	}

	public void setOnValueChanged(OnValueChanged listener)
	{
		onValueChanged = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Rows are recycled. A new row is inflated only when none is offered.
		View view = convertView != null ? convertView : inflater.inflate(layoutId, parent, false);
		DwellData data = getItem(position);

		// The tag must be set before setText below, because the watcher reads it when the text
		// changes.
		EditText editText = view.findViewById(R.id.dwellPercentEditText);
		// The row position rides on the tag, so a recycled row reports the row it now shows.
		editText.setTag(position);
		// Only a fresh row gets a watcher, so a recycled row never holds two.
		if (convertView == null)
			editText.addTextChangedListener(new Watcher(editText));
		// The bounds are the model's range in shown units, passed max first, then min.
		editText.setFilters(new InputFilter[] {new DecimalRangeInputFilter(
				BigDecimal.valueOf(model.getYMax() / model.getPointAdjust()),
				BigDecimal.valueOf(model.getYMin() / model.getPointAdjust()))});

		((TextView)view.findViewById(R.id.dwellEngineSpeedTextView)).setText(String.valueOf(data.engineSpeed));
		// setText fires the watcher, so showing a row also reports its value through dwellChanged.
		editText.setText(String.valueOf(data.percent / model.getPointAdjust()));

		// Only the first row sets the layout size.
		if (position == 0)
			setLayoutSize(view);

		return view;
	}

	class Watcher implements TextWatcher
	{
		private EditText editText;

		Watcher(EditText editText)
		{
			this.editText = editText;
		}

		@Override
		public void afterTextChanged(Editable s) {
			Integer value = null;
			try
			{
				// Converts back to map units, rounded. With pointAdjust 10, "2.5" gives 25.
				value = Math.round(Float.parseFloat(s.toString()) * model.getPointAdjust());
			}
			catch (NumberFormatException e)
			{
			}
			// Empty or non-numeric text is still reported, as null.
			if (onValueChanged != null)
				onValueChanged.dwellChanged(value, (Integer)editText.getTag());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}
}
