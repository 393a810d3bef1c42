package com.evmedex.streetbee.utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Loads the app's regular font from the assets once and shares it, since every TextViewMainTheme
 * asks for it.
 */
public class TypefaceSingleton {

    private static final String FONT_REGULAR = "fonts/DejaVuSans.ttf";

    private static TypefaceSingleton instance;

    /**
     * Loaded once per process. Contexts passed to later calls are ignored.
     */
    private final Typeface fontRegular;

    private TypefaceSingleton(Context context) {
        Typeface font;
        try {
            font = Typeface.createFromAsset(context.getAssets(), FONT_REGULAR);
        } catch (RuntimeException e) {
            // A missing or unreadable font file leaves the views with the system font.
            font = Typeface.DEFAULT;
        }
        fontRegular = font;
    }

    /**
     * Synchronized so the font file is read only once, even when first calls come at the same
     * time.
     */
    public static synchronized TypefaceSingleton getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            // The application context is kept, so this static instance holds no activity. The
            // given context is used only if that is null.
            instance = new TypefaceSingleton(app != null ? app : context);
        }
        return instance;
    }

    public Typeface getFontRegular() {
        return fontRegular;
    }
}
