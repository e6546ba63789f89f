package com.dalteren.conversion.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalteren.conversion.BaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class PicCompress {
    /** Longest side of a picture that is edited on screen. */
    private static final int MAX_SIDE = 1280;

    /**
     * A copy of the picture reduced (by whole sampling steps) to at most MAX_SIDE pixels a side,
     * written as a JPEG in the app's cache.
     */
    public static File getimage2(String srcPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        File out = new File(BaseApplication.getInstance().getCacheDir(), UUID.randomUUID().toString() + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out;
    }
}
