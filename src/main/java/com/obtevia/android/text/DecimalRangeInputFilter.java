package com.obtevia.android.text;

import android.text.InputFilter;
import android.text.Spanned;

import java.math.BigDecimal;
import java.util.regex.Pattern;

/**
 * Refuses typing that leaves a field with a number outside min..max. A positive number only grows
 * as digits are added and a negative one only shrinks, so a positive number under the minimum
 * (or a negative one over the maximum) is let through as unfinished input.
 */
public class DecimalRangeInputFilter implements InputFilter {

	private final BigDecimal max;
	private final BigDecimal min;
	private final Pattern pattern;

	public DecimalRangeInputFilter(BigDecimal max, BigDecimal min) {
		this(max, min, Pattern.compile("-?\\d*\\.?\\d*"));
	}

	protected DecimalRangeInputFilter(BigDecimal max, BigDecimal min, Pattern pattern) {
		this.max = max;
		this.min = min;
		this.pattern = pattern;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// The whole text as it would read after the edit: dest with dstart..dend replaced by the
		// typed part of source.
		String text = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
				+ dest.subSequence(dend, dest.length());
		// Null keeps the edit; returning the replaced part of dest leaves the field as it was.
		return accepts(text) ? null : dest.subSequence(dstart, dend);
	}

	private boolean accepts(String text) {
		// A minus sign is refused whenever min is 0 or above.
		if (!pattern.matcher(text).matches() || (text.startsWith("-") && min.signum() >= 0)) {
			return false;
		}
		// Input with no digit yet, such as "-" or ".", passes as unfinished.
		if (!text.matches(".*\\d.*")) {
			return true;
		}
		BigDecimal value = new BigDecimal(text);
		// Each sign checks one bound: with min -20 and max 100, "-30" and "150" are refused. "-0"
		// counts as zero and is checked against max.
		return value.signum() >= 0 ? value.compareTo(max) <= 0 : value.compareTo(min) >= 0;
	}
}
