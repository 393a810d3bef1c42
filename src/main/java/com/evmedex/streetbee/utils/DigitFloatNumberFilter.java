package com.evmedex.streetbee.utils;

/**
 * Lets the field hold only a decimal number: digits with an optional leading minus and at most one
 * decimal separator, a dot or a comma (the question reads both). An edit that would leave anything
 * else is refused as a whole.
 */
public class DigitFloatNumberFilter extends DigitIntNumberFilter {

    public DigitFloatNumberFilter() {
        // "-", "3.", ",5" and "12,50" all pass, so partial input can be typed. "1.2.3" is refused.
        super("-?[0-9]*([.,][0-9]*)?");
    }
}
