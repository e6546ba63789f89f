/*
 * Builds a colour filter from three settings and redraws a bitmap through it. The setters only
 * store values. handleImage(type) rebuilds the matrix for that one type from its stored value,
 * then chains the saturation, brightness and contrast matrices in that order and draws the
 * original bitmap into a new ARGB_8888 bitmap. Every result starts from the original, so calls
 * never compound, and a value set but not yet passed to handleImage has no effect.
 */
package cn.dorvevio.photoedit.enhance;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * Brightness, contrast and saturation of one picture. Each setting runs from 0 to 255; 128 leaves
 * the picture as it is. handleImage(type) takes up the setting of that type and returns the picture
 * with all settings taken up so far.
 */
public class PhotoEnhance {
    public static final int Enhance_Saturation = 0;
    public static final int Enhance_Brightness = 1;
    public static final int Enhance_Contrast = 2;

    private final Bitmap bitmap;
    private int saturationValue = 128;
    private int brightnessValue = 128;
    private int contrastValue = 128;
    /**
     * New ColorMatrix objects are identity matrices, so settings never handled leave the colours
     * unchanged.
     */
    private final ColorMatrix saturationMatrix = new ColorMatrix();
    private final ColorMatrix brightnessMatrix = new ColorMatrix();
    private final ColorMatrix contrastMatrix = new ColorMatrix();

    public PhotoEnhance(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setSaturation(int saturation) {
        saturationValue = saturation;
    }

    public void setBrightness(int brightness) {
        brightnessValue = brightness;
    }

    public void setContrast(int contrast) {
        contrastValue = contrast;
    }

    public Bitmap handleImage(int type) {
        switch (type) {
            case Enhance_Saturation:
                // 128 gives 1.0, which leaves the colours unchanged; 0 gives 0, which is fully
                // grey; 255 gives about 2.
                saturationMatrix.setSaturation(saturationValue / 128f);
                break;
            case Enhance_Brightness:
                // Offset from -128 to 127, added to red, green and blue on the 0..255 scale.
                float offset = brightnessValue - 128;
                brightnessMatrix.set(new float[]{
                        1, 0, 0, 0, offset,
                        0, 1, 0, 0, offset,
                        0, 0, 1, 0, offset,
                        0, 0, 0, 1, 0});
                break;
            case Enhance_Contrast:
                // The stretch is centred on 128, which stays fixed. Example: a value of 192 gives
                // scale 1.5 and shift -64, so 128 stays 128 and 200 becomes 236.
                float scale = contrastValue / 128f;
                float shift = 128 * (1 - scale);
                contrastMatrix.set(new float[]{
                        scale, 0, 0, 0, shift,
                        0, scale, 0, 0, shift,
                        0, 0, scale, 0, shift,
                        0, 0, 0, 1, 0});
                break;
            default:
                break;
        }
        // postConcat applies its argument after the existing matrix, so saturation runs first,
        // then brightness, then contrast.
        ColorMatrix all = new ColorMatrix(saturationMatrix);
        all.postConcat(brightnessMatrix);
        all.postConcat(contrastMatrix);
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(all));
        new Canvas(out).drawBitmap(bitmap, 0, 0, paint);
        return out;
    }
}
