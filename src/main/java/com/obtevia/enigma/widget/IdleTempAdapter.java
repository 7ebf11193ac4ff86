/*
 * Shows one row per CollectionData item, with a label and an editable whole number, and reports
 * each edit through OnValueChanged. getView finds the row's views and stores the row position as
 * the editor's tag. It attaches one Watcher per holder, fills the texts, and keeps the holder as
 * the view's tag so the view can be reused. Watcher reads the position tag on every change, so it
 * always reports the row its editor was last bound to.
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
import com.obtevia.enigma.model.IdleTempModel;

import java.math.BigDecimal;

public class IdleTempAdapter extends PumpAdapter<CollectionData> {
	
	private static final String LOG_TAG 
	= "IdleTempAdapter";
	
	private OnValueChanged onValueChanged;
	
	private OnFocusChangedListener onFocusChangedListener;
	
	class ViewHolder {
		TextView     xTextView;
		EditText     yEditText;
		TextView     unitTextView;
		
		Watcher      watcher;
		
		/**
		 * The tag is reset on every bind, but the watcher is added only once per holder. A reused
		 * view therefore keeps a single listener.
		 */
		public void setEditText(EditText editText, int position) {
			yEditText = editText;
			yEditText.setTag(position);
			if (watcher == null) {
				watcher = new Watcher(yEditText);
				yEditText.addTextChangedListener(watcher);
			}
		}
	}

	public IdleTempAdapter(Context context, int layoutId, CollectionData[] datas) {
		super(context, layoutId, datas);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;

		View view = convertView;
		if (view == null) {
			view = inflater.inflate(layoutId, parent, false);
			holder = new ViewHolder();

		} else {
			// A reused view carries the holder saved at the end of an earlier getView call, and
			// with it the watcher that is already attached.
			holder = (ViewHolder)view.getTag();
		}

		CollectionData data = getItem(position);

		holder.xTextView = view.findViewById(R.id.dwellEngineSpeedTextView);
		// The position tag must be set before the setText below. setText fires the watcher, and
		// the watcher reads the tag to learn which row changed.
		holder.setEditText(
				view.findViewById(R.id.dwellPercentEditText),
				position);
		holder.yEditText.setFilters(getInputFilters());
		holder.unitTextView = view.findViewById(R.id.dwellPercentUnitTextView);

		setListeners(holder);

		holder.xTextView.setText(String.format("%d", data.param));
		// Because of that watcher, the listener also receives each row's stored value whenever the
		// row is bound.
		holder.yEditText.setText(String.format("%d", data.value));
		holder.unitTextView.setText(R.string.unit_us);

		view.setTag(holder);
		
		if(position == 0){
			setLayoutSize(view);
		}

		return view;
	}

	public interface OnValueChanged {
		void dwellChanged(Integer value, int position);
	}

	public void setOnValueChanged(OnValueChanged onValueChanged) {
		this.onValueChanged = onValueChanged;
	}
	
	public interface OnFocusChangedListener {
		void dwellEditorFucusChanged(boolean focus);
	}

	public void setOnFocusChangedListener(OnFocusChangedListener onFocusChangedListener) {
		this.onFocusChangedListener = onFocusChangedListener;
	}

	class Watcher implements TextWatcher {

		public EditText editText;
		
		public Watcher(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void afterTextChanged(Editable s) {

			// Integer.valueOf throws on empty text, on a lone "-" or on a number beyond the int
			// range. Such input reaches the listener as null, so clearing row 2 reports (null, 2).
			Integer position = (Integer)editText.getTag();
			Integer value = null;

			try {
				value = Integer.valueOf(editText.getText().toString());
			} catch (NumberFormatException e) {
			}

			if (onValueChanged != null) onValueChanged.dwellChanged(value, position);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	}
	
	private InputFilter[] getInputFilters() {
		InputFilter[] filters = new InputFilter[1];
		
		int yMax = IdleTempModel.getYMax();
		int yMin = IdleTempModel.getYMin();
		
		// The maximum is passed first and the minimum second.
		filters[0] = new DecimalRangeInputFilter(
				BigDecimal.valueOf(yMax), BigDecimal.valueOf(yMin));
		
		return filters;
	}

	private void setListeners(ViewHolder holder) {
	}

}
