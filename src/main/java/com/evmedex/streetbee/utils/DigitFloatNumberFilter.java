package com.evmedex.streetbee.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets the field hold only a decimal number: digits with an optional leading minus and at most one
 * decimal separator, a dot or a comma (the question reads both). An edit that would leave anything
 * else is refused as a whole.
 */
public class DigitFloatNumberFilter implements InputFilter {

    private static final String PATTERN = "-?[0-9]*([.,][0-9]*)?";

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (result.matches(PATTERN)) {
            return null;
        }
        return dest.subSequence(dstart, dend);
    }
}
