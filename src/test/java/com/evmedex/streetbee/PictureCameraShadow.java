/*
 * Makes Robolectric's camera give the JPEG callback a real, decodable image. takePicture calls the
 * shutter callback first, then gives the jpeg callback the bytes that jpeg builds: a 64 x 48 image
 * of one colour, encoded with the JDK's ImageIO. The raw callback is not called.
 */
package com.evmedex.streetbee;

import android.graphics.Color;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** A camera that takes a small real picture (Robolectric's gives an empty JPEG). */
@Implements(Camera.class)
public class PictureCameraShadow extends ShadowCamera {

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) shutter.onShutter();
        // The picture is always green here, and the callback gets null in place of a camera.
        if (jpeg != null) jpeg.onPictureTaken(jpeg(Color.GREEN), null);
    }

    /** A small JPEG of one colour. */
    public static byte[] jpeg(int color) {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) image.setRGB(x, y, color);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The image is written as JPEG into memory; an IOException becomes an AssertionError,
            // so the test fails at that point.
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return out.toByteArray();
    }
}
