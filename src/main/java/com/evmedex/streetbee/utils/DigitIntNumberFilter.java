package com.evmedex.streetbee.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets the field hold only a whole number: digits with an optional leading minus. An edit that
 * would leave anything else is refused as a whole.
 */
public class DigitIntNumberFilter implements InputFilter {

    private final String mPattern;

    public DigitIntNumberFilter() {
        this("-?[0-9]*");
    }

    protected DigitIntNumberFilter(String pattern) {
        mPattern = pattern;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The text the field would hold after the edit: the kept start, the new characters and the
        // kept end.
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (result.matches(mPattern)) {
            // Null accepts the edit unchanged.
            return null;
        }
        // Returning the replaced span keeps the old text. Typing "a" after "12" gives "12a", which
        // fails, so "" is inserted and "12" stays.
        return dest.subSequence(dstart, dend);
    }
}
