/*
 * Binds an array of DwellData into list rows, each showing an engine speed, an editable integer
 * field and a unit label. getView reuses a recycled row's ViewHolder from the view tag, re-tags
 * the field with the row position, and gives the field range filters built from AccOffModel's Y
 * bounds. Each field keeps one Watcher. After every edit the Watcher parses the text as an integer
 * and passes it, with the tagged position, to the OnValueChanged listener if one is set.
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
import com.obtevia.enigma.entity.DwellData;
import com.obtevia.enigma.model.AccOffModel;

import java.math.BigDecimal;

public class AccOffAdapter extends PumpAdapter<DwellData> {
	
	private static final String LOG_TAG = "AccOffAdapter";
	
	public interface OnValueChanged
	{
		/**
		 * percent is the parsed integer, or null when the text is empty or not an integer.
		 */
		void dwellChanged(Integer percent, int position);
	}
	
	public interface OnFocusChangedListener 
	{
		void dwellPercentEditorFucusChanged(boolean hasFocus);
	}
	
	class ViewHolder
	{
		TextView engineSpeedTextView;
		EditText percentEditText;
		TextView unitTextView;
		
		Watcher watcher;
		
		public void setPercentEditText(EditText editText, int position)
		{
			percentEditText = editText;
			// The tag is rewritten on every bind because the watcher stays with this field when
			// the row is recycled, and the watcher reads its position from the tag.
			editText.setTag(position);
			// Creating the watcher once per holder keeps a single watcher on each field, so one
			// edit is not reported several times.
			if (watcher == null)
			{
				watcher = new Watcher(percentEditText);
				percentEditText.addTextChangedListener(watcher);
			}
		}
	}

	public AccOffAdapter(Context context, int layoutId, DwellData[] objects) {
		super(context, layoutId, objects);
		
		datas = objects;
	}
	
	DwellData[] datas;
	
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
		
		DwellData data = getItem(position);
		
		holder.engineSpeedTextView = view.findViewById(R.id.dwellEngineSpeedTextView);
		
		holder.setPercentEditText(view.findViewById(R.id.dwellPercentEditText), position);
		
		// The filters are rebuilt from the model's current bounds on each bind and set before any
		// setText, so the bound text also passes through them.
		holder.percentEditText.setFilters(getInputFilters());
		
		holder.unitTextView = view.findViewById(R.id.dwellPercentUnitTextView);
		
		setListeners(holder);
		
		// Rows before the start RPM position have no editable value
		if ( position < AccOffModel.getStartRpmPos())
		{
			// INVISIBLE rather than GONE: the field keeps its space so the columns stay aligned.
			holder.percentEditText.setVisibility(View.INVISIBLE);
		
			holder.engineSpeedTextView.setText(String.valueOf(data.engineSpeed));
			
			holder.unitTextView.setText("");
		}
		else 
		{
			holder.percentEditText.setVisibility(View.VISIBLE);
			
			holder.engineSpeedTextView.setText(String.valueOf(data.engineSpeed));
			
			// setText also runs the watcher, so binding the row reports its stored percent to the
			// listener.
			holder.percentEditText.setText(String.valueOf(data.percent));
			
			holder.unitTextView.setText(R.string.unit_us);
		}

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
				// null; "42" gives 42.
				value = Integer.parseInt(editText.getText().toString());
			}
			catch (NumberFormatException e)
			{
				
			}
			
			if (onValueChanged != null)
				onValueChanged.dwellChanged(value, position);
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
		// The bounds go to the filter max first, then min, and BigDecimal.valueOf widens each
		// float to double.
		float maxValue = AccOffModel.getYMax();
		float minValue = AccOffModel.getYMin();
		return new InputFilter[] {new DecimalRangeInputFilter(BigDecimal.valueOf(maxValue), BigDecimal.valueOf(minValue))};
	}
}
