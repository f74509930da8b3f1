// Stand-in for the camocode common tools library, which can't be had here.
package com.camocode.android.common.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class BitmapTools {

    /**
     * Decodes the asset at path and scales it to width x height; null if it can't be read.
     */
    public static Bitmap getBitmapFromAsset(Context context, String path, int width, int height) {
        try (InputStream in = context.getAssets().open(path)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
        } catch (IOException e) {
            Log.e("BitmapTools", "Failed to read asset " + path, e);
            return null;
        }
    }
}
