package com.dalteren.conversion.view;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * The crop view of the crop screen: a picture with a movable frame of a fixed width:height.
 */
public class CropImageView extends cn.dorvevio.photoedit.crop.CropImageView {

    public CropImageView(Context context) {
        super(context);
    }

    /** Shows the picture with the largest frame of width:height that fits it, centred. */
    public void setDrawable(Bitmap bitmap, int width, int height) {
        setImageBitmap(bitmap);
        setFixedAspectRatio(true);
        setAspectRatio(width, height);
    }

    /** The part of the picture inside the frame. */
    public Bitmap getCropImage() {
        return getCroppedImage();
    }
}
