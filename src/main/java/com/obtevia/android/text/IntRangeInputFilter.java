package com.obtevia.android.text;

import java.math.BigDecimal;
import java.util.regex.Pattern;

/**
 * The whole-number form of DecimalRangeInputFilter: no decimal point is let through.
 */
public class IntRangeInputFilter extends DecimalRangeInputFilter {

	public IntRangeInputFilter(int max, int min) {
		// Takes max first, then min, like the superclass.
		super(BigDecimal.valueOf(max), BigDecimal.valueOf(min), Pattern.compile("-?\\d*"));
	}
}
