/*
 * Video trimming screen. Select asks for storage permission through AndPermission; its success
 * callback opens a Matisse video picker, and onActivityResult reads the chosen path and duration
 * and sets both seek bars to the span 0..duration in milliseconds. A shared listener keeps start
 * at or below end and refreshes the time labels. Confirm checks the choice, then runs trim on a
 * worker thread and returns to the UI thread to open VideoPreviewActivity with the new file or to
 * show a failure toast.
 */
package com.dalteren.conversion.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.dalteren.conversion.R;
import com.dalteren.conversion.basics.BaseActivity;
import com.dalteren.conversion.util.MyGlideEngine;
import com.dalteren.conversion.util.PicTransformUtil;
import com.dalteren.conversion.util.ProgressUtils;
import com.dalteren.conversion.util.UtilsStyle;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 视频裁剪: pick a video, choose where the cut starts and ends (the start never passes the end),
 * and the span is copied into a new MP4 without re-encoding, which VideoPreviewActivity then shows.
 */
public class TrimVideoActivity extends BaseActivity {

    /**
     * Holds the instance most recently set up in initView, so the preview screen can close it.
     */
    public static Activity trimVideoActivity;

    @BindView(R.id.trim_select)
    TextView trimSelect;
    @BindView(R.id.trim_start)
    SeekBar trimStart;
    @BindView(R.id.trim_end)
    SeekBar trimEnd;
    @BindView(R.id.trim_start_time)
    TextView trimStartTime;
    @BindView(R.id.trim_end_time)
    TextView trimEndTime;
    /**
     * An empty path means no video has been chosen yet; confirm checks for this.
     */
    private String videoPath = "";

    @Override
    protected int getResourceId() {
        return R.layout.activity_trim_video;
    }

    @Override
    protected void initView() {
        super.initView();
        UtilsStyle.statusBarLightMode(this);
        // Overwritten each time the screen is set up, so it refers to the latest instance.
        trimVideoActivity = this;
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bars are in milliseconds; a start past the end pushes the end along, an end
                // before the start pulls the start back.
                if (seekBar == trimStart && progress > trimEnd.getProgress()) {
                    // setProgress calls this listener again for the other bar, where the condition
                    // no longer holds, so the correction stops after one step.
                    trimEnd.setProgress(progress);
                } else if (seekBar == trimEnd && progress < trimStart.getProgress()) {
                    trimStart.setProgress(progress);
                }
                trimStartTime.setText("开始 " + formatTime(trimStart.getProgress()));
                trimEndTime.setText("结束 " + formatTime(trimEnd.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        trimStart.setOnSeekBarChangeListener(listener);
        trimEnd.setOnSeekBarChangeListener(listener);
    }

    @OnClick({R.id.trim_back, R.id.trim_select, R.id.trim_confirm})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.trim_back:
                finish();
                break;
            case R.id.trim_select:
                initPermission();
                break;
            case R.id.trim_confirm:
                if (videoPath.equals("")) {
                    Toast.makeText(this, "请选择视频", Toast.LENGTH_SHORT).show();
                } else if (trimEnd.getProgress() <= trimStart.getProgress()) {
                    Toast.makeText(this, "结束时间需晚于开始时间", Toast.LENGTH_SHORT).show();
                } else {
                    ProgressUtils.createLoadingDialog(this);
                    // Seek bars count milliseconds and MediaExtractor counts microseconds; 1000L
                    // keeps the product a long.
                    final long startUs = trimStart.getProgress() * 1000L;
                    final long endUs = trimEnd.getProgress() * 1000L;
                    new Thread() {
                        @Override
                        public void run() {
                            // A random UUID in the name keeps each trim from overwriting an
                            // earlier file.
                            final File out = new File(PicTransformUtil.cameraFolder(), "trim-" + UUID.randomUUID().toString() + ".mp4");
                            boolean success;
                            try {
                                trim(videoPath, out.getPath(), startUs, endUs);
                                success = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                                success = false;
                            }
                            // A final copy is needed because the Runnable can capture only
                            // effectively final locals, and success is assigned on two paths.
                            final boolean ok = success;
                            // The dialog, the toast and the new activity must be handled on the
                            // main thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ProgressUtils.cancelLoadingDialog();
                                    if (ok) {
                                        Intent intent = new Intent(TrimVideoActivity.this, VideoPreviewActivity.class);
                                        intent.putExtra("video_path", out.getPath());
                                        startActivity(intent);
                                    } else {
                                        Toast.makeText(TrimVideoActivity.this, "裁剪失败", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }.start();
                }
                break;
        }
    }

    /**
     * Copies the samples of every track from the sync frame at or before startUs up to endUs into
     * an MP4 at dst, with times counted from the first sample copied.
     */
    static void trim(String src, String dst, long startUs, long endUs) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(src);
        MediaMuxer muxer = new MediaMuxer(dst, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // Maps each extractor track index to its muxer track, used when writing each sample.
        int[] muxerTracks = new int[extractor.getTrackCount()];
        int bufferSize = 1024 * 1024;
        for (int i = 0; i < muxerTracks.length; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            extractor.selectTrack(i);
            muxerTracks[i] = muxer.addTrack(format);
            // The buffer is at least 1 MiB, raised to the largest sample size any track declares.
            if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
            }
        }
        // Starts at the sync frame at or before startUs, so the output opens on a frame that
        // decodes; the clip may begin a little before the chosen start.
        extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        // start must come after every addTrack and before any writeSampleData.
        muxer.start();
        ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long firstUs = -1;
        // readSampleData returns a negative size at the end of the stream; the size read is stored
        // straight into info.
        while ((info.size = extractor.readSampleData(buffer, 0)) >= 0) {
            long sampleUs = extractor.getSampleTime();
            // All tracks are selected, so samples come interleaved; the first sample past endUs on
            // any track ends the copy.
            if (sampleUs > endUs) {
                break;
            }
            if (firstUs < 0) {
                firstUs = sampleUs;
            }
            info.offset = 0;
            // Times are shifted so the output starts at 0. Example: with a sync frame at 4,800,000
            // µs, that sample becomes 0 and one at 6,000,000 becomes 1,200,000.
            info.presentationTimeUs = sampleUs - firstUs;
            // The sample flags are passed on so keyframes stay marked in the output.
            info.flags = extractor.getSampleFlags();
            muxer.writeSampleData(muxerTracks[extractor.getSampleTrackIndex()], buffer, info);
            extractor.advance();
        }
        // stop completes the MP4 file and must come before release.
        muxer.stop();
        muxer.release();
        extractor.release();
    }

    private static String formatTime(int ms) {
        // Minutes, seconds and tenths. Example: 83,456 ms gives 1 minute, 83 % 60 = 23 seconds and
        // 834 % 10 = 4 tenths, shown as "01:23.4".
        return String.format(Locale.CHINA, "%02d:%02d.%d", ms / 60000, ms / 1000 % 60, ms / 100 % 10);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 is the request code passed to the Matisse picker in the permission listener.
        if (resultCode == RESULT_OK && requestCode == 1000) {
            videoPath = Matisse.obtainPathResult(data).get(0);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath);
            // The duration metadata is a string of milliseconds, matching the seek bar units.
            int duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            try {
                // release declares IOException, so it must be caught here.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            trimSelect.setText(new File(videoPath).getName());
            // The maximums are set before the progress so the new end is not clamped to an old,
            // smaller maximum.
            trimStart.setMax(duration);
            trimEnd.setMax(duration);
            trimStart.setProgress(0);
            // Setting the end fires the listener, which refreshes both time labels.
            trimEnd.setProgress(duration);
        }
    }

    //权限监听
    private PermissionListener listener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, List<String> grantedPermissions) {
            // 100 is the request code used in initPermission; the picker allows one video and
            // shows videos only.
            if (requestCode == 100) {
                Matisse.from(TrimVideoActivity.this)
                        .choose(MimeType.ofVideo(), false)
                        .countable(false)
                        .maxSelectable(1)
                        .showSingleMediaType(true)
                        .theme(R.style.Matisse_Dracula)
                        .imageEngine(new MyGlideEngine())
                        .forResult(1000);
            }
        }

        @Override
        public void onFailed(int requestCode, List<String> deniedPermissions) {
            // Only a permanent denial leads to the dialog that sends the user to the system
            // settings; any other denial does nothing.
            if (AndPermission.hasAlwaysDeniedPermission(TrimVideoActivity.this, deniedPermissions)) {
                AndPermission.defaultSettingDialog(TrimVideoActivity.this, 103)
                        .setTitle("权限申请失败")
                        .setMessage("我们需要的一些权限被您拒绝或者系统发生错误申请失败，请您到设置页面手动授权，否则功能无法正常使用！")
                        .setPositiveButton("好，去设置")
                        .show();
            }
        }
    };

    private void initPermission() {
        AndPermission.with(this)
                .requestCode(100)
                .permission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .send();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the system result to AndPermission, which calls listener.onSucceed or onFailed.
        AndPermission.onRequestPermissionsResult(requestCode, permissions, grantResults, listener);
    }
}
