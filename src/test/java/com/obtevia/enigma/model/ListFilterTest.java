package com.obtevia.enigma.model;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import com.obtevia.android.text.DecimalRangeInputFilter;
import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.entity.DwellData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;

@RunWith(RobolectricTestRunner.class)
public class ListFilterTest {

	@Test
	public void idleVoltEditorRefusesAValuePastItsMaximum() {
		BaseApplication application = (BaseApplication) RuntimeEnvironment.getApplication();
		new IdleVoltModel(new DwellData[] { new DwellData(0) }, application);
		EditText editText = new EditText(application);
		editText.setFilters(new InputFilter[] { new DecimalRangeInputFilter(
				BigDecimal.valueOf(IdleVoltModel.getYMax()), BigDecimal.valueOf(IdleVoltModel.getYMin())) });

		editText.setText("100");
		editText.append("0");
		assertEquals("1000", editText.getText().toString());
		editText.append("0");
		assertEquals("1000", editText.getText().toString());
		editText.setText("1001");
		assertEquals("", editText.getText().toString());
	}
}
