/*
 * Binds PumpQuantityData into list rows showing a throttle position label, an editable integer
 * quantity and a unit label. getView reuses a recycled row's ViewHolder from the view tag, re-tags
 * the quantity field with the row position, applies an IntRangeInputFilter from
 * AccelEnrichmentModel's Y bounds, and writes the row's values. Each field keeps one Watcher. The
 * Watcher parses every edit as an integer and passes it, with the tagged position, to the
 * OnValueChanged listener when one is set.
 */
package com.obtevia.enigma.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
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
import com.obtevia.enigma.model.AccelEnrichmentModel;

public class AccelEnrichmentAdapter extends PumpAdapter<PumpQuantityData> {
	
	private static final String LOG_TAG = "AccelEnrichmentAdapter";
	
	public interface OnValueChanged
	{
		/**
		 * value is the parsed integer, or null when the text is empty or not an integer.
		 */
		void accelEnrichmentChanged(Integer value, int position);
	}
	
	public interface OnFocusChangedListener 
	{
		void accelEnrichmentEditorFucusChanged(boolean hasFocus);
	}
	
	public class ViewHolder
	{
		TextView throttlePositionTextView;
		EditText quantityEditText;
		TextView unitTextView;
		
		Watcher watcher;
		/**
		 * Holds the field's colours as inflated. They are captured before any setTextColor call,
		 * so rows past the first can drop the grey a recycled view may carry.
		 */
		ColorStateList textColors;
		
		/**
		 * Tags the field with the row position; the first bind of a row view adds its watcher and
		 * keeps the field's own text colour.
		 */
		public void setQuentityEditText(EditText editText, int position)
		{
			quantityEditText = editText;
			editText.setTag(position);
			if (watcher == null)
			{
				watcher = new Watcher(quantityEditText);
				quantityEditText.addTextChangedListener(watcher);
				textColors = quantityEditText.getTextColors();
			}
		}
	}

	public AccelEnrichmentAdapter(Context context, int layoutId, PumpQuantityData[] objects) {
		super(context, layoutId, objects);
	}
	
	@Override 
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = null;
		ViewHolder holder = null;
		
		if (convertView == null)
		{
			view = inflater.inflate(layoutId, parent, false);
			
			holder = new ViewHolder();
		}
		else
		{
			view = convertView;
			// Relies on the ViewHolder that an earlier call stored with view.setTag.
			holder = (ViewHolder)convertView.getTag();
		}
		
		PumpQuantityData data = getItem(position);
		
		holder.throttlePositionTextView = view.findViewById(R.id.pumpThrottlePositionTextView);
		
		// This call must come before the colour change below: on a new row it records the original
		// colours that the else branch restores.
		holder.setQuentityEditText(view.findViewById(R.id.pumpQuantityEditText), position);
		
		holder.quantityEditText.setFilters(getInputFilters());
		
		// Only the first row is greyed; other rows take back the field's own colour.
		if (position < 1)
			holder.quantityEditText.setTextColor(Color.GRAY);
		else
			holder.quantityEditText.setTextColor(holder.textColors);
		
		holder.unitTextView = view.findViewById(R.id.pumpQuantityUnitTextView);
		
		setListeners(holder);
		
		// The filters are already in place, so this text passes through them. Setting it also runs
		// the watcher, which reports the bound quantity to the listener.
		holder.quantityEditText.setText(String.valueOf(data.quantity));
		
		// throttlePosition is halved and shown with one decimal in the default locale, so 45
		// becomes "22.5%".
		holder.throttlePositionTextView.setText(String.format("%.1f", (float)data.throttlePosition/2) + "%");

		view.setTag(holder);
		
		if (position == 0)
			setLayoutSize(view);
		
		return view;
	}
	
	class Watcher implements TextWatcher
	{
		public EditText editText;
		
		public Watcher(EditText editText)
		{
			this.editText = editText;
		}

		@Override
		public void afterTextChanged(Editable s) {
			
			Integer position = (Integer)editText.getTag();
			
			Integer value = null;
			
			try
			{
				// Empty text, a lone sign, or a number beyond int range throws and leaves value
				// null, and that null still reaches the listener.
				value = Integer.parseInt(editText.getText().toString());
			}
			catch (NumberFormatException e)
			{
				
			}
			
			if (onValueChanged != null)
				onValueChanged.accelEnrichmentChanged(value, position);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
	}

	private OnValueChanged onValueChanged;
	private OnFocusChangedListener onFocusChangedListener;

	public void setOnValueChanged(OnValueChanged listener) 
	{
		onValueChanged = listener;
	}

	public void setOnFocusChangedListener(OnFocusChangedListener listener) 
	{
		onFocusChangedListener = listener;
	}
	
	private void setListeners(ViewHolder holder)
	{
	}
	
	private InputFilter[] getInputFilters()
	{
		int maxValue = AccelEnrichmentModel.getYMax();
		int minValue = AccelEnrichmentModel.getYMin();
		// The filter takes max first, then min, straight from the model's int bounds.
		return new InputFilter[] {new IntRangeInputFilter(maxValue, minValue)};
	}
}
