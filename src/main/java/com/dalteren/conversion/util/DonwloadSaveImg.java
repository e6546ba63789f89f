package com.dalteren.conversion.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class DonwloadSaveImg {

    /**
     * Writes the bitmap under DCIM/Camera (type 0 as PNG, any other as JPEG), asks the media
     * scanner to add it to the gallery and says so.
     */
    public static void donwloadImg(Context context, Bitmap bitmap, int type) {
        File file = new File(PicTransformUtil.cameraFolder(), UUID.randomUUID().toString() + (type == 0 ? ".png" : ".jpg"));
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(type == 0 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (IOException e) {
            Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        context.sendBroadcast(intent);
        Toast.makeText(context, "图片已保存到相册", Toast.LENGTH_SHORT).show();
    }
}
