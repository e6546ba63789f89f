/*
 * Stand-in for the Tiny image compression library, which is not served at the API this app calls.
 * Only the members the app calls. It really re-encodes the picture as JPEG, lowering the quality
 * (and, where that is not enough, the pixel size) until the file is no larger than the target KB,
 * and writes it as tiny-<time>.jpg under the app's external files.
 */
package com.zxy.tiny;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.zxy.tiny.callback.FileCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class Tiny {
    private static final Tiny INSTANCE = new Tiny();
    private Application application;

    public static Tiny getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        this.application = application;
    }

    public FileRequest source(String path) {
        return new FileRequest(path);
    }

    public static class FileCompressOptions {
        /** Starting JPEG quality, 0 to 100. */
        public int quality = 76;
        /** Taken as the library takes it; here the pixel size is kept whenever quality alone reaches the target. */
        public boolean isKeepSampling;
        /** Target size in KB. */
        public float size;
    }

    public class FileRequest {
        private final String path;
        private FileCompressOptions options = new FileCompressOptions();

        FileRequest(String path) {
            this.path = path;
        }

        public FileRequest asFile() {
            return this;
        }

        public FileRequest withOptions(FileCompressOptions options) {
            this.options = options;
            return this;
        }

        /** Compresses on the calling thread; the callback comes on the main thread. */
        public void compress(final FileCallback callback) {
            boolean success = false;
            String outfile = null;
            Throwable error = null;
            try {
                outfile = compressToFile(path, options).getPath();
                success = true;
            } catch (Exception e) {
                error = e;
            }
            final boolean ok = success;
            final String out = outfile;
            final Throwable t = error;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.callback(ok, out, t);
                }
            });
        }
    }

    private File compressToFile(String path, FileCompressOptions options) throws Exception {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new IllegalArgumentException("not a picture: " + path);
        }
        long target = (long) (options.size * 1024);
        int quality = options.quality;
        byte[] bytes = encode(bitmap, quality);
        while (bytes.length > target && quality > 5) {
            quality -= 5;
            bytes = encode(bitmap, quality);
        }
        while (bytes.length > target && bitmap.getWidth() > 1 && bitmap.getHeight() > 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 4 / 5, bitmap.getHeight() * 4 / 5, true);
            bytes = encode(bitmap, quality);
        }
        File dir = application.getExternalFilesDir("tiny");
        dir.mkdirs();
        File out = new File(dir, "tiny-" + System.nanoTime() + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            fos.write(bytes);
        }
        return out;
    }

    private static byte[] encode(Bitmap bitmap, int quality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        return baos.toByteArray();
    }
}
