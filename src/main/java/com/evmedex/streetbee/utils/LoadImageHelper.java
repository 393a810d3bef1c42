/*
 * Shows a remote image in an ImageView through a local file cache. A cached file is decoded on a
 * background thread and then posted to the UI thread. Otherwise the image is downloaded with
 * AQuery and shown with a 300 ms fade, then saved as PNG on another thread so the next call finds
 * it cached.
 */
package com.evmedex.streetbee.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;

public class LoadImageHelper {
    public static void loadImage(final Activity ac, AQuery aq, String url, final ImageView iv) {
        final String fileName = Utils.getFileName(url);
        // The cache key is only the URL's file name, so two URLs ending in the same name share one
        // cache file.
        final File file = new File(Utils.getAppDir() + fileName);
        if (file.exists()) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                final Bitmap b = ImageUtils.getBitmap(file);
                // Views may only be touched on the UI thread, hence runOnUiThread after decoding
                // the bitmap off it.
                ac.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FadeInBitmapDisplayer.animate(iv, 300);
                        iv.setImageBitmap(b);
                    }
                });
                }
            };
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        } else {
            AjaxCallback<Bitmap> cb = new AjaxCallback<Bitmap>() {
                @Override
                public void callback(String url, final Bitmap image, AjaxStatus status) {
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                        ImageUtils.bitmapToPNGFile(image, file);
                        }
                    };
                    thread.setPriority(Thread.MAX_PRIORITY);
                    thread.start();
                    FadeInBitmapDisplayer.animate(iv, 300);
                    iv.setImageBitmap(image);
                }
            };
            aq.ajax(url, Bitmap.class, cb);
        }
    }
}
