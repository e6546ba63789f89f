/*
 * Tests the retouch screen from picking to saving, and the pixel routines behind it. The screen
 * tests start TruingActivity and load pictures through the shared picker helper. They work each
 * tool's sheet (the latest dialog) and confirm it with its yes button, then follow the intent to
 * the keep screen and decode the saved files to check size, format and colour. The later tests
 * call NativeFilter and PhotoEnhance directly on tiny pixel arrays, so each expected value can be
 * traced by hand.
 */
package com.dalteren.conversion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.GridView;
import android.widget.SeekBar;

import cn.dorvevio.photoedit.enhance.PhotoEnhance;
import cn.dorvevio.photoedit.filters.NativeFilter;

import com.dalteren.conversion.activity.TransformKeepActivity;
import com.dalteren.conversion.activity.TruingActivity;
import com.dalteren.conversion.bean.TransformResultBean;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Retouching: filters, adjustment and crop through the screen, and the picture rules they rest on.
 */
public class RetouchTest extends ScreenTestBase {
    /**
     * RED and BLUE have unequal channels, so grey, warm and brightened results can each be told
     * apart from them.
     */
    private static final int RED = Color.rgb(200, 40, 40);
    private static final int BLUE = Color.rgb(40, 60, 160);

    /**
     * Passes when red matches green and green matches blue within the tolerance, e.g. (87, 88, 86)
     * passes with 2 but (87, 90, 86) does not.
     */
    private static void assertGray(int c, int tolerance) {
        assertEquals(Color.red(c), Color.green(c), tolerance);
        assertEquals(Color.green(c), Color.blue(c), tolerance);
    }

    @Test
    public void filtersAdjustsAndCropsPagesThenSavesThemAsPng() throws Exception {
        Activity truing = Robolectric.buildActivity(TruingActivity.class).setup().get();
        // Confirming before any picture is picked must only show a toast; the test goes on to
        // pick, so nothing may have been started.
        click(truing, R.id.truing_confirm);
        assertEquals("请选择图片", ShadowToast.getTextOfLatestToast());
        // The second picture is a JPEG, so the image/png check below shows that the output format
        // does not follow the input's.
        pick(truing, R.id.truing_select, picture("r1.png", 40, 30, RED), picture("r2.jpg", 30, 20, BLUE));
        click(truing, R.id.truing_filter);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Filter 1 is applied to the first page, which the checks below expect to come out grey.
        click(sheet.findViewById(R.id.truing_filter1));
        click(sheet.findViewById(R.id.truing_nemu_yes));

        // Moves to the second page, so the adjust and crop that follow act on the 30x20 blue
        // picture only.
        click(truing, R.id.truing_next_pic);
        click(truing, R.id.truing_adjust);
        sheet = ShadowDialog.getLatestDialog();
        SeekBar brightness = sheet.findViewById(R.id.truing_brightness);
        brightness.setProgress(200);
        // setProgress does not fire onStopTrackingTouch, so the listener is called directly so
        // that the sheet applies the new brightness.
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        click(sheet.findViewById(R.id.truing_nemu_yes));

        // The crop item at position 2 is expected below to turn the 30x20 page into a 20x20
        // square.
        click(truing, R.id.truing_crop);
        ((GridView) truing.findViewById(R.id.truing_crop_cgv)).performItemClick(null, 2, 2);
        click(truing, R.id.truing_crop_yes);
        click(truing, R.id.truing_confirm);

        // started waits on the main looper, since saving may finish on a worker thread.
        Intent keep = started(truing);
        assertStarted(TransformKeepActivity.class, keep);
        assertEquals("图片精修", keep.getStringExtra("title"));
        List<TransformResultBean> results = PictureToolsTest.results(keep);
        assertEquals(2, results.size());
        // The pages are told apart by width, so the test does not depend on the order of the
        // results.
        boolean grayDone = false, cropDone = false;
        for (TransformResultBean result : results) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap saved = BitmapFactory.decodeFile(result.getPath(), options);
            assertEquals("image/png", options.outMimeType);
            // The width reported in each result must match the decoded file.
            assertEquals(result.getTheWidth(), String.valueOf(saved.getWidth()));
            int c = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
            if (saved.getWidth() == 40) {
                assertEquals(30, saved.getHeight());
                assertGray(c, 2);
                assertEquals(87, Color.red(c), 4);
                grayDone = true;
            } else {
                assertEquals(20, saved.getWidth());
                assertEquals(20, saved.getHeight());
                // Every channel must be more than 50 above BLUE's, so the brightening survived the
                // later crop into the saved file.
                assertTrue(Color.red(c) > Color.red(BLUE) + 50 && Color.green(c) > Color.green(BLUE) + 50
                        && Color.blue(c) > Color.blue(BLUE) + 50);
                cropDone = true;
            }
        }
        // Both flags must be set, so each page was matched by exactly one branch.
        assertTrue(grayDone && cropDone);
    }

    /**
     * truing_ll holds one RelativeLayout per picked picture, in pick order; its first child is the
     * ImageView that shows the page.
     */
    private static RelativeLayout page(Activity truing, int index) {
        return (RelativeLayout) ((ViewGroup) truing.findViewById(R.id.truing_ll)).getChildAt(index);
    }

    private static Bitmap shown(Activity truing, int index) {
        return ((BitmapDrawable) ((ImageView) page(truing, index).getChildAt(0)).getDrawable()).getBitmap();
    }

    @Test
    public void everyEditStartsFromThePictureTheSheetOpenedWith() throws Exception {
        Activity truing = Robolectric.buildActivity(TruingActivity.class).setup().get();
        pick(truing, R.id.truing_select, picture("r1.png", 40, 30, RED), picture("r2.png", 30, 20, BLUE));
        click(truing, R.id.truing_adjust);
        // The adjust sheet is opened and confirmed unchanged first, so the filter sheet opens on a
        // picture that has already passed through one sheet.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.truing_nemu_yes));
        click(truing, R.id.truing_filter);
        Dialog sheet = ShadowDialog.getLatestDialog();
        click(sheet.findViewById(R.id.truing_filter1));
        click(sheet.findViewById(R.id.truing_filter2));
        // Filter 2 is tapped right after filter 1. Red is still more than 100 above blue, so
        // filter 2 was not applied on top of filter 1's grey output.
        int lomo = shown(truing, 0).getPixel(20, 15);
        assertTrue(Color.red(lomo) > Color.blue(lomo) + 100);
        click(sheet.findViewById(R.id.truing_filter1));
        // Filter 0 then brings back the picture the sheet opened with, so the saved 40-wide page
        // stays red.
        click(sheet.findViewById(R.id.truing_filter0));
        click(sheet.findViewById(R.id.truing_nemu_yes));

        click(truing, R.id.truing_next_pic);
        click(truing, R.id.truing_filter);
        sheet = ShadowDialog.getLatestDialog();
        click(sheet.findViewById(R.id.truing_filter1));
        click(sheet.findViewById(R.id.truing_nemu_yes));
        // Two crop items are tapped in turn; the saved page must keep height 20 and stay grey, so
        // the crop works from the filtered picture.
        click(truing, R.id.truing_crop);
        ((GridView) truing.findViewById(R.id.truing_crop_cgv)).performItemClick(null, 5, 5);
        ((GridView) truing.findViewById(R.id.truing_crop_cgv)).performItemClick(null, 0, 0);
        click(truing, R.id.truing_crop_yes);
        click(truing, R.id.truing_confirm);

        List<TransformResultBean> results = PictureToolsTest.results(started(truing));
        assertEquals(2, results.size());
        for (TransformResultBean result : results) {
            Bitmap saved = BitmapFactory.decodeFile(result.getPath());
            int c = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
            if (saved.getWidth() == 40) {
                assertTrue(Color.red(c) > Color.blue(c) + 100);
            } else {
                assertEquals(20, saved.getHeight());
                assertGray(c, 2);
            }
        }
    }

    @Test
    public void theCropFrameFollowsASidewaysDrag() throws Exception {
        // A 300x100 picture whose left 200 columns are red and right 100 are blue; the 1x1 file
        // made below only supplies the path and is overwritten.
        int[] halves = new int[300 * 100];
        for (int i = 0; i < halves.length; i++) {
            halves[i] = i % 300 < 200 ? RED : BLUE;
        }
        File wide = picture("wide.png", 1, 1, 0);
        try (FileOutputStream out = new FileOutputStream(wide)) {
            Bitmap.createBitmap(halves, 300, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity truing = Robolectric.buildActivity(TruingActivity.class).setup().get();
        pick(truing, R.id.truing_select, wide, picture("r2.png", 30, 20, BLUE));
        click(truing, R.id.truing_crop);
        ((GridView) truing.findViewById(R.id.truing_crop_cgv)).performItemClick(null, 2, 2);
        // Idling lets layout run, so the crop frame has its window position before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        int[] at = new int[2];
        // The page's second child is the view the drag is aimed at; touches start 150 and 50
        // pixels inside its window position.
        page(truing, 0).getChildAt(1).getLocationInWindow(at);
        View window = truing.getWindow().getDecorView();
        long time = SystemClock.uptimeMillis();
        // The events go through the decor view, so the normal dispatch finds the touched view, as
        // for a real finger.
        window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, at[0] + 150, at[1] + 50, 0));
        // The drag moves 90 pixels to the right in nine steps of 10, with the time rising with
        // each step.
        for (int dx = 10; dx <= 90; dx += 10) {
            window.dispatchTouchEvent(MotionEvent.obtain(time, time + dx, MotionEvent.ACTION_MOVE, at[0] + 150 + dx, at[1] + 50, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, at[0] + 240, at[1] + 50, 0));
        click(truing, R.id.truing_crop_yes);

        Bitmap cropped = shown(truing, 0);
        // Item 2 gives a 100-pixel frame here, and a blue centre shows that the frame moved right
        // into the blue part.
        assertEquals(100, cropped.getWidth());
        int c = cropped.getPixel(50, 50);
        assertTrue(Color.blue(c) > Color.red(c) + 50);
    }

    @Test
    public void filtersChangePixelsAsNamed() {
        NativeFilter filter = new NativeFilter();
        int[] colours = {RED, BLUE, Color.rgb(16, 224, 64), Color.rgb(128, 128, 128)};
        // gray and comics must both give grey pixels for every input colour, with no tolerance.
        for (int[] out : new int[][]{filter.gray(colours, 2, 2, 1f), filter.comics(colours, 2, 2, 1f)}) {
            for (int c : out) {
                assertGray(c, 0);
            }
        }
        // gray leaves mid-grey (128, 128, 128) exactly as it was.
        assertEquals(colours[3], filter.gray(colours, 2, 2, 1f)[3]);

        for (int[] out : new int[][]{filter.nostalgic(colours, 2, 2, 1f), filter.brown(colours, 2, 2, 1f)}) {
            // Even the blue input must come out warm, with red above green above blue.
            int warm = out[1];
            assertTrue(Color.red(warm) > Color.green(warm) && Color.green(warm) > Color.blue(warm));
        }

        // A 4x4 picture whose blue rises by 16 per pixel in row-major order: 0, 16, …, 240.
        int[] steps = new int[16];
        for (int i = 0; i < 16; i++) {
            steps[i] = Color.rgb(0, 0, i * 16);
        }
        // With blocks of 2, the first block holds indices 0, 1, 4 and 5 (blues 0, 16, 64, 80,
        // average 40); the next holds 2, 3, 6 and 7 (32, 48, 96, 112, average 72).
        int[] mosaic = filter.mosatic(steps, 4, 4, 2);
        assertArrayEquals(new int[]{Color.rgb(0, 0, 40), Color.rgb(0, 0, 40), Color.rgb(0, 0, 72), Color.rgb(0, 0, 72)},
                new int[]{mosaic[0], mosaic[5], mosaic[2], mosaic[7]});

        int[] flat = new int[25];
        Arrays.fill(flat, Color.rgb(128, 128, 128));
        int[] lomo = filter.lomo(flat, 5, 5, 1f);
        // On flat grey, corners 0 and 24 must be more than 50 darker than centre 12.
        assertTrue(Color.red(lomo[0]) < Color.red(lomo[12]) - 50 && Color.red(lomo[24]) < Color.red(lomo[12]) - 50);

        int[] halves = new int[12];
        for (int i = 0; i < 12; i++) {
            halves[i] = i < 6 ? Color.rgb(64, 64, 64) : Color.rgb(192, 192, 192);
        }
        // One row of six dark then six light pixels: both ends, far from the step, must be near
        // white, and pixel 5, next to the step, must be darker.
        int[] sketch = filter.sketchPencil(halves, 12, 1, 1f);
        assertTrue(Color.red(sketch[0]) >= 250 && Color.red(sketch[11]) >= 250);
        assertTrue(Color.red(sketch[5]) < 200);
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] out = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Reads row-major with the stride set to the width, so index = y * width + x.
        bitmap.getPixels(out, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return out;
    }

    @Test
    public void enhanceAtMidpointKeepsThePictureAndEachSettingActsAsNamed() {
        Bitmap picture = Bitmap.createBitmap(new int[]{RED, BLUE}, 2, 1, Bitmap.Config.ARGB_8888);
        PhotoEnhance unchanged = new PhotoEnhance(picture);
        // A fresh PhotoEnhance with default settings must return the picture unchanged for types 0
        // to 2.
        for (int type = 0; type < 3; type++) {
            assertArrayEquals(pixels(picture), pixels(unchanged.handleImage(type)));
        }

        PhotoEnhance brighter = new PhotoEnhance(picture);
        brighter.setBrightness(200);
        int[] light = pixels(brighter.handleImage(PhotoEnhance.Enhance_Brightness));
        // Brightness 200 raises each channel of BLUE (40, 60, 160) by 72, giving (112, 132, 232).
        assertEquals(Color.rgb(112, 132, 232), light[1]);

        PhotoEnhance sharper = new PhotoEnhance(picture);
        sharper.setContrast(255);
        int strong = pixels(sharper.handleImage(PhotoEnhance.Enhance_Contrast))[0];
        // Full contrast pushes RED's channels apart: the high red rises and the low green falls.
        assertTrue(Color.red(strong) > Color.red(RED) && Color.green(strong) < Color.green(RED));

        PhotoEnhance dull = new PhotoEnhance(picture);
        dull.setSaturation(0);
        // Saturation 0 must leave both pixels grey within 1.
        for (int c : pixels(dull.handleImage(PhotoEnhance.Enhance_Saturation))) {
            assertGray(c, 1);
        }
    }
}
