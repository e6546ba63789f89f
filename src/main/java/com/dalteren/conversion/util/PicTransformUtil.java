package com.dalteren.conversion.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Writes edited pictures as new files under DCIM/Camera, where the other screens write theirs.
 */
public class PicTransformUtil {

    /** Saves the bitmap as a PNG. */
    public static File getFile(Bitmap bitmap) {
        return write(bitmap, Bitmap.CompressFormat.PNG, ".png");
    }

    /**
     * Saves the bitmap in the format of the given extension: "png" as PNG, any other as JPEG. The
     * file is the same on tablets and phones.
     */
    public static File getFile(Bitmap bitmap, String type, boolean isTablet) {
        if ("png".equalsIgnoreCase(type)) {
            return write(bitmap, Bitmap.CompressFormat.PNG, ".png");
        }
        return write(bitmap, Bitmap.CompressFormat.JPEG, ".jpg");
    }

    public static Bitmap changeBitmapSize(Bitmap bitmap, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /** Copies the file, under its own name, to the pictures folder. */
    public static File createFile(File file) {
        File out = new File(cameraFolder(), file.getName());
        try (InputStream in = new FileInputStream(file); OutputStream os = new FileOutputStream(out)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                os.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out;
    }

    private static File write(Bitmap bitmap, Bitmap.CompressFormat format, String extension) {
        File out = new File(cameraFolder(), UUID.randomUUID().toString() + extension);
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(format, 100, os);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out;
    }

    /** DCIM/Camera on external storage, made when missing. */
    public static File cameraFolder() {
        File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/");
        folder.mkdirs();
        return folder;
    }
}
