/*
 * Draws a view into a full-color bitmap and returns it as PNG bytes; the display metrics give the
 * size when the view has none.
 */
package com.briravik.android.eventdef;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.ByteArrayOutputStream;

public class CanvasScreenshotter {

    private final DisplayMetrics displayMetrics;

    public CanvasScreenshotter(Context context, DisplayMetrics displayMetrics) {
        this.displayMetrics = displayMetrics;
    }

    // A view not laid out yet is drawn at the screen's size.
    public byte[] screenshot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(
                view.getWidth() > 0 ? view.getWidth() : displayMetrics.widthPixels,
                view.getHeight() > 0 ? view.getHeight() : displayMetrics.heightPixels,
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Quality 100 has no effect on lossless PNG; the bitmap is recycled once encoded, since
        // only the bytes are returned.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        bitmap.recycle();
        return png.toByteArray();
    }
}
