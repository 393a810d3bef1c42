package com.evmedex.streetbee;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowNativeImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;

/**
 * Robolectric's legacy ImageDecoder lacks SDK 35's file-descriptor form, which ImageView.setImageURI
 * takes for a file (the question pictures): this decodes such a file as a stream. The native
 * graphics mode keeps Robolectric's own decoder.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28, shadowPicker = FileImageDecoderShadow.Picker.class)
public class FileImageDecoderShadow extends ShadowImageDecoder {

    /**
     * Replaces the file-descriptor form only from SDK 34 up; below that Robolectric's legacy
     * decoder is used unchanged.
     */
    @Implementation(minSdk = 34)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
            ImageDecoder.Source source) {
        // length and preferAnimation are not used. The stream reads from the descriptor's current
        // position.
        return ImageDecoder_nCreateInputStream(new FileInputStream(fd), null, source);
    }

    /**
     * Picks this shadow in legacy graphics mode and Robolectric's native decoder shadow in native
     * mode.
     */
    public static class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(FileImageDecoderShadow.class, ShadowNativeImageDecoder.class);
        }
    }
}
