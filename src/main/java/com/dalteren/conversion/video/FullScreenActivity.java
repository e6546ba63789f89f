/*
 * Plays the file at the intent's "video_path" full screen in sensor landscape, starting at the
 * millisecond offset in "position" (0 if absent). PlayerControl starts it for request 1002 with
 * both extras. Completion, the back key and the home key each end it through finishWith, which
 * returns RESULT_OK with two flags: whether the video played to the end and whether the home key
 * was used.
 */
package com.dalteren.conversion.video;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * PlayerControl's full-screen player. Its result tells whether the video played to the end
 * ("isPlayFinish") and whether the user left with the home key ("isClickHome").
 */
public class FullScreenActivity extends Activity {
    /**
     * Set only in onUserLeaveHint, just before finishWith reads it. Completion and the back key
     * leave it false.
     */
    private boolean clickHome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finishWith(true);
            }
        });
        videoView.setVideoPath(getIntent().getStringExtra("video_path"));
        // Seeks before start, so playback resumes where the small player paused rather than at 0.
        videoView.seekTo(getIntent().getIntExtra("position", 0));
        videoView.start();
    }

    @Override
    public void onBackPressed() {
        finishWith(false);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Must be set before finishWith, which copies it into the result intent.
        clickHome = true;
        finishWith(false);
    }

    /**
     * playFinished is true only from the completion listener. Every exit path returns RESULT_OK,
     * so a caller has to read the extras to tell the cases apart.
     */
    private void finishWith(boolean playFinished) {
        Intent data = new Intent();
        data.putExtra("isPlayFinish", playFinished);
        data.putExtra("isClickHome", clickHome);
        setResult(RESULT_OK, data);
        finish();
    }
}
