/*
 * Runs the picture tools end to end under Robolectric. Files are picked into TransformActivity or
 * Compress2Activity and converted, cropped or compressed. The keep screens are then opened with
 * the intents those screens started, and the results are saved or zipped. Results pass between
 * screens as a serializable "result_data" list of TransformResultBean or CompressResulBean, or as
 * a single "thePath" string. Each step is checked on disk (decoded size and MIME type, zip
 * entries, byte counts) and on the server through freeUses, where one save or zip of a batch costs
 * one free use.
 */
package com.dalteren.conversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import backend.StubServer;

import com.dalteren.conversion.activity.Compress2Activity;
import com.dalteren.conversion.activity.CompressKeepActivity;
import com.dalteren.conversion.activity.CropActivity;
import com.dalteren.conversion.activity.KeepActivity;
import com.dalteren.conversion.activity.LoginActivity;
import com.dalteren.conversion.activity.OpenVipActivity;
import com.dalteren.conversion.activity.PicturePreviewActivity;
import com.dalteren.conversion.activity.TransformActivity;
import com.dalteren.conversion.activity.TransformKeepActivity;
import com.dalteren.conversion.bean.CompressResulBean;
import com.dalteren.conversion.bean.MyDataBean;
import com.dalteren.conversion.bean.TransformResultBean;
import com.dalteren.conversion.networkconfig.ApiManager;
import com.dalteren.conversion.util.FileSizeUtil;
import com.dalteren.conversion.util.ListDataSave;
import com.dalteren.conversion.view.KeepDialog;
import com.dalteren.conversion.view.OpenVipDialog;
import com.dalteren.conversion.view.TipsDialog2;
import com.dalteren.conversion.view.ZipTipsDialog;
import com.zxy.tiny.Tiny;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Format conversion, crop, compression, saving and zipping, through the screens.
 */
public class PictureToolsTest extends ScreenTestBase {

    /**
     * TransformActivity shows a TipsDialog2 on start, which is confirmed before the pictures are
     * picked through transform_select.
     */
    private static Activity transformWith(File... pictures) {
        Activity transform = Robolectric.buildActivity(TransformActivity.class).setup().get();
        click(dialog(TipsDialog2.class).findViewById(R.id.bt_confirm));
        pick(transform, R.id.transform_select, pictures);
        return transform;
    }

    @SuppressWarnings("unchecked")
    static List<TransformResultBean> results(Intent intent) {
        // Unchecked cast: the screens put a serializable List of TransformResultBean under
        // "result_data".
        return (List<TransformResultBean>) intent.getSerializableExtra("result_data");
    }

    @Test
    public void convertsEachPictureToItsChosenFormat() throws Exception {
        Activity transform = transformWith(picture("a.png", 40, 30, Color.RED), picture("b.jpg", 20, 10, Color.BLUE));
        // Formats are chosen per picture. The first gets jpg, next_pic moves to the second, and
        // that one gets png.
        click(transform, R.id.transform_jpg);
        click(transform, R.id.transform_next_pic);
        click(transform, R.id.transform_png);
        click(transform, R.id.transform_confirm);

        Intent keep = started(transform);
        assertStarted(TransformKeepActivity.class, keep);
        assertEquals("格式转换", keep.getStringExtra("title"));
        List<TransformResultBean> results = results(keep);
        assertEquals(2, results.size());
        for (TransformResultBean result : results) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(result.getPath(), options);
            boolean jpg = result.getPath().endsWith(".jpg");
            assertEquals(jpg ? "image/jpeg" : "image/png", options.outMimeType);
            // The format changes but the width stays. The 40-wide a.png comes back as JPEG, and
            // the 20-wide b.jpg comes back as PNG.
            assertEquals(jpg ? 40 : 20, options.outWidth);
            // getTheWidth holds text, so it is compared with the decoded width as a string.
            assertEquals(result.getTheWidth(), String.valueOf(options.outWidth));
        }

        Activity keepScreen = Robolectric.buildActivity(TransformKeepActivity.class, keep).setup().get();
        for (int i = 0; i < 2; i++) {
            TextView name = keepScreen.findViewById(R.id.transform_keep_type);
            TextView height = keepScreen.findViewById(R.id.transform_keep_height);
            assertEquals(results.get(i).getImageName(), name.getText().toString());
            assertEquals(results.get(i).getTheHeight(), height.getText().toString());
            // The height label must be at least as wide as its text, so the value is not cut off.
            assertTrue(height.getWidth() >= height.getPaint().measureText(height.getText().toString()));
            click(keepScreen, R.id.transform_keep_next_pic);
        }
    }

    @Test
    public void manyPicturesConvertedAtOnceAllReachTheResults() throws Exception {
        // Nine 4×4 pictures converted 40 times in a row. Every round must report all nine results.
        File[] pictures = new File[9];
        for (int i = 0; i < pictures.length; i++) {
            pictures[i] = picture(i + ".png", 4, 4, Color.RED);
        }
        Activity transform = transformWith(pictures);
        click(transform, R.id.transform_jpg);
        for (int round = 0; round < 40; round++) {
            click(transform, R.id.transform_confirm);
            assertEquals(9, results(started(transform)).size());
        }
    }

    @Test
    public void conversionNeedsPicturesAndAFormat() throws Exception {
        Activity transform = Robolectric.buildActivity(TransformActivity.class).setup().get();
        click(dialog(TipsDialog2.class).findViewById(R.id.bt_confirm));
        // Confirming with nothing picked is refused, and so is confirming with a picture but no
        // format. No screen starts either time.
        click(transform, R.id.transform_confirm);
        assertEquals("请选择图片", ShadowToast.getTextOfLatestToast());
        pick(transform, R.id.transform_select, picture("a.png", 8, 8, Color.RED));
        click(transform, R.id.transform_confirm);
        assertEquals("请选择要转的图片格式", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(transform).getNextStartedActivity());

        // a second pick takes the place of the first
        pick(transform, R.id.transform_select, picture("b.png", 8, 8, Color.BLUE), picture("c.png", 8, 8, Color.BLUE));
        TextView name = transform.findViewById(R.id.transform_pic_name);
        // The name label shows the first picture of the new pick, not a.png.
        assertEquals("b.png", name.getText().toString());
        click(transform, R.id.transform_next_pic);
        assertEquals("c.png", name.getText().toString());
    }

    @Test
    public void picturesThatCannotBeConvertedEndTheConversionWithAMessage() throws Exception {
        // One file holds only text, and one real picture is moved out of the folder picture()
        // writes to, into the root of external storage.
        File unreadable = new File(Environment.getExternalStorageDirectory(), "broken.png");
        Files.write(unreadable.toPath(), "not a picture".getBytes());
        File good = picture("good.png", 8, 8, Color.RED);
        File elsewhere = new File(Environment.getExternalStorageDirectory(), "good.png");
        assertTrue(good.renameTo(elsewhere));
        Activity transform = transformWith(unreadable, elsewhere);
        click(transform, R.id.transform_next_pic);
        click(transform, R.id.transform_jpg);
        // the camera folder that conversion writes to is gone
        for (File file : good.getParentFile().listFiles()) {
            file.delete();
        }
        // The emptied folder must be deletable, so conversion finds it missing.
        assertTrue(good.getParentFile().delete());
        click(transform, R.id.transform_confirm);
        // The failure is reported only by toast, and no keep screen opens.
        waitFor(() -> "图片转换失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(transform).getNextStartedActivity());
    }

    @Test
    public void deniedPermissionsLeadToTheAppSettings() {
        Activity transform = Robolectric.buildActivity(TransformActivity.class).setup().get();
        click(transform, R.id.transform_select);
        // Activity.requestPermissions is recorded as a started activity with this action, which
        // shows the picker asked for permissions first.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(transform).getNextStartedActivityForResult().intent.getAction());
        String[] asked = shadowOf(transform).getLastRequestedPermission().requestedPermissions;
        int[] denied = new int[asked.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Request code 100 is the one the screen is expected to handle, and every requested
        // permission comes back denied.
        transform.onRequestPermissionsResult(100, asked, denied);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("权限申请失败", shadowOf(settings).getTitle().toString());
        click(settings.getButton(AlertDialog.BUTTON_POSITIVE));
        // The dialog's positive button opens this app's details page in Settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(transform).getNextStartedActivityForResult().intent.getAction());
    }

    /** The save screen as conversion opens it, for two pictures. */
    private static Activity convertedPair() throws Exception {
        // Both pictures are converted to png, so the keep screen gets two results.
        Activity transform = transformWith(picture("a.png", 40, 30, Color.RED), picture("b.png", 20, 10, Color.BLUE));
        click(transform, R.id.transform_png);
        click(transform, R.id.transform_confirm);
        return Robolectric.buildActivity(TransformKeepActivity.class, started(transform)).setup().get();
    }

    @Test
    public void savingNeedsLogInThenUsesOneFreeUse() throws Exception {
        Activity keep = convertedPair();
        // Before sign-in, saving opens log-in instead.
        click(keep, R.id.transform_keep_confirm);
        assertStarted(LoginActivity.class, shadowOf(keep).getNextStartedActivity());

        String token = signIn(keep);
        click(keep, R.id.transform_keep_confirm);
        // keep_home must close the keep screen and also TransformActivity, which is reached
        // through its static transformActivity field.
        click(dialog(KeepDialog.class).findViewById(R.id.keep_home));
        // scanned() must list both saved pictures.
        assertEquals(2, scanned().size());
        // Two pictures, yet only one free use is taken.
        waitFor(() -> freeUses(token) == StubServer.FREE_USES - 1);
        assertTrue(keep.isFinishing());
        assertTrue(TransformActivity.transformActivity.isFinishing());
    }

    @Test
    public void savingWithoutFreeUsesOffersMembership() throws Exception {
        Activity keep = convertedPair();
        String token = signIn(keep);
        // Uses up every free use directly on the server, so the app's check finds none left.
        for (int i = 0; i < StubServer.FREE_USES; i++) {
            ApiManager.getInstence().getDailyService().reduceTrial(token, new HashMap<>()).execute();
        }
        click(keep, R.id.transform_keep_confirm);
        click(dialog(OpenVipDialog.class).findViewById(R.id.open_vip_confirm));
        assertStarted(OpenVipActivity.class, shadowOf(keep).getNextStartedActivity());
        // Nothing is saved when the user is sent to membership instead.
        assertTrue(scanned().isEmpty());
    }

    @Test
    public void zipsTheBatchAndOffersToShareIt() throws Exception {
        Activity keep = convertedPair();
        String token = signIn(keep);
        click(keep, R.id.transform_keep_zip);
        ZipTipsDialog tips = dialog(ZipTipsDialog.class);
        // The zip's file name is taken from the dialog. The file sits in aZip under external
        // storage.
        String name = ((TextView) tips.findViewById(R.id.zip_tips_name)).getText().toString();
        File zip = new File(Environment.getExternalStorageDirectory(), "aZip/" + name);
        try (ZipFile zipFile = new ZipFile(zip)) {
            // One entry per converted picture.
            assertEquals(2, zipFile.size());
        }
        click(tips.findViewById(R.id.zip_tips_confirm));
        Intent share = shadowOf(keep).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The zip is shared through the app's FileProvider authority.
        assertEquals("com.dalteren.conversion.fileprovider", stream.getAuthority());
        // Zipping costs a free use, like saving.
        waitFor(() -> freeUses(token) == StubServer.FREE_USES - 1);
    }


    @Test
    public void cropsEveryPictureToTheChosenRatio() throws Exception {
        Activity transform = transformWith(picture("a.png", 40, 30, Color.RED), picture("b.png", 20, 10, Color.BLUE));
        click(transform, R.id.transform_png);
        click(transform, R.id.transform_to_crop);
        Intent cropIntent = started(transform);
        assertStarted(CropActivity.class, cropIntent);
        Activity crop = Robolectric.buildActivity(CropActivity.class, cropIntent).setup().get();
        GridView ratios = crop.findViewById(R.id.crop_pic_gv);
        // Nine ratio choices. The one at position 2 must give square crops.
        assertEquals(9, ratios.getAdapter().getCount());
        ratios.performItemClick(null, 2, 2);
        click(crop, R.id.crop_confirm);

        Intent keep = started(crop);
        assertStarted(TransformKeepActivity.class, keep);
        for (TransformResultBean result : results(keep)) {
            Bitmap cropped = BitmapFactory.decodeFile(result.getPath());
            assertEquals(cropped.getWidth(), cropped.getHeight());
            // The largest square that fits the 40×30 red picture is 30×30, and for the 20×10 blue
            // one it is 10×10. So a height of 30 means red and anything else means blue.
            assertEquals(cropped.getHeight() == 30 ? Color.RED : Color.BLUE, cropped.getPixel(0, 0));
        }
    }

    /** A picture of random pixels, which JPEG cannot make small at full quality. */
    private static File noisyPicture(String name, int width, int height) throws Exception {
        // picture() provides the file and its place. Its content is then overwritten with noise.
        File file = picture(name, width, height, Color.GRAY);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Fixed seed 7 makes the noise, and so the file sizes, the same on every run.
        Random random = new Random(7);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Opaque alpha with random RGB. nextInt(0x1000000) covers all 24 colour bits.
                bitmap.setPixel(x, y, 0xff000000 | random.nextInt(0x1000000));
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The encoding follows the extension, and quality 100 keeps the file large.
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    private static Activity compressWith(File picture) {
        // Tiny starts once the first-launch notice is accepted
        Tiny.getInstance().init(BaseApplication.getInstance());
        Activity compress = Robolectric.buildActivity(Compress2Activity.class).setup().get();
        click(dialog(TipsDialog2.class).findViewById(R.id.bt_confirm));
        pick(compress, R.id.compress2_select, picture);
        return compress;
    }

    @Test
    public void compressesToTheTypedSizeThenSavesWithAFreeUse() throws Exception {
        File original = noisyPicture("noise.jpg", 200, 150);
        Activity compress = compressWith(original);
        // The size label must show the source size as FileSizeUtil computes it with these
        // arguments, followed by "KB".
        assertEquals(FileSizeUtil.getFileOrFilesSize(original.getPath(), 2) + "KB",
                ((TextView) compress.findViewById(R.id.compress2_pic_size)).getText().toString());
        ((EditText) compress.findViewById(R.id.compress2_data)).setText("20");
        click(compress, R.id.compress2_confirm);

        Intent keepIntent = started(compress);
        assertStarted(KeepActivity.class, keepIntent);
        File compressed = new File(keepIntent.getStringExtra("thePath"));
        // The output is named with tiny- and is at most 20 × 1024 = 20480 bytes. It is still 200
        // wide, so the size comes down without resizing.
        assertTrue(compressed.getName().contains("tiny-"));
        assertTrue(compressed.length() <= 20 * 1024);
        assertEquals(200, BitmapFactory.decodeFile(compressed.getPath()).getWidth());

        Activity keep = Robolectric.buildActivity(KeepActivity.class, keepIntent).setup().get();
        String token = signIn(keep);
        click(keep, R.id.keep_confirm);
        click(dialog(KeepDialog.class).findViewById(R.id.keep_home));
        assertEquals(compressed.getPath(), scanned().get(0));
        waitFor(() -> freeUses(token) == StubServer.FREE_USES - 1);
        assertTrue(keep.isFinishing());
        // Both the keep screen and the compress screen must close after keep_home.
        assertTrue(compress.isFinishing());
    }

    @Test
    public void presetTargetAndLinkedResizeOfAPng() throws Exception {
        File original = noisyPicture("noise.png", 200, 150);
        Activity compress = compressWith(original);
        // The 50% preset fills in half the source size, rounded. For example, 123.45 KB × 0.5 =
        // 61.725, which becomes 62.
        click(compress, R.id.compress2_50);
        assertEquals(String.valueOf(Math.round(FileSizeUtil.getFileOrFilesSize(original.getPath(), 2) * 0.5)),
                ((EditText) compress.findViewById(R.id.compress2_data)).getText().toString());

        EditText width = compress.findViewById(R.id.compress2_new_width);
        EditText height = compress.findViewById(R.id.compress2_new_height);
        // After one tap on the link toggle, a width of 50 leaves height empty, and confirm is
        // refused with a toast.
        click(compress, R.id.compress2_link);
        width.requestFocus();
        width.setText("50");
        click(compress, R.id.compress2_confirm);
        assertEquals("请输入宽或高", ShadowToast.getTextOfLatestToast());
        assertEquals("", height.getText().toString());

        // A second tap changes the link back. Height is then focused, and width is focused again
        // before it is typed.
        click(compress, R.id.compress2_link);
        height.requestFocus();
        width.requestFocus();
        width.setText("100");
        // 100 × 150 / 200 = 75 keeps the 200×150 source's 4:3 shape. The value is waited for
        // because it is filled in from the width.
        waitFor(() -> "75".equals(height.getText().toString()));
        ((EditText) compress.findViewById(R.id.compress2_data)).setText("10");
        click(compress, R.id.compress2_confirm);
        // Tiny writes JPEG, so the picture comes back as a copy among the camera pictures
        File compressed = new File(started(compress).getStringExtra("thePath"));
        assertEquals(original.getParent(), compressed.getParent());
        // Named with tiny- and at most 10 × 1024 = 10240 bytes.
        assertTrue(compressed.getName().startsWith("tiny-") && compressed.length() <= 10 * 1024);
        Bitmap resized = BitmapFactory.decodeFile(compressed.getPath());
        assertEquals(100, resized.getWidth());
        // The resize is applied as typed: 100×75.
        assertEquals(75, resized.getHeight());
    }

    @Test
    public void compressionSaysWhatGoesWrong() throws Exception {
        Tiny.getInstance().init(BaseApplication.getInstance());
        Activity compress = Robolectric.buildActivity(Compress2Activity.class).setup().get();
        EditText width = compress.findViewById(R.id.compress2_new_width);
        compress.findViewById(R.id.compress2_new_height).requestFocus();
        width.requestFocus();
        compress.findViewById(R.id.compress2_new_height).requestFocus();
        width.requestFocus();
        width.setText("5");
        // After the focus changes and a width of 5, exactly one toast may have been shown.
        assertEquals(1, ShadowToast.shownToastCount());

        width.setText("");
        pick(compress, R.id.compress2_select, noisyPicture("noise.jpg", 200, 150));
        // the folder Tiny writes to can't be made
        File tinyFolder = compress.getExternalFilesDir("tiny");
        // Replaces the directory with a plain file of the same name, so writing there fails.
        assertTrue(tinyFolder.delete() && tinyFolder.createNewFile());
        ((EditText) compress.findViewById(R.id.compress2_data)).setText("20");
        click(compress, R.id.compress2_confirm);
        waitFor(() -> "压缩失败".equals(ShadowToast.getTextOfLatestToast()));
        // The failure is reported only by toast, and no keep screen opens.
        assertEquals(null, shadowOf(compress).getNextStartedActivity());
    }

    @Test
    public void savesACompressedBatchForOneFreeUse() throws Exception {
        ArrayList<CompressResulBean> batch = new ArrayList<>();
        // Each CompressResulBean pairs a path with a size string, which the screen shows with a
        // "Kb" suffix.
        batch.add(new CompressResulBean(picture("tiny-1.jpg", 10, 10, Color.RED).getPath(), "12"));
        batch.add(new CompressResulBean(picture("tiny-2.jpg", 10, 10, Color.BLUE).getPath(), "34"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CompressKeepActivity.class).putExtra("result_data", batch);
        Activity keep = Robolectric.buildActivity(CompressKeepActivity.class, intent).setup().get();
        TextView size = keep.findViewById(R.id.compress_keep_type);
        assertEquals("12Kb", size.getText().toString());
        click(keep, R.id.compress_keep_next_pic);
        // next_pic moves the label on to the second entry's size.
        assertEquals("34Kb", size.getText().toString());

        String token = signIn(keep);
        click(keep, R.id.compress_keep_confirm);
        // Only checks that the KeepDialog appears. It is left open.
        dialog(KeepDialog.class);
        assertEquals(2, scanned().size());
        // Two pictures, still a single free use.
        waitFor(() -> freeUses(token) == StubServer.FREE_USES - 1);
    }

    @Test
    public void previewRecordsThePictureAndSavesIt() throws Exception {
        // A 6×4 green PNG, base64-encoded and handed over through BaseApplication's temp string
        // rather than the intent.
        Bitmap bitmap = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        String base64 = Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
        BaseApplication.getInstance().setTempString(base64);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PicturePreviewActivity.class).putExtra("from", "0");
        Activity preview = Robolectric.buildActivity(PicturePreviewActivity.class, intent).setup().get();
        // Opening with "from" "0" records the picture once in the "myData" history, with the same
        // base64 text.
        List<MyDataBean> recorded = new ListDataSave(preview, "myData").getDataList("myPictureData");
        assertEquals(1, recorded.size());
        assertEquals(base64, recorded.get(0).getData());

        click(preview, R.id.picture_preview_keep);
        assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());
        // The saved file decodes back to the source width of 6.
        assertEquals(6, BitmapFactory.decodeFile(scanned().get(0)).getWidth());

        intent.putExtra("from", "1");
        Activity other = Robolectric.buildActivity(PicturePreviewActivity.class, intent).setup().get();
        // With "from" "1" the home view is gone.
        assertEquals(View.GONE, other.findViewById(R.id.picture_preview_home).getVisibility());
        // Still one record: this second opening did not add another.
        assertEquals(1, new ListDataSave(other, "myData").getDataList("myPictureData").size());
    }
}
