/*
 * Plays one video file, whose path arrives as the "video_path" extra, through a PlayerControl, and
 * lets the user have it indexed by the media scanner. Playback starts by posting message 1003 to
 * vHandler, first from initValues and again from onResume. The handler either starts the player
 * or, when the path is empty, destroys it. The path is kept in the static PLAY_URL, which the
 * handler, the keep button and the lifecycle methods all read. A receiver for
 * ACTION_CLOSE_SYSTEM_DIALOGS, bound only between onResume and onStop, and the result of request
 * 1002 tell the player to pause through joinOnStop or to shut down through destroy.
 */
package com.dalteren.conversion.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import butterknife.OnClick;

import com.dalteren.conversion.R;
import com.dalteren.conversion.basics.BaseActivity;
import com.dalteren.conversion.util.UnitUtil;
import com.dalteren.conversion.video.PlayerControl;
import com.dalteren.conversion.view.TipsDialog;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPreview3Activity extends BaseActivity {

    /**
     * Static, so it is shared by every instance and outlives this screen; initView overwrites it,
     * and a null or empty value makes the handler and onResume destroy the player instead of
     * playing.
     */
    public static String PLAY_URL = "";
    private ProgressDialog myDialog;
    /** The keep tip, closed with the screen if it is left before the tip closes itself. */
    private TipsDialog successTip;
    private PlayerControl playerControl;

    /**
     * Calls joinOnStop whenever the system broadcasts ACTION_CLOSE_SYSTEM_DIALOGS (for example on
     * Home); it only receives while registered by receiverHomeKeyBind(true) in onResume.
     */
    private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                playerControl.joinOnStop();
            }
        }
    };


    /**
     * The only message handled is 1003, which (re)starts playback of PLAY_URL; any other what
     * value is ignored after the default dispatch.
     */
    private Handler vHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case 1003:
                    // Skips playback once finish() has been called, so a queued 1003 cannot
                    // restart the player on a closing screen.
                    if (!isFinishing()) {
                        if (TextUtils.isEmpty(PLAY_URL)) {
                            playerControl.destroy();
                        } else if (msg.arg1 == 0) {
                            playerControl.startRePlayer(PLAY_URL);
                        } else {
                            playerControl.startPlayer(PLAY_URL);
                        }
                    }
                    break;
            }
        }
    };

    @Override
    protected int getResourceId() {
        return R.layout.activity_video_preview3;
    }

    @Override
    protected void initView() {
        super.initView();
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra gives null when the extra is absent; TextUtils.isEmpty treats null as
            // empty, so the handler and onResume then destroy the player.
            PLAY_URL = intent.getStringExtra("video_path");
            Log.e("tag1111___", PLAY_URL);
        }

        initValues();
    }


    @OnClick({R.id.video_preview_back, R.id.video_preview_keep})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.video_preview_back:
                finish();
                break;
            case R.id.video_preview_keep:
                // Asks the media scanner to index the file at PLAY_URL so other apps can list it,
                // then shows the short success tip.
                Intent intent2 = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(new File(PLAY_URL));
                intent2.setData(uri);
                sendBroadcast(intent2);
                successDialog();
                break;
        }
    }

    protected void showDialog() {
        myDialog = new ProgressDialog(this);
        myDialog.show();
        Window window = myDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.show();
        //设置大小
        WindowManager m = this.getWindowManager();
        Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
        WindowManager.LayoutParams p = myDialog.getWindow().getAttributes();  //获取对话框当前的参数值
        // Dialog width is 80% of the display width, truncated, e.g. 1080 px gives 864 px; the
        // attributes are set after show() so the window already exists.
        p.width = (int) (d.getWidth() * 0.8);    //宽度为屏幕宽度的0.8
        myDialog.getWindow().setAttributes(p);     //设置生效
    }

    //保存成功
    private void successDialog() {
        final TipsDialog myDialog = new TipsDialog(this);
        // The local name shadows myDialog; the reference is also stored in successTip so onDestroy
        // can dismiss it if the screen closes before the timer fires.
        successTip = myDialog;
        myDialog.show();
        final Window window = myDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.show();
        //设置大小
        android.view.WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        // Fixed 118 dp square converted to pixels by UnitUtil.dip2px, centered on screen.
        lp.width = UnitUtil.dip2px(this, 118);
        lp.height = UnitUtil.dip2px(this, 118);
        myDialog.getWindow().setAttributes(lp);

        // The task runs once on the Timer's own thread after 1000 ms; cancelling the timer inside
        // it ends that thread.
        final Timer t = new Timer();
        //设置它所执行的任务
        t.schedule(new TimerTask() {
            public void run() {
                myDialog.dismiss();
                t.cancel();
            }

        }, 1000);//1秒后开始调度

    }

    @Override
    protected void onResume() {
        super.onResume();
        //----设置Home键的广播监听 ----------
        receiverHomeKeyBind(true);
        // Only acts when the player reports a video view; an empty path tears the player down,
        // otherwise playback is re-queued through message 1003.
        if (playerControl.isVideoView()) {
            if (TextUtils.isEmpty(PLAY_URL)) {
                playerControl.destroy();
            } else {
                vHandler.sendEmptyMessage(1003);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        //----设置Home键的广播监听 ----------
        receiverHomeKeyBind(false);
        // Pauses through joinOnStop on stop unless the player is in full-screen mode.
        if (!playerControl.isToggleFullScreen())
            playerControl.joinOnStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (successTip != null) {
            successTip.dismiss();
        }
        // playerControl is non-null here only because initValues ran earlier; every lifecycle
        // method below dereferences it without a check.
        playerControl.destroy();
    }

    public void initValues() {

        // Creates the player with vHandler so both share the main-thread handler, then queues the
        // first 1003 to start playback.
        playerControl = new PlayerControl(this, vHandler);
        vHandler.sendEmptyMessage(1003);
    }

    /**
     * Function:设置Home键的广播监听
     */
    private void receiverHomeKeyBind(boolean isBind) {
        // Any exception from register or unregister is dropped, e.g. unregistering a receiver that
        // was never registered.
        try {
            if (isBind) {
                registerReceiver(mHomeKeyEventReceiver, new IntentFilter(
                        Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            } else {
                unregisterReceiver(mHomeKeyEventReceiver);
            }
        } catch (Exception e) {
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1002:
                // Both extras default to true when absent, so a result without isPlayFinish
                // destroys the player; isPlayFinish false with isClickHome true pauses via
                // joinOnStop, and both false leave the player after joinOnResult alone.
                playerControl.joinOnResult();
                if (data != null) {
                    boolean isPlayComple = data.getBooleanExtra("isPlayFinish",
                            true);
                    boolean isClickHome = data.getBooleanExtra("isClickHome", true);
                    if (isPlayComple) {
                        playerControl.destroy();
                    } else {
                        if (isClickHome) {

                            playerControl.joinOnStop();
                        }
                    }
                }

                break;
            default:
                break;
        }
    }
}
