package com.quaralix.quaralix.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

/**
 * Shows message images as small previews: the bitmap is scaled down, keeping its proportions,
 * to fit in PREVIEW_WIDTH x PREVIEW_HEIGHT (the size MessageListAdapter asks the loader for).
 * Smaller images are shown as they are. The shown bitmap is returned, so the loading listener
 * gets the preview too.
 */
public class PreviewBitmapDisplayer implements BitmapDisplayer {

    private static final int PREVIEW_WIDTH = 240;
    private static final int PREVIEW_HEIGHT = 180;

    @Override
    public Bitmap display(Bitmap bitmap, ImageView imageView) {
        Bitmap preview = bitmap;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float factor = Math.min((float) PREVIEW_WIDTH / width, (float) PREVIEW_HEIGHT / height);
        if (factor < 1f) {
            // Example: 960x720 fits at 0.25 and becomes 240x180; 720x960 becomes 135x180.
            int previewWidth = Math.max(1, Math.round(width * factor));
            int previewHeight = Math.max(1, Math.round(height * factor));
            preview = Bitmap.createScaledBitmap(bitmap, previewWidth, previewHeight, true);
        }
        imageView.setImageBitmap(preview);
        return preview;
    }
}
