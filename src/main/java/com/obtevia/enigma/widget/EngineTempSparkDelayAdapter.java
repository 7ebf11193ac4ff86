/*
 * Binds CollectionData into list rows pairing param, shown as a whole number, with value, shown as
 * an editable angle to one decimal place. value is held in tenths. getView prints value / 10, and
 * the Watcher multiplies each edit by 10, truncates it to an int, and sends it with the tagged row
 * position to OnValueChanged.tempChanged. The input filter's bounds are
 * EngineTempSparkDelayModel's Y limits divided by 10. Recycled row views bring back their
 * ViewHolder through the view tag, and with it one Watcher per field.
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
import com.obtevia.enigma.model.EngineTempSparkDelayModel;

import java.math.BigDecimal;
import java.util.Locale;

public class EngineTempSparkDelayAdapter extends PumpAdapter<CollectionData> {
	
	private static final String LOG_TAG = "EngineTempSparkDelayAdapter";
	
	public interface OnValueChanged
	{
		/**
		 * value is the angle in tenths, or null when the text is empty or not a number.
		 */
		void tempChanged(Integer value, int position);
	}
	
	public interface OnFocusChangedListener 
	{
		void tempEditorFucusChanged(boolean hasFocus);
	}
	
	/**
	 * Caches the child views as the row view's tag, so a recycled row reuses them along with its
	 * watcher.
	 */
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

	public EngineTempSparkDelayAdapter(Context context, int layoutId, CollectionData[] objects) {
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
			holder = (ViewHolder)convertView.getTag();
		}
		
		CollectionData data = getItem(position);
		
		// These ids must exist in the layout given as layoutId; a missing one leaves a null that
		// fails at setText below.
		holder.xTextView = view.findViewById(R.id.dwellEngineSpeedTextView);
		
		holder.setEditText(view.findViewById(R.id.dwellPercentEditText), position);
		
		holder.yEditText.setFilters(getInputFilters());
		
		holder.unitTextView = view.findViewById(R.id.dwellPercentUnitTextView);
		
		setListeners(holder);
		
		holder.xTextView.setText(String.format("%d", data.param));
			
		// value is shown in tenths with a '.' point, so 75 gives "7.5", which the watcher turns
		// back into 75.
		holder.yEditText.setText(String.format(Locale.US, "%.1f", (float)data.value/10));
			
		holder.unitTextView.setText(R.string.unit_angle);

		// The holder is stored after binding so the next call that gets this view as convertView
		// can read it back.
		view.setTag(holder);
		
		// Only position 0's view is passed to setLayoutSize.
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
				// The scaled value is cut toward zero, so "7.55" gives 75. Text that throws, such
				// as "" or "-", leaves value null.
				value = (int)(Float.parseFloat(editText.getText().toString()) * 10);
			}
			catch (NumberFormatException e)
			{
				
			}
			
			if (onValueChanged != null)
				onValueChanged.tempChanged(value, position);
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
		// The limits are divided to match the one-decimal text, so a Y max of 450 gives a filter
		// bound of 45.0.
		float maxValue = EngineTempSparkDelayModel.getYMax() / 10.0F;
		float minValue = EngineTempSparkDelayModel.getYMin() / 10.0F;
		return new InputFilter[] {new DecimalRangeInputFilter(BigDecimal.valueOf(maxValue), BigDecimal.valueOf(minValue))};
	}
}
