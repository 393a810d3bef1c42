package com.evmedex.streetbee.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps only the characters of a formatted phone number, "+7(912)345-67-89": digits and "+()-".
 * Anything else typed or pasted is dropped. PhoneNumberTextWatcher's own edits pass unchanged.
 */
public class PhoneNumberFilter implements InputFilter {

    private static final String ALLOWED = "0123456789+()-";

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        boolean changed = false;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (ALLOWED.indexOf(c) >= 0) {
                kept.append(c);
            } else {
                changed = true;
            }
        }
        // Null keeps the source unchanged, spans included. A copy is returned only when something
        // was dropped: pasting "8 912 345" leaves "8912345".
        return changed ? kept.toString() : null;
    }
}
