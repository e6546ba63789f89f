/*
 * Previews a video given by the "video_path" extra in a VideoView with a MediaController and shows
 * its file extension. Two buttons need a stored "token"; without one they open LoginActivity. With
 * a token, each asks the server for user info and then either saves the video or zips it. Saving
 * runs a media scan, and zipping writes a single-file archive under outPath and offers to share
 * it. A type-2 account does this without using a trial; other accounts need a positive free_num,
 * spend one trial through reduceTrial once the work succeeds, and see the VIP dialog when they
 * have none left. Zip progress comes back from ZipManager's callbacks as messages 0, 1 and 2 to
 * mHandler, which drives the progress dialog and the share dialog.
 */
package com.dalteren.conversion.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.leo618.zip.IZipCallback;
import com.leo618.zip.ZipManager;
import com.dalteren.conversion.R;
import com.dalteren.conversion.basics.BaseActivity;
import com.dalteren.conversion.bean.StandardBean;
import com.dalteren.conversion.bean.UserInfo;
import com.dalteren.conversion.networkconfig.ApiManager;
import com.dalteren.conversion.util.UtilsStyle;
import com.dalteren.conversion.view.CustomerToast;
import com.dalteren.conversion.view.KeepDialog;
import com.dalteren.conversion.view.OpenVipDialog;
import com.dalteren.conversion.view.ProgressDialog;
import com.dalteren.conversion.view.ZipTipsDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VideoPreviewActivity extends BaseActivity {


    @BindView(R.id.video_preview_vv)
    VideoView videoPreviewVv;
    @BindView(R.id.video_preview_type)
    TextView videoPreviewType;
    private String videoPath;
    private SharedPreferences sp;
    private ProgressDialog progressDialog;
    /**
     * Archives are written to the "aZip" folder under external storage; goZip appends the file
     * name.
     */
    private String outPath = Environment.getExternalStorageDirectory().getPath() + "/aZip/";
    private String keepZipPath;

    /**
     * Runs the zip callbacks' messages on the main thread in the order they were sent: 0 opens the
     * progress dialog, 1 updates it with "theProgress", 2 closes it and offers the archive for
     * sharing.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    progressStart("文件正在压缩中");
                    break;
                case 1:
                    int theProgres = msg.getData().getInt("theProgress");
                    // Relies on message 0 having created progressDialog first, which holds because
                    // onStart is sent before any onProgress.
                    progressDialog.setProgres(theProgres);
                    break;
                case 2:
                    progressDialog.dismiss();
                    Toast.makeText(VideoPreviewActivity.this, "压缩成功", Toast.LENGTH_SHORT).show();
                    // Takes the text after the last slash as the name shown in the dialog, e.g.
                    // ".../aZip/123.zip" gives "123.zip".
                    String name = keepZipPath.substring(keepZipPath.lastIndexOf("/") + 1);
                    zipTipsDialog(name);
                    break;
            }


        }
    };


    @Override
    protected int getResourceId() {
        return R.layout.activity_video_preview;
    }

    @Override
    protected void initView() {
        super.initView();
        UtilsStyle.statusBarLightMode(this);
        sp = getSharedPreferences("userData", MODE_PRIVATE);
        Intent intent = getIntent();
        if (intent != null) {
            // The same path is used for playback, the extension label, saving and zipping.
            videoPath = intent.getStringExtra("video_path");

            videoPreviewVv.setMediaController(new MediaController(this));
            videoPreviewVv.setVideoPath(videoPath);
            videoPreviewVv.start();

            int index = videoPath.lastIndexOf(".");
            char[] ch = videoPath.toCharArray();
            // Copies the characters after the last dot: for "/a/clip.mp4" (length 11, dot at 6) it
            // takes offset 7, count 4, giving "mp4"; with no dot, index is -1 and the whole path
            // is shown.
            String lastString = String.copyValueOf(ch, index + 1, ch.length - index - 1);
            videoPreviewType.setText(lastString);
        }

    }

    @OnClick({R.id.video_preview_back, R.id.video_preview_keep, R.id.video_preview_zip})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.video_preview_back:
                finish();
                break;
            case R.id.video_preview_keep:
                // A missing token sends the user to LoginActivity; the save button and the zip
                // button check it the same way, and the token is sent again with each request.
                String token = sp.getString("token", null);
                if (token == null) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    getUserInfo();
                }
                break;

            case R.id.video_preview_zip:


                String token2 = sp.getString("token", null);
                if (token2 == null) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    getUserInfo2();
                }

                break;
        }
    }

    /**
     * Code 1 with type 2 keeps without using a trial. Otherwise a positive free_num keeps and uses
     * one trial, and zero opens the VIP dialog. Any other code shows the server message, and a
     * reply that can't be read says the server gave no answer.
     */
    private void getUserInfo() {
        Map<String, String> map = new HashMap<>();
        // Posts the token with an empty parameter map; Retrofit delivers the callback on the main
        // thread, which the dialogs and toasts rely on.
        ApiManager.getInstence().getDailyService().getUserInfo(sp.getString("token", null), map).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // For an unsuccessful HTTP response body() is null, so the
                    // NullPointerException and any JSON parse error both end in the catch and its
                    // "no answer" toast.
                    String string = response.body().string();
                    UserInfo bean = new Gson().fromJson(string, UserInfo.class);
                    if (bean.getCode() == 1) {

                        if (bean.getData().getType() == 2) {
                            keep(videoPath, true);
                        } else {
                            int freeNum = bean.getData().getFree_num();
                            if (freeNum > 0) {
                                keep(videoPath, false);
                            } else {
                                openVipDialog();
                            }
                        }


                    } else {
                        Toast.makeText(VideoPreviewActivity.this, bean.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(VideoPreviewActivity.this, "服务器无响应", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(VideoPreviewActivity.this, "服务器无响应", Toast.LENGTH_SHORT).show();
            }
        });
    }

    //获取用户信息
    private void getUserInfo2() {
        // Same account checks as getUserInfo, but a user who qualifies gets the video zipped
        // instead of saved.
        Map<String, String> map = new HashMap<>();
        ApiManager.getInstence().getDailyService().getUserInfo(sp.getString("token", null), map).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String string = response.body().string();
                    UserInfo bean = new Gson().fromJson(string, UserInfo.class);
                    if (bean.getCode() == 1) {

                        if (bean.getData().getType() == 2) {
                            ArrayList<File> list = new ArrayList();
                            // The archive holds only the previewed video.
                            list.add(new File(videoPath));
                            goZip(list, true);
                        } else {
                            int freeNum = bean.getData().getFree_num();
                            if (freeNum > 0) {
                                ArrayList<File> list = new ArrayList();
                                list.add(new File(videoPath));
                                goZip(list, false);
                            } else {
                                openVipDialog();
                            }
                        }


                    } else {
                        Toast.makeText(VideoPreviewActivity.this, bean.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(VideoPreviewActivity.this, "服务器无响应", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(VideoPreviewActivity.this, "服务器无响应", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void goZip(ArrayList<File> list, final boolean isVip) {
        // Names the archive by the current Unix time in seconds, e.g. 123 becomes outPath +
        // "123.zip", so two zips started within the same second get the same path.
        keepZipPath = outPath + System.currentTimeMillis() / 1000 + ".zip";

        ZipManager.zip(list, keepZipPath
                , new IZipCallback() {
                    @Override
                    public void onStart() {
                        // Each callback hands its work to mHandler as a message instead of
                        // touching views directly.
                        Message msg = new Message();
                        msg.what = 0;
                        mHandler.sendMessage(msg);

                    }

                    @Override
                    public void onProgress(int percentDone) {
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        // The percentage rides in the message's Bundle under "theProgress", the
                        // key the handler reads.
                        bundle.putInt("theProgress", percentDone);
                        msg.setData(bundle);
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                    }

                    @Override
                    public void onFinish(boolean success) {
                        // The trial is spent only after a successful zip, and only for non-VIP
                        // callers; a failed zip shows a toast and keeps the trial.
                        if (success) {
                            Message msg = new Message();
                            msg.what = 2;
                            mHandler.sendMessage(msg);
                            if (!isVip) {
                                //减去试用
                                reduceTrial();
                            }
                        } else {
                            Toast.makeText(VideoPreviewActivity.this, "压缩失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    //压缩弹框
    protected void zipTipsDialog(String theName) {
        // Shows the archive name; confirming shares the file at keepZipPath, and cancelling just
        // closes the dialog.
        final ZipTipsDialog myDialog = new ZipTipsDialog(this, theName);
        myDialog.show();
        Window window = myDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.show();
        //设置大小
        WindowManager m = this.getWindowManager();
        Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
        WindowManager.LayoutParams p = myDialog.getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = (int) (d.getWidth() * 0.8);    //宽度为屏幕宽度的0.8
        myDialog.getWindow().setAttributes(p);     //设置生效

        myDialog.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
        myDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                File file = new File(keepZipPath);
                // The authority string has to match the FileProvider declared for the app,
                // otherwise getUriForFile throws.
                Uri fileUri = FileProvider.getUriForFile(VideoPreviewActivity.this, "com.dalteren.conversion.fileprovider", file);
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("*/*");   //分享任意
                share.putExtra(Intent.EXTRA_STREAM, fileUri);
                startActivity(share);

                myDialog.dismiss();

            }
        });
    }

    public void keep(String thePath, boolean isVip) {
        // Sends a media-scan broadcast for the file so it is indexed, shows the keep dialog, and
        // then, for non-VIP callers, spends one trial.
        File myCaptureFile = new File(thePath);
        Intent intent2 = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(myCaptureFile);
        intent2.setData(uri);
        sendBroadcast(intent2);
        keepDialog();
        if (!isVip) {
            //减去试用
            reduceTrial();
        }
    }

    protected void keepDialog() {
        // Confirming closes this screen and also the one held in
        // TrimVideoActivity.trimVideoActivity; that static field must be set, or the call throws.
        final KeepDialog myDialog = new KeepDialog(this);
        myDialog.show();
        Window window = myDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.show();
        //设置大小
        WindowManager m = this.getWindowManager();
        Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
        WindowManager.LayoutParams p = myDialog.getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = (int) (d.getWidth() * 0.8);    //宽度为屏幕宽度的0.8
        myDialog.getWindow().setAttributes(p);     //设置生效

        myDialog.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
        myDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrimVideoActivity.trimVideoActivity.finish();
                VideoPreviewActivity.this.finish();
                myDialog.dismiss();

            }
        });
    }

    protected void openVipDialog() {
        // Shown when a non-VIP account has no trials left; confirming opens OpenVipActivity.
        final OpenVipDialog myDialog = new OpenVipDialog(this);
        myDialog.show();
        Window window = myDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.show();
        //设置大小
        WindowManager m = this.getWindowManager();
        Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
        WindowManager.LayoutParams p = myDialog.getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = (int) (d.getWidth() * 0.8);    //宽度为屏幕宽度的0.8
        myDialog.getWindow().setAttributes(p);     //设置生效

        myDialog.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
        myDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(VideoPreviewActivity.this, OpenVipActivity.class));
                myDialog.dismiss();

            }
        });
    }

    //试用
    private void reduceTrial() {
        Map<String, String> map = new HashMap<>();
        // Tells the server one trial was used; only a reply whose code is not 1 is shown to the
        // user, parse errors are only printed, and a network failure shows the "no answer"
        // message.
        ApiManager.getInstence().getDailyService().reduceTrial(sp.getString("token", null), map).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String string = response.body().string();
                    StandardBean bean = new Gson().fromJson(string, StandardBean.class);
                    if (bean.getCode() != 1) {
                        CustomerToast.showToast(VideoPreviewActivity.this, bean.getMsg());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomerToast.showToast(VideoPreviewActivity.this, "服务器无响应");
            }
        });


    }

    /*
     * ProgressDialog初始化
     */
    public void progressStart(String theTips) {
        // The dialog is created once and reused, so a second zip shows the same instance again
        // with fresh tips.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }

        Window window = progressDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        //设置大小
        WindowManager m = this.getWindowManager();
        Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
        WindowManager.LayoutParams p = progressDialog.getWindow().getAttributes();  //获取对话框当前的参数值
        // Width is 70% of the display width, truncated, e.g. 1080 px gives 756 px.
        p.width = (int) (d.getWidth() * 0.7);    //宽度为屏幕宽度的0.7
        progressDialog.getWindow().setAttributes(p);     //设置生效
        progressDialog.setTips(theTips);
    }
}
