package com.quaralix.quaralix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.quaralix.quaralix.models.Message;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Prepares a picture for upload: read it, scale it down, write it as JPEG.
 *
 * getFilename() is the path of the file the picture belongs to: the path given to
 * BitmapUtil(String) (so the camera's file can be scaled in place with
 * saveToFile(getFilename())), or else the path of the last saveToFile. A picture read from a
 * content Uri has no file until it is saved, so it is null until then.
 */
public class BitmapUtil {
    private static final String TAG = BitmapUtil.class.getSimpleName();

    /**
     * Longest side, in pixels, of an uploaded picture.
     */
    private static final int MAX_SIZE = 1024;
    private static final int JPEG_QUALITY = 85;

    private Bitmap bitmap;
    private String filename;

    /**
     * Decodes the picture file at path. Very large photos are subsampled while decoding, by a
     * power of two that keeps the longest side at MAX_SIZE or more; scale() does the rest.
     * The bitmap is null when the file can't be decoded.
     */
    public BitmapUtil(String path) {
        this.filename = path;

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);

        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        int sampleSize = 1;
        while (longest / (sampleSize * 2) >= MAX_SIZE) {
            sampleSize *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        this.bitmap = BitmapFactory.decodeFile(path, options);
        if (this.bitmap == null) {
            Log.d(TAG, "Couldn't decode " + path);
        }
    }

    /**
     * For a picture the caller already decoded from a content Uri (a gallery pick). Nothing more
     * is read from the Uri.
     */
    public BitmapUtil(Bitmap bitmap, Uri uri, Context context) {
        this.bitmap = bitmap;
    }

    /**
     * Scales the picture down so its longest side is MAX_SIZE, keeping its proportions. Smaller
     * pictures are left as they are. Example: 3264x2448 becomes 1024x768.
     */
    public void scale() {
        if (bitmap == null) {
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longest = Math.max(width, height);
        if (longest > MAX_SIZE) {
            float factor = (float) MAX_SIZE / longest;
            int newWidth = Math.max(1, Math.round(width * factor));
            int newHeight = Math.max(1, Math.round(height * factor));
            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        }
    }

    /**
     * Writes the picture to path as JPEG, replacing the file. Failures are only logged and give
     * false; callers go on and upload whatever the file holds.
     */
    public boolean saveToFile(String path) {
        if (bitmap == null) {
            Log.d(TAG, "No picture to save to " + path);
            return false;
        }
        boolean saved = false;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            saved = bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            filename = path;
        } catch (IOException e) {
            Log.d(TAG, "Couldn't save picture to " + path);
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return saved;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * Always JPEG, as saveToFile writes it.
     */
    public String getMimeType() {
        return Message.CONTENT_TYPE_IMAGE;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
