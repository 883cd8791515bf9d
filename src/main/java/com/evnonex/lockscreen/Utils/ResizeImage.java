package com.evnonex.lockscreen.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Scales an image file to a given width, keeping its proportions.
 */
public class ResizeImage {

    private Context context;

    public ResizeImage(Context context) {
        this.context = context;
    }

    /**
     * Returns the image at path scaled to width, or null when the file can't be decoded.
     */
    public Bitmap getBitmap(String path, int width) {
        Bitmap original = path == null ? null : BitmapFactory.decodeFile(path);
        if (original == null) {
            return null;
        }
        int height = Math.round((float) original.getHeight() * width / original.getWidth());
        Bitmap resized = Bitmap.createScaledBitmap(original, width, height, true);
        if (resized != original) {
            original.recycle();
        }
        return resized;
    }
}
