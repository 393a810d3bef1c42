/*
 * A text view that applies the app's regular typeface from TypefaceSingleton and tighter line
 * spacing in every constructor, so instances inflated from XML and created in code look the same.
 */
package com.evmedex.streetbee.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evmedex.streetbee.utils.TypefaceSingleton;

public class TextViewMainTheme extends TextView {

    // COnstants
    static final float LINE_SPACE_MULTI = 1f;
    /**
     * setLineSpacing takes the added amount first, in pixels. Each line is therefore 3 px closer,
     * while the multiplier of 1 leaves the base line height unchanged.
     */
    static final float LINE_SPACE_ADD = -3f;

    public TextViewMainTheme(Context context) {
        super(context);
        this.setTypeface(TypefaceSingleton.getInstance(context).getFontRegular());
        this.setLineSpacing(LINE_SPACE_ADD, LINE_SPACE_MULTI);
    }

    public TextViewMainTheme(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setTypeface(TypefaceSingleton.getInstance(context).getFontRegular());
        this.setLineSpacing(LINE_SPACE_ADD, LINE_SPACE_MULTI);
    }

    public TextViewMainTheme(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setTypeface(TypefaceSingleton.getInstance(context).getFontRegular());
        this.setLineSpacing(LINE_SPACE_ADD, LINE_SPACE_MULTI);
    }
}
