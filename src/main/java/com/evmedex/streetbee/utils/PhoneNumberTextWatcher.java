package com.evmedex.streetbee.utils;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

/**
 * Keeps a Russian phone number in the form "+7(XXX)XXX-XX-XX" (16 characters) while it is typed:
 * the digits after the "+7" prefix are regrouped after every change, and a separator appears only
 * once a digit follows it, so deleting back over it works. An empty field stays empty.
 */
public class PhoneNumberTextWatcher implements TextWatcher {

    private static final String PREFIX = "+7(";
    private static final int MAX_DIGITS = 10;

    private boolean mSelfChange = false;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The replace below fires afterTextChanged again. The flag stops that nested call from
        // formatting a second time.
        if (mSelfChange) {
            return;
        }
        String text = s.toString();
        String formatted = format(text);
        if (!formatted.equals(text)) {
            mSelfChange = true;
            s.replace(0, s.length(), formatted);
            mSelfChange = false;
            // The cursor goes to the end because regrouping shifts positions. Editing in the
            // middle therefore moves it to the end.
            Selection.setSelection(s, s.length());
        }
    }

    /**
     * Examples: "9" gives "+7(9", "9123" gives "+7(912)3", and "89123456789" gives
     * "+7(912)345-67-89". A text starting with "+" other than "+7" keeps all its digits.
     */
    static String format(String text) {
        if (text.isEmpty()) {
            return text;
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        // "+7" is the country code, not part of the ten digits that follow it. A pasted
        // eleven-digit number starting with 7 or 8 loses its first digit the same way.
        if (text.startsWith("+7")
                || (!text.startsWith("+") && digits.length() > MAX_DIGITS
                && (digits.charAt(0) == '7' || digits.charAt(0) == '8'))) {
            digits.deleteCharAt(0);
        }
        // Digits beyond the tenth are dropped.
        if (digits.length() > MAX_DIGITS) {
            digits.setLength(MAX_DIGITS);
        }
        if (digits.length() == 0) {
            // The bare prefix stays; deleting into it clears the field.
            return text.equals(PREFIX) ? PREFIX : "";
        }
        StringBuilder out = new StringBuilder(PREFIX);
        for (int i = 0; i < digits.length(); i++) {
            // A separator is written just before digit i, so it appears only once that digit
            // exists.
            if (i == 3) {
                out.append(')');
            } else if (i == 6 || i == 8) {
                out.append('-');
            }
            out.append(digits.charAt(i));
        }
        return out.toString();
    }
}
