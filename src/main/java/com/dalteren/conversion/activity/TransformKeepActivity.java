/*
 * Shows the converted or corrected images passed in through the intent as pages of a ViewFlipper,
 * and lets the user either save them to the media library or pack them into a zip archive to
 * share. Both actions first need a stored token, then ask the server for the user's info. Users
 * whose type is 2 go ahead directly, others only while their free count is above zero, and
 * everyone else gets a prompt to open VIP. Zip progress travels from the zip callbacks through
 * mHandler messages 0, 1 and 2, which drive the progress dialog and then the share dialog. After a
 * non-VIP save or zip succeeds, reduceTrial asks the server to spend one use.
 */
package com.dalteren.conversion.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.leo618.zip.IZipCallback;
import com.leo618.zip.ZipManager;
import com.dalteren.conversion.R;
import com.dalteren.conversion.basics.BaseActivity;
import com.dalteren.conversion.bean.StandardBean;
import com.dalteren.conversion.bean.TransformResultBean;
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
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 转换/矫正保存
 */

public class TransformKeepActivity extends BaseActivity {
    /**
     * Holds one ImageView per entry of dataList, added in the same order, so a child index is also
     * a dataList index.
     */
    @BindView(R.id.transform_keep_vf)
    ViewFlipper transformKeepVf;
    @BindView(R.id.transform_keep_type)
    TextView transformKeepType;
    @BindView(R.id.transform_keep_width)
    TextView transformKeepWidth;
    @BindView(R.id.transform_keep_height)
    TextView transformKeepHeight;
    @BindView(R.id.transform_keep_title)
    TextView transformKeepTitle;
    /**
     * Read back from the flipper after each page change rather than counted by hand, so the
     * wrap-around of showNext/showPrevious is handled for free.
     */
    private int currentPosition = 0;     //记录viewFlipper在哪一页
    /**
     * Counts keep calls in the current save run; reset to 0 before each run and compared with
     * dataList.size() to spot the last file.
     */
    private int keepSuccessNum;
    /**
     * Each entry's path is decoded for display, broadcast for saving, or added to the zip; its
     * name, width and height fill the three labels.
     */
    private List<TransformResultBean> dataList;
    /**
     * Compared with "格式转换" in keepDialog to choose which earlier screen to close after saving.
     */
    private String title;
    /**
     * The "userData" preferences, read only for the login token.
     */
    private SharedPreferences sp;
    /**
     * Set anew by every goZip call and read later by the handler and the share button, so it
     * always names the latest archive.
     */
    private String keepZipPath;//压缩包路径
    private ProgressDialog progressDialog;
    /**
     * Archives are written here; the trailing slash lets a file name be appended directly.
     */
    private String outPath = Environment.getExternalStorageDirectory().getPath() + "/aZip/";

    @Override
    protected int getResourceId() {
        return R.layout.activity_transform_keep;
    }

    @Override
    protected void initView() {
        super.initView();
        UtilsStyle.statusBarLightMode(this);
        sp = getSharedPreferences("userData", Context.MODE_PRIVATE);
        Intent intent = getIntent();
        if (intent != null) {
            title = intent.getStringExtra("title");
            // Unchecked cast: the "result_data" extra must be a serialized List of
            // TransformResultBean.
            dataList = (List<TransformResultBean>) intent.getSerializableExtra("result_data");
            for (int i = 0; i < dataList.size(); i++) {
                // Each path is decoded at full size and becomes one page.
                Bitmap bitmap = BitmapFactory.decodeFile(dataList.get(i).getPath());
                ImageView iv = new ImageView(this);
                iv.setImageBitmap(bitmap);
                transformKeepVf.addView(iv);
            }
            transformKeepTitle.setText(title);
            // The flipper starts on its first child, so this is normally 0.
            currentPosition = transformKeepVf.indexOfChild(transformKeepVf.getCurrentView());
            // The previous/next handlers refresh these three labels for the page they show.
            transformKeepType.setText(dataList.get(currentPosition).getImageName());
            transformKeepWidth.setText(dataList.get(currentPosition).getTheWidth());
            transformKeepHeight.setText(dataList.get(currentPosition).getTheHeight());
        }

    }

    @OnClick({R.id.transform_keep_back, R.id.transform_keep_zip, R.id.transform_keep_confirm,
            R.id.transform_keep_last_pic, R.id.transform_keep_next_pic})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.transform_keep_back:
                finish();
                break;
            case R.id.transform_keep_zip:
                // A missing token is treated as logged out: the user is sent to LoginActivity and
                // the zip does not start, so it must be tapped again after login.
                String token = sp.getString("token", null);
                if (token == null) {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    // getUserInfo2 leads to zipping, while getUserInfo below leads to saving.
                    getUserInfo2();
                }
                break;
            case R.id.transform_keep_confirm:
                String token2 = sp.getString("token", null);
                if (token2 == null) {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    getUserInfo();
                }
                break;
            case R.id.transform_keep_last_pic:
                // showPrevious wraps from the first page to the last, and showNext below wraps
                // from the last to the first.
                transformKeepVf.showPrevious();
                currentPosition = transformKeepVf.indexOfChild(transformKeepVf.getCurrentView());
                transformKeepType.setText(dataList.get(currentPosition).getImageName());
                transformKeepWidth.setText(dataList.get(currentPosition).getTheWidth());
                transformKeepHeight.setText(dataList.get(currentPosition).getTheHeight());
                break;
            case R.id.transform_keep_next_pic:
                transformKeepVf.showNext();
                currentPosition = transformKeepVf.indexOfChild(transformKeepVf.getCurrentView());
                transformKeepType.setText(dataList.get(currentPosition).getImageName());
                transformKeepWidth.setText(dataList.get(currentPosition).getTheWidth());
                transformKeepHeight.setText(dataList.get(currentPosition).getTheHeight());
                break;
            default:
                break;
        }
    }

    //获取用户信息
    private void getUserInfo() {
        // Empty map sent as the extra request parameters.
        Map<String, String> map = new HashMap<>();
        ApiManager.getInstence().getDailyService()
                .getUserInfo(sp.getString("token", null), map)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            // The body is read as raw JSON and parsed with Gson; a null body or
                            // malformed JSON throws and ends in the catch, which shows the
                            // no-response toast.
                            String string = response.body().string();
                            UserInfo bean = new Gson().fromJson(string, UserInfo.class);
                            // Code 1 means success; any other code shows the server's own message.
                            if (bean.getCode() == 1) {
                                if (bean.getData().getType() == 2) {   //是否是VIP
                                    // Reset before the loop so keep can tell when the final file
                                    // of this run has been handled.
                                    keepSuccessNum = 0;
                                    for (int i = 0; i < dataList.size(); i++) {
                                        keep(dataList.get(i).getPath(), true);
                                    }
                                } else {
                                    int freeNum = bean.getData().getFree_num();   //检验次数
                                    // free_num is only checked here; the count goes down on the
                                    // server through reduceTrial once saving finishes.
                                    if (freeNum > 0) {
                                        keepSuccessNum = 0;
                                        for (int i = 0; i < dataList.size(); i++) {
                                            keep(dataList.get(i).getPath(), false);
                                        }
                                    } else {
                                        openVipDialog();
                                    }
                                }
                            } else {
                                Toast.makeText(TransformKeepActivity.this, bean.getMsg(), Toast.LENGTH_SHORT).show();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(TransformKeepActivity.this, "服务器无响应", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Network-level failure, shown with the same toast as an unreadable reply.
                        Toast.makeText(TransformKeepActivity.this, "服务器无响应", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    //获取用户信息
    private void getUserInfo2() {
        Map<String, String> map = new HashMap<>();
        ApiManager.getInstence().getDailyService()
                .getUserInfo(sp.getString("token", null), map)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            String string = response.body().string();
                            UserInfo bean = new Gson().fromJson(string, UserInfo.class);
                            if (bean.getCode() == 1) {
                                if (bean.getData().getType() == 2) {  //是否是VIP
                                    // All result files go into one archive, VIP or not; only
                                    // whether a use is charged differs.
                                    ArrayList<File> list = new ArrayList<>();
                                    for (int i = 0; i < dataList.size(); i++) {
                                        list.add(new File(dataList.get(i).getPath()));
                                    }
                                    goZip(list, true);
                                } else {
                                    int freeNum = bean.getData().getFree_num();   //检验次数
                                    if (freeNum > 0) {
                                        ArrayList<File> list = new ArrayList<>();
                                        for (int i = 0; i < dataList.size(); i++) {
                                            list.add(new File(dataList.get(i).getPath()));
                                        }
                                        goZip(list, false);
                                    } else {
                                        openVipDialog();
                                    }
                                }
                            } else {
                                Toast.makeText(TransformKeepActivity.this, bean.getMsg(), Toast.LENGTH_SHORT).show();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(TransformKeepActivity.this, "服务器无响应", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Toast.makeText(TransformKeepActivity.this, "服务器无响应", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    public void goZip(ArrayList<File> list, final boolean isVip) {
        // The name is the current time in whole seconds, e.g. 1234567890 ms gives "1234567.zip",
        // so two zips in the same second get the same name.
        keepZipPath = outPath + System.currentTimeMillis() / 1000 + ".zip";
        // Callbacks only post messages to mHandler, which was created with the activity on the
        // main thread, so dialog work runs there whatever thread the zip callbacks use.
        ZipManager.zip(list, keepZipPath, new IZipCallback() {
            @Override
            public void onStart() {//开始压缩
                // what 0 makes the handler open the progress dialog.
                Message msg = new Message();
                msg.what = 0;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onProgress(int percentDone) {//压缩进度
                Message msg = new Message();
                Bundle data = new Bundle();
                // The "theProgress" key must match the one read in handleMessage.
                data.putInt("theProgress", percentDone);
                msg.setData(data);
                msg.what = 1;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onFinish(boolean success) {//压缩结束
                if (success) {
                    Message msg = new Message();
                    msg.what = 2;
                    mHandler.sendMessage(msg);
                    // Only non-VIP users are charged, and only after the archive is written.
                    if (!isVip) {
                        reduceTrial();                //压缩成功，减一次使用量
                    }
                } else {
                    Toast.makeText(TransformKeepActivity.this, "压缩失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * zip提示窗口
     */
    protected void zipTipsDialog(String theName) {
        // theName is the archive's file name, shown to the user before sharing.
        final ZipTipsDialog myDialog = new ZipTipsDialog(TransformKeepActivity.this, theName);
        myDialog.show();
        Window window = myDialog.getWindow();
        // A transparent window lets only the dialog layout's own background show.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.show();
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
        WindowManager.LayoutParams p = myDialog.getWindow().getAttributes(); // 获取对话框当前的参数值
        p.width = (int) (d.getWidth() * 0.8); // 宽度设置为屏幕的0.8
        myDialog.getWindow().setAttributes(p); // 设置生效
        myDialog.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
        myDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(keepZipPath);//填写分享的文件路径
                // The authority must match a FileProvider declared for the app; it gives a content
                // URI that the receiving app can read in place of a raw file path.
                Uri fileUri = FileProvider.getUriForFile(TransformKeepActivity.this, "com.dalteren.conversion.fileprovider", file);
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // A wildcard type lets any app that accepts a stream be offered.
                shareIntent.setType("*/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                startActivity(shareIntent);
                myDialog.dismiss();
            }
        });
    }

    /**
     * Message codes: 0 opens the progress dialog, 1 updates its percentage, 2 closes it and offers
     * sharing.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    progressStart("文件正在压缩中");
                    break;
                case 1:
                    Bundle data = msg.getData();
                    int theProgres = data.getInt("theProgress");
                    // Message 0 is sent before any progress message and the queue keeps order, so
                    // progressStart has already created progressDialog here.
                    progressDialog.setProgres(theProgres);
                    break;
                case 2:
                    progressDialog.dismiss();
                    Toast.makeText(TransformKeepActivity.this, "压缩成功", Toast.LENGTH_SHORT).show();
                    // Keeps only the part after the last slash, e.g. ".../aZip/1234567.zip" gives
                    // "1234567.zip".
                    String name = keepZipPath.substring(keepZipPath.lastIndexOf("/") + 1);
                    zipTipsDialog(name);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Nothing is copied or written here; the file is announced to the media scanner so it appears
     * in the gallery, and then counted.
     */
    public void keep(String thePath, boolean isVip) {
        File myCaptureFile = new File(thePath);
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri2 = Uri.fromFile(myCaptureFile);
        scanIntent.setData(uri2);
        TransformKeepActivity.this.sendBroadcast(scanIntent);
        keepSuccessNum++;
        // The dialog and the single charge happen once, on the last file: with three images
        // reduceTrial runs on the third call only, not three times.
        if (keepSuccessNum == dataList.size()) {
            keepDialog();
            if (!isVip) {
                reduceTrial();                //保存成功，减一次使用量
            }
        }
    }

    /**
     * 保存成功提示窗口
     */
    protected void keepDialog() {
        final KeepDialog myDialog = new KeepDialog(TransformKeepActivity.this);
        myDialog.show();
        Window window = myDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.show();
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
        WindowManager.LayoutParams p = myDialog.getWindow().getAttributes(); // 获取对话框当前的参数值
        p.width = (int) (d.getWidth() * 0.8); // 宽度设置为屏幕的0.8
        myDialog.getWindow().setAttributes(p); // 设置生效
        myDialog.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
        myDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title passed in decides which earlier screen is closed through its static
                // reference before this one finishes.
                if (title.equals("格式转换")) {
                    TransformActivity.transformActivity.finish();//销毁格式转换界面
                } else {
                    TruingActivity.truingActivity.finish();       //销毁矫正界面
                }
                finish();                      //销毁本页
                myDialog.dismiss();
            }
        });

    }

    /**
     * 开通vip的提示窗口
     */
    protected void openVipDialog() {
        final OpenVipDialog myDialog = new OpenVipDialog(TransformKeepActivity.this);
        myDialog.show();
        Window window = myDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.show();
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
        WindowManager.LayoutParams p = myDialog.getWindow().getAttributes(); // 获取对话框当前的参数值
        p.width = (int) (d.getWidth() * 0.8); // 宽度设置为屏幕的0.8
        myDialog.getWindow().setAttributes(p); // 设置生效
        myDialog.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
        myDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm opens the VIP purchase screen; the pending save or zip is not resumed.
                Intent intent = new Intent(TransformKeepActivity.this, OpenVipActivity.class);
                startActivity(intent);
                myDialog.dismiss();
            }
        });
    }

    /**
     * 减少试用量
     */
    private void reduceTrial() {
        // Asks the server to spend one free use; success is silent, and a code other than 1 shows
        // the server's message.
        Map<String, String> map = new HashMap<>();
        ApiManager.getInstence().getDailyService()
                .reduceTrial(sp.getString("token", null), map)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            String string = response.body().string();
                            StandardBean bean = new Gson().fromJson(string, StandardBean.class);
                            if (bean.getCode() != 1) {
                                CustomerToast.showToast(TransformKeepActivity.this, bean.getMsg());
                            }
                        } catch (Exception e) {
                            // A reply that can't be parsed is only logged, with no message to the
                            // user.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        CustomerToast.showToast(TransformKeepActivity.this, "服务器无响应");
                    }
                });
    }

    //压缩进度提示弹窗
    public void progressStart(String theTips) {
        // Created once and reused for later zips in this screen.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(TransformKeepActivity.this);
        }
        Window window = progressDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
        WindowManager.LayoutParams p = progressDialog.getWindow().getAttributes(); // 获取对话框当前的参数值
        p.width = (int) (d.getWidth() * 0.7); // 宽度设置为屏幕的0.7
        progressDialog.getWindow().setAttributes(p); // 设置生效
        // The tip text is set after show so it lands on the dialog's visible content.
        progressDialog.setTips(theTips);
    }
}
