/*
 * Binds CollectionData into list rows with param as a whole-number label, value as an editable
 * number to one decimal, and a percent unit. value is stored in tenths. getView shows value / 10,
 * and the Watcher scales typed text by 10 and truncates it to an int for OnValueChanged. The
 * filter bounds are EngineTempFuelAdjustModel's Y limits divided by 10. A ViewHolder rides in each
 * row view's tag, and its field keeps a single Watcher across recycling.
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

import com.obtevia.android.text.DecimalRangeInputFilter;
import com.obtevia.enigma.R;
import com.obtevia.enigma.entity.CollectionData;
import com.obtevia.enigma.model.EngineTempFuelAdjustModel;

import java.math.BigDecimal;
import java.util.Locale;

public class EngineTempFuelAdjustAdapter extends PumpAdapter<CollectionData> {
	
	private static final String LOG_TAG = "EngineTempFuelAdjustAdapter";
	
	public interface OnValueChanged
	{
		/**
		 * value is in tenths of the typed number, or null when the field is empty or not a number.
		 */
		void valueChanged(Integer value, int position);
	}
	
	public interface OnFocusChangedListener 
	{
		void editorFucusChanged(boolean hasFocus);
	}
	
	class ViewHolder
	{
		TextView xTextView;
		EditText yEditText;
		TextView unitTextView;
		
		Watcher watcher;
		
		/**
		 * Tags the field with its row position; the first bind of a row view adds its watcher.
		 */
		public void setEditText(EditText editText, int position)
		{
			yEditText = editText;
			editText.setTag(position);
			if (watcher == null)
			{
				watcher = new Watcher(yEditText);
				yEditText.addTextChangedListener(watcher);
			}
		}
	}

	public EngineTempFuelAdjustAdapter(Context context, int layoutId, CollectionData[] objects) {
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
		
		CollectionData data = getItem(position);
		
		holder.xTextView = view.findViewById(R.id.dwellEngineSpeedTextView);
		
		holder.setEditText(view.findViewById(R.id.dwellPercentEditText), position);
		
		// The filters are set before the text below, so the formatted value also passes through
		// them.
		holder.yEditText.setFilters(getInputFilters());
		
		holder.unitTextView = view.findViewById(R.id.dwellPercentUnitTextView);
		
		setListeners(holder);
		
		holder.xTextView.setText(String.format("%d", data.param));
		
		// Locale.US keeps a '.' separator that Float.parseFloat can read back; value -35 shows as
		// "-3.5".
		holder.yEditText.setText(String.format(Locale.US, "%.1f", (float)data.value / 10));
			
		holder.unitTextView.setText(R.string.unit_percent);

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
			
			// The position is read at change time because the same field is re-tagged when its row
			// is reused for another position.
			Integer position = (Integer)editText.getTag();
			
			Integer value = null;
			
			try
			{
				// "-3.5" gives -35. Very large input clamps to the int limits in the cast, and
				// unparsable text leaves value null.
				value = (int)(Float.parseFloat(editText.getText().toString()) * 10);
			}
			catch (NumberFormatException e)
			{
				
			}
			
			if (onValueChanged != null)
				onValueChanged.valueChanged(value, position);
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
		// The model limits are in tenths, so a Y min of -200 becomes a filter bound of -20.0.
		float maxValue = EngineTempFuelAdjustModel.getYMax() / 10.0F;
		float minValue = EngineTempFuelAdjustModel.getYMin() / 10.0F;
		return new InputFilter[] {new DecimalRangeInputFilter(BigDecimal.valueOf(maxValue), BigDecimal.valueOf(minValue))};
	}
}
