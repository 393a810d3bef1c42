/*
 * Mutable holder pairing a picked or recorded video's file path with its thumbnail bitmap.
 */
package com.evmedex.streetbee.utils;

import android.graphics.Bitmap;

public class VideoData {
    String filePath;
    Bitmap tumb;

    public VideoData(String filePath, Bitmap tumb) {
        super();
        this.filePath = filePath;
        this.tumb = tumb;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Bitmap getTumb() {
        return tumb;
    }

    public void setTumb(Bitmap tumb) {
        this.tumb = tumb;
    }


}
