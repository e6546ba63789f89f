package com.dalteren.conversion.video;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dalteren.conversion.R;

/**
 * Plays a video in the screen's video view (video_preview_vv). joinOnStop pauses and keeps the
 * position, startRePlayer goes on from it, startPlayer starts from the beginning. The screen's
 * 全屏 view opens the video full screen for result 1002; until joinOnResult, isToggleFullScreen is
 * true. A finished video asks the screen's handler (message 1003, arg1 1) to play it again.
 */
public class PlayerControl {
    private final Activity activity;
    private final VideoView videoView;
    private String url;
    private int position;
    private boolean fullScreen;

    public PlayerControl(Activity activity, final Handler handler) {
        this.activity = activity;
        videoView = activity.findViewById(R.id.video_preview_vv);
        if (videoView == null) {
            return;
        }
        videoView.setMediaController(new MediaController(activity));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                position = 0;
                handler.obtainMessage(1003, 1, 0).sendToTarget();
            }
        });
        View full = activity.findViewById(R.id.video_preview_full);
        if (full != null) {
            full.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleFullScreen();
                }
            });
        }
    }

    public boolean isVideoView() {
        return videoView != null;
    }

    public void startPlayer(String url) {
        position = 0;
        play(url);
    }

    public void startRePlayer(String url) {
        play(url);
    }

    private void play(String url) {
        this.url = url;
        videoView.setVideoPath(url);
        videoView.seekTo(position);
        videoView.start();
    }

    public void joinOnStop() {
        if (videoView != null) {
            position = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    public void destroy() {
        if (videoView != null) {
            videoView.stopPlayback();
        }
        position = 0;
    }

    public boolean isToggleFullScreen() {
        return fullScreen;
    }

    /** The full-screen player has closed. */
    public void joinOnResult() {
        fullScreen = false;
    }

    private void toggleFullScreen() {
        if (url == null) {
            return;
        }
        joinOnStop();
        fullScreen = true;
        Intent intent = new Intent(activity, FullScreenActivity.class);
        intent.putExtra("video_path", url);
        intent.putExtra("position", position);
        activity.startActivityForResult(intent, 1002);
    }
}
