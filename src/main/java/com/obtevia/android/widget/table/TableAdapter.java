package com.obtevia.android.widget.table;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.widget.EditText;

import com.obtevia.android.model.TableModel;
import com.obtevia.android.model.Validator;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the cells of a TableModel to a TableView: values go in through the model's adjustValue
 * and only when every validator accepts them.
 */
public class TableAdapter {

	private final Context context;
	private final TableModel model;
	private final float textSize;
	/**
	 * Checked in the order added; the first refusal wins.
	 */
	private final List<Validator> validators = new ArrayList<Validator>();

	public TableAdapter(Context context, TableModel model, float textSize) {
		this.context = context;
		this.model = model;
		this.textSize = textSize;
	}

	public void addValidator(Validator validator) {
		validators.add(validator);
	}

	public TableModel getModel() {
		return model;
	}

	/**
	 * @return the message of the first validator that refuses the value, or null
	 */
	public String validate(Object value) {
		for (Validator validator : validators) {
			String message = validator.validate(value);
			if (message != null) {
				return message;
			}
		}
		return null;
	}

	/**
	 * Stores the value, as the model adjusts it, in an editable cell. Unfinished input ("" or "-")
	 * is left out.
	 *
	 * @return the validators' message when they refuse the value, else null
	 */
	public String setValueAt(Object value, int row, int column) {
		// "" and "-" are what the editor holds while a number is still being typed. Cells the
		// model does not let be edited stay as they are, with no message.
		if ("".equals(value) || "-".equals(value) || !model.isCellEditable(row, column)) {
			return null;
		}
		Object adjusted = model.adjustValue(value, row, column);
		// Checked after the model adjusts it, so the validators see the value that would be
		// stored.
		String message = validate(adjusted);
		if (message == null) {
			model.setValueAt(adjusted, row, column);
		}
		return message;
	}

	/**
	 * A field for typing a cell value, in the table's text size, that shows the validators'
	 * message while its text is refused.
	 */
	public EditText newEditor() {
		final EditText editor = new EditText(context);
		// textSize is taken as pixels.
		editor.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		// Signed and decimal, unlike the inc/dec step field.
		editor.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
				| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		editor.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// A null message clears the error.
				editor.setError(validate(s.toString()));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		return editor;
	}
}
