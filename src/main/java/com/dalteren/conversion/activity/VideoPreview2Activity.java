/*
 * Plays a local video whose path arrives in the "video_path" extra and, on download, has the media
 * scanner index that same file, then shows a small tip that closes itself after one second.
 * Playback is released when the screen pauses, and back presses go first to the player so it can
 * handle them itself.
 */
package com.dalteren.conversion.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.gyf.barlibrary.ImmersionBar;
import com.dalteren.conversion.R;
import com.dalteren.conversion.util.UnitUtil;
import com.dalteren.conversion.view.TipsDialog;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 视频预览
 */
public class VideoPreview2Activity extends AppCompatActivity {
    @BindView(R.id.video_Preview2_jc)
    JCVideoPlayerStandard videoPreview2Jc;
    /**
     * One file path serves both as the player source and as the file announced to the media
     * scanner.
     */
    private String PLAY_URL;
    private ImmersionBar mImmersionBar;
    private ArrayList<String> thsImages;
    /** The download tip, closed with the screen if it is left before the tip closes itself. */
    private TipsDialog successTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview2);
        mImmersionBar = ImmersionBar.with(this);
        mImmersionBar.init();
        ButterKnife.bind(this);
        Intent intent = getIntent();
        if (intent != null) {
            PLAY_URL = intent.getStringExtra("video_path");
            Log.e("tag1111___", PLAY_URL);
            playVideo();
        }
    }

    @OnClick({R.id.video_Preview2_back, R.id.video_Preview2_download})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.video_Preview2_back:
                finish();
                break;
            case R.id.video_Preview2_download:
                // No copy is made; the existing file is only announced to the media scanner so it
                // shows in the gallery.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri2 = Uri.fromFile(new File(PLAY_URL));
                intent.setData(uri2);
                sendBroadcast(intent);
                successDialog();
                break;
            default:
                break;
        }
    }

    public void playVideo() {
        // Normal, non-fullscreen layout with an empty title.
        videoPreview2Jc.setUp(PLAY_URL, JCVideoPlayer.SCREEN_LAYOUT_NORMAL, "");
    }

    //保存成功弹窗
    private void successDialog() {
        final TipsDialog myDialog = new TipsDialog(VideoPreview2Activity.this);
        successTip = myDialog;
        myDialog.show();
        Window window = myDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.show();
        WindowManager.LayoutParams lp = window.getAttributes();
        //设置窗口位置
        lp.gravity = Gravity.CENTER;
        // The tip is a fixed 118 dp square, converted to pixels for this screen's density.
        lp.width = UnitUtil.dip2px(this, 118);
        lp.height = UnitUtil.dip2px(this, 118);
        myDialog.getWindow().setAttributes(lp);
        //1秒后自动消失
        final Timer timer = new Timer();
        // One-shot task; cancelling the timer after dismissing ends its background thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                myDialog.dismiss();
                timer.cancel();
            }
        }, 1000);
    }

    @Override
    public void onBackPressed() {
        // backPress returns true when the player used the press itself, such as leaving full
        // screen, so the screen stays open.
        if (JCVideoPlayer.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing every player on pause stops playback once the screen is no longer in front.
        JCVideoPlayer.releaseAllVideos();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the tip if the screen goes away within the second before it closes itself.
        if (successTip != null) {
            successTip.dismiss();
        }
        if (mImmersionBar != null) {
            mImmersionBar.destroy();
        }
    }
}
