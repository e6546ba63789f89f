/*
 * Drives the video screens through Robolectric with a fake eight-byte video written to the camera
 * folder. The trim screen copies a picked span into a new trim- file and opens the first preview,
 * while the three preview screens play, keep, zip and hand off to full screen. Inherited helpers
 * click views, pick files, sign in against the stub server, and read back started intents,
 * dialogs, scanned paths and the server's free-use count. Server counts, self-closing tips and
 * some player states change after the triggering step returns, so those checks poll through
 * waitFor instead of asserting at once.
 */
package com.dalteren.conversion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import backend.StubServer;

import com.dalteren.conversion.activity.TrimVideoActivity;
import com.dalteren.conversion.activity.VideoPreview2Activity;
import com.dalteren.conversion.activity.VideoPreview3Activity;
import com.dalteren.conversion.activity.VideoPreviewActivity;
import com.dalteren.conversion.video.FullScreenActivity;
import com.dalteren.conversion.view.KeepDialog;
import com.dalteren.conversion.view.TipsDialog;
import com.dalteren.conversion.view.ZipTipsDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/**
 * Video trimming, the three preview screens, saving and zipping, through the screens.
 */
public class VideoTest extends ScreenTestBase {

    /**
     * The same bytes are written as the video file and fed as the extractor's track samples, so
     * trimmed and zipped copies can be checked byte for byte against this array.
     */
    private static final byte[] SAMPLES = {0, 0, 0, 1, 0x65, 7, 8, 9};

    /** A video file in the camera folder (its bytes are not decoded here). */
    private static File video(String name) throws Exception {
        // Each call rewrites the file, so tests that share the name clip.mp4 each start from these
        // eight bytes; mkdirs covers a missing folder.
        File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        folder.mkdirs();
        File file = new File(folder, name);
        Files.write(file.toPath(), SAMPLES);
        return file;
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> screen, File video) {
        // The path travels in the video_path extra, as the screens read it, and setup runs create,
        // start, resume and visible so views are ready to click.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("video_path", video.getPath());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Robolectric's extractor has no sample times (all read 0), so the span keeps the whole track. */
    @Test
    public void trimCopiesThePickedVideoIntoANewFile() throws Exception {
        File video = video("clip.mp4");
        // The 4000 ms duration is what the end bar starts at, as the assert below reads back.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16), SAMPLES);
        // Started without an extra; the video arrives through the picker helper.
        Activity trim = Robolectric.buildActivity(TrimVideoActivity.class).setup().get();
        pick(trim, R.id.trim_select, video);
        SeekBar start = trim.findViewById(R.id.trim_start);
        SeekBar end = trim.findViewById(R.id.trim_end);
        assertEquals(4000, end.getProgress());
        end.setProgress(3000);
        // Moving start to 3500, past end at 3000, drags end up to 3500 so start does not pass it;
        // start then goes back to 1000, leaving a span of 1000 to 3500.
        start.setProgress(3500);
        assertEquals(3500, end.getProgress());
        start.setProgress(1000);
        // 3500 ms shows as minutes, seconds and tenths: 00:03.5.
        assertEquals("结束 00:03.5", ((TextView) trim.findViewById(R.id.trim_end_time)).getText().toString());
        click(trim, R.id.trim_confirm);

        Intent preview = started(trim);
        assertStarted(VideoPreviewActivity.class, preview);
        File trimmed = new File(preview.getStringExtra("video_path"));
        // The new path only comes back through the intent, so the prefix shows that a new file was
        // written rather than the source passed on.
        assertTrue(trimmed.getName().startsWith("trim-"));
        assertArrayEquals(SAMPLES, Files.readAllBytes(trimmed.toPath()));
    }

    @Test
    public void previewSavesAndZipsWithFreeUses() throws Exception {
        File video = video("clip.mp4");
        // Opened only so the end of the test can see that keeping from the preview also finishes
        // the trim screen behind it.
        Activity trim = Robolectric.buildActivity(TrimVideoActivity.class).setup().get();
        Activity preview = open(VideoPreviewActivity.class, video).get();
        assertEquals("mp4", ((TextView) preview.findViewById(R.id.video_preview_type)).getText().toString());
        ShadowVideoView player = shadowOf((VideoView) preview.findViewById(R.id.video_preview_vv));
        assertEquals(video.getPath(), player.getVideoPath());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        // The token names the account whose free uses the stub server counts down below.
        String token = signIn(preview);
        click(preview, R.id.video_preview_zip);
        // The dialog's name is how the test finds the archive under aZip.
        String name = ((TextView) dialog(ZipTipsDialog.class).findViewById(R.id.zip_tips_name)).getText().toString();
        try (ZipFile zip = new ZipFile(new File(Environment.getExternalStorageDirectory(), "aZip/" + name))) {
            assertArrayEquals(SAMPLES, zip.getInputStream(zip.getEntry("clip.mp4")).readAllBytes());
        }
        // Each action costs one free use: FREE_USES - 1 after the zip, FREE_USES - 2 after
        // keeping.
        waitFor(() -> freeUses(token) == StubServer.FREE_USES - 1);

        click(preview, R.id.video_preview_keep);
        click(dialog(KeepDialog.class).findViewById(R.id.keep_home));
        // Keeping hands the original path, not a copy, to the media scanner.
        assertEquals(video.getPath(), scanned().get(0));
        waitFor(() -> freeUses(token) == StubServer.FREE_USES - 2);
        assertTrue(preview.isFinishing());
        assertTrue(trim.isFinishing());
    }

    @Test
    public void downloadScansAndTipClosesItself() throws Exception {
        File video = video("clip.mp4");
        ActivityController<VideoPreview2Activity> controller = open(VideoPreview2Activity.class, video);
        Activity preview = controller.get();
        click(preview, R.id.video_Preview2_download);
        assertEquals(video.getPath(), scanned().get(0));
        TipsDialog tips = dialog(TipsDialog.class);
        // The first tip is left alone and must hide by itself, so the test waits for that.
        waitFor(() -> !tips.isShowing());
        // leaving within the second closes the tip with the screen
        click(preview, R.id.video_Preview2_download);
        TipsDialog again = dialog(TipsDialog.class);
        controller.pause().stop().destroy();
        assertFalse(again.isShowing());
    }

    @Test
    public void playsKeepsAndPausesWhenLeft() throws Exception {
        File video = video("clip.mp4");
        ActivityController<VideoPreview3Activity> controller = open(VideoPreview3Activity.class, video);
        Activity preview = controller.get();
        ShadowVideoView player = shadowOf((VideoView) preview.findViewById(R.id.video_preview_vv));
        assertEquals(video.getPath(), player.getVideoPath());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        click(preview, R.id.video_preview_keep);
        assertEquals(video.getPath(), scanned().get(0));
        dialog(TipsDialog.class);

        // Stopping pauses the player; playback comes back after resume, which may lag, hence the
        // polling.
        controller.pause().stop();
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        controller.start().resume();
        waitFor(() -> player.getCurrentVideoState() == ShadowVideoView.START);
        // The system sends this broadcast when its dialogs close, for example on the home key; the
        // screen pauses playback on it.
        preview.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        waitFor(() -> player.getCurrentVideoState() == ShadowVideoView.PAUSE);
        click(preview, R.id.video_preview_keep);
        TipsDialog tips = dialog(TipsDialog.class);
        controller.pause().stop().destroy();
        assertFalse(tips.isShowing());
    }

    @Test
    public void fullScreenPlaysTheVideoAndItsEndStopsThePreview() throws Exception {
        File video = video("clip.mp4");
        ActivityController<VideoPreview3Activity> controller = open(VideoPreview3Activity.class, video);
        Activity preview = controller.get();
        ShadowVideoView player = shadowOf((VideoView) preview.findViewById(R.id.video_preview_vv));
        click(preview, R.id.video_preview_full);
        // Full screen is started for a result, so it is found among the started-for-result
        // intents.
        Intent fullIntent = shadowOf(preview).getNextStartedActivityForResult().intent;
        assertStarted(FullScreenActivity.class, fullIntent);
        assertEquals(video.getPath(), fullIntent.getStringExtra("video_path"));

        // The preview is stopped as it would be while full screen covers it.
        controller.pause().stop();
        Activity full = Robolectric.buildActivity(FullScreenActivity.class, fullIntent).setup().get();
        assertEquals(video.getPath(), shadowOf((VideoView) ((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0)).getVideoPath());
        full.onBackPressed();
        Intent result = shadowOf(full).getResultIntent();
        // With defaults of true, these asserts fail if an extra is missing, so a back press must
        // send both flags, set to false.
        assertFalse(result.getBooleanExtra("isPlayFinish", true));
        assertFalse(result.getBooleanExtra("isClickHome", true));

        // Flipping isPlayFinish fakes a finished playback; delivered as RESULT_OK, it makes the
        // preview stop its player.
        result.putExtra("isPlayFinish", true);
        shadowOf(preview).receiveResult(fullIntent, Activity.RESULT_OK, result);
        assertEquals(ShadowVideoView.STOP, player.getCurrentVideoState());
    }
}
