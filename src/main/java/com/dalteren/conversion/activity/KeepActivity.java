/*
 * Previews one image whose path arrives in the "thePath" intent extra and offers two outcomes:
 * saving it to the gallery, or zipping it and sharing the zip. Both actions first require a stored
 * token, otherwise LoginActivity opens. They then fetch user info. Type 2 proceeds with no limit,
 * another type proceeds only while free_num is above zero and afterwards calls reduceTrial, and a
 * type with no free uses left opens the VIP dialog. Zip progress is posted as messages 0, 1 and 2
 * to mHandler, which drives progressDialog and then a success dialog that shares the file through
 * a FileProvider URI.
 */
package com.dalteren.conversion.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.dalteren.conversion.util.FileSizeUtil;
import com.dalteren.conversion.util.UtilsStyle;
import com.dalteren.conversion.view.CustomerToast;
import com.dalteren.conversion.view.KeepDialog;
import com.dalteren.conversion.view.OpenVipDialog;
import com.dalteren.conversion.view.ProgressDialog;
import com.dalteren.conversion.view.ZipTipsDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class KeepActivity extends BaseActivity {

    @BindView(R.id.keep_pic)
    ImageView keepPic;
    @BindView(R.id.keep_size)
    TextView keepSize;
    @BindView(R.id.keep_width)
    TextView keepWidth;
    @BindView(R.id.keep_height)
    TextView keepHeight;
    @BindView(R.id.keep_title)
    TextView keepTitle;
    /**
     * Computed once when the activity is created; every zip is written into this folder under
     * external storage.
     */
    private String outPath = Environment.getExternalStorageDirectory().getPath() + "/aZip/";
    /**
     * Set by goZip and read later by mHandler and the share button, so it always refers to the
     * most recently started zip.
     */
    private String keepZipPath;
    /**
     * Taken from the launching intent and used by both the save and the zip paths.
     */
    private String thePath;
    /**
     * Created lazily by progressStart and reused for every zip run in this activity.
     */
    private ProgressDialog progressDialog;
    /**
     * "userData" preferences; the "token" key gates both actions and is sent with each server
     * call.
     */
    private SharedPreferences sp;

    @Override
    protected int getResourceId() {
        return R.layout.activity_keep;
    }

    @Override
    protected void initView() {
        super.initView();
        UtilsStyle.statusBarLightMode(this);

        sp = getSharedPreferences("userData", Context.MODE_PRIVATE);
        Intent intent = getIntent();
        if (intent != null) {
            // Decoding happens on the main thread and the bitmap is used directly for both the
            // preview and the pixel sizes.
            thePath = intent.getStringExtra("thePath");
            Bitmap bitmap = BitmapFactory.decodeFile(thePath);
            keepPic.setImageBitmap(bitmap);
            // 2 = 以KB为单位
            double currentSize = FileSizeUtil.getFileOrFilesSize(thePath, 2);
            keepSize.setText(currentSize + "KB");

            // These are the decoded bitmap's dimensions, which BitmapFactory reports after any
            // density scaling it applies.
            keepWidth.setText(bitmap.getWidth() + "px");
            keepHeight.setText(bitmap.getHeight() + "px");

        }
    }

    @OnClick({R.id.keep_back, R.id.keep_confirm, R.id.keep_zip})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.keep_back:
                finish();
                break;
            // A missing token only opens the login screen; the save is not resumed afterwards, so
            // the user must tap again.
            case R.id.keep_confirm:
                String token = sp.getString("token", null);
                if (token == null) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    getUserInfo();
                }
                break;
            // Same token gate as saving, but leads to getUserInfo2, which zips instead of saving.
            case R.id.keep_zip:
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
     * Fetches the account and decides whether saving may proceed. Type 2 saves with isVip true,
     * which skips the trial deduction. Any other type needs free_num above zero, e.g. 1 saves and
     * then reduces the trial, while 0 opens openVipDialog.
     */
    private void getUserInfo() {
        Map<String, String> param = new HashMap<>();
        ApiManager.getInstence().getDailyService().getUserInfo(sp.getString("token", null), param).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String json = response.body().string();
                    UserInfo userInfo = new Gson().fromJson(json, UserInfo.class);

                    if (userInfo.getCode() == 1) {
                        if (userInfo.getData().getType() == 2) {
                            keep(thePath, true);
                        } else {
                            // The count is only read here; the deduction happens later inside keep
                            // through reduceTrial.
                            int theNumber = userInfo.getData().getFree_num();
                            if (theNumber > 0) {
                                keep(thePath, false);
                            } else {
                                //打开开通会员弹框
                                openVipDialog();
                            }
                        }
                    } else {
                        Toast.makeText(KeepActivity.this, userInfo.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Parse failures are reported with the same text as a network failure.
                    e.printStackTrace();
                    Toast.makeText(KeepActivity.this, "服务器无响应", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(KeepActivity.this, "服务器无响应", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same account gate as getUserInfo, but the permitted action wraps the single preview file in
     * a list and hands it to goZip.
     */
    private void getUserInfo2() {
        Map<String, String> param = new HashMap<>();
        ApiManager.getInstence().getDailyService().getUserInfo(sp.getString("token", null), param).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String json = response.body().string();
                    UserInfo userInfo = new Gson().fromJson(json, UserInfo.class);

                    if (userInfo.getCode() == 1) {
                        if (userInfo.getData().getType() == 2) {
                            // goZip takes a list, so one file still goes in as a one-element list.
                            ArrayList<File> list = new ArrayList<>();
                            list.add(new File(thePath));
                            goZip(list, true);
                        } else {
                            int theNumber = userInfo.getData().getFree_num();
                            if (theNumber > 0) {
                                ArrayList<File> list = new ArrayList<>();
                                list.add(new File(thePath));
                                goZip(list, false);
                            } else {
                                //打开开通会员弹框
                                openVipDialog();
                            }
                        }
                    } else {
                        Toast.makeText(KeepActivity.this, userInfo.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(KeepActivity.this, "服务器无响应", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(KeepActivity.this, "服务器无响应", Toast.LENGTH_SHORT).show();
            }
        });
    }


    public void goZip(ArrayList<File> files, final boolean isVip) {
        // The name is whole seconds since the epoch, e.g. 1000500 ms gives "1000.zip"; two zips
        // started within the same second share a name.
        keepZipPath = outPath + String.valueOf(System.currentTimeMillis() / 1000) + ".zip";
        ZipManager.zip(files, keepZipPath, new IZipCallback() {
            @Override
            public void onStart() {
                // Each callback becomes a Message so that the dialog work runs in mHandler. Code 0
                // opens the progress dialog, 1 updates it and 2 closes it.
                Message message = new Message();
                message.what = 0;
                mHandler.sendMessage(message);
            }

            @Override
            public void onProgress(int percentDone) {
                Message message = new Message();
                Bundle bundle = new Bundle();
                // The percentage travels in a Bundle under "theProgress", the key that case 1 of
                // mHandler reads.
                bundle.putInt("theProgress", percentDone);
                message.setData(bundle);
                message.what = 1;
                mHandler.sendMessage(message);
            }

            @Override
            public void onFinish(boolean success) {
                if (success) {
                    Message message = new Message();
                    message.what = 2;
                    mHandler.sendMessage(message);
                    // The trial is deducted only after a successful zip, and never for VIP users;
                    // a failed zip costs nothing.
                    if (!isVip) {
                        reduceTrial();
                    }
                } else {
                    Toast.makeText(KeepActivity.this, "压缩失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Dispatches the zip messages. Case 1 relies on case 0 having created progressDialog through
     * progressStart, so onStart must arrive before any onProgress.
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
                    // setProgres receives the raw percentage from onProgress.
                    progressDialog.setProgres(theProgres);
                    break;
                case 2:
                    progressDialog.dismiss();
                    Toast.makeText(KeepActivity.this, "压缩成功", Toast.LENGTH_SHORT).show();
                    // Keeps only the text after the last slash, e.g. ".../aZip/1000.zip" becomes
                    // "1000.zip" for display.
                    String fileName = keepZipPath.substring(keepZipPath.lastIndexOf("/") + 1);
                    zipTipsDialog(fileName);
                    break;
            }
        }
    };

    //压缩成功弹框
    protected void zipTipsDialog(String theName) {
        //创建自定义对话框
        final ZipTipsDialog myDialog = new ZipTipsDialog(this, theName);
        // Offers to share the finished zip. Cancel just closes it, and confirm builds a content
        // URI for keepZipPath and sends it with ACTION_SEND.
        myDialog.show();
        Window window = myDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // 不能通过按空白处取消
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.show();

        // 设置大小
        WindowManager m = this.getWindowManager();
        Display d = m.getDefaultDisplay();
        WindowManager.LayoutParams p = myDialog.getWindow().getAttributes();
        p.width = (int) (d.getWidth() * 0.8);
        myDialog.getWindow().setAttributes(p);

        //实现自定义对话框的点击事件
        myDialog.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myDialog.dismiss();
            }
        });
        //实现自定义对话框的点击事件
        myDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File zipFile = new File(keepZipPath);
                // The authority string must match a provider declared by the app, or getUriForFile
                // throws; the URI lets other apps read the file without a raw file path.
                Uri uriForFile = FileProvider.getUriForFile(KeepActivity.this, "com.dalteren.conversion.fileprovider", zipFile);


                //分享
                Intent shareFileIntent = new Intent(Intent.ACTION_SEND);
                // A wildcard type lets any app that accepts a stream offer itself as a target.
                shareFileIntent.setType("*/*");
                shareFileIntent.putExtra(Intent.EXTRA_STREAM, uriForFile);
                startActivity(shareFileIntent);
                myDialog.dismiss();
            }
        });
    }


    /**
     * Adds the image to the gallery, shows the saved dialog, and for non-VIP users deducts one
     * trial. The deduction is sent right away, not after the dialog is answered.
     */
    public void keep(String pathTo, boolean isVip) {
        File myCaptureFile = new File(pathTo);
        // Only paths containing "tiny-" are inserted into MediaStore, titled from that point on,
        // e.g. "/a/b/tiny-x.jpg" gives "tiny-x.jpg"; other paths only get the scan broadcast.
        boolean ifContainsTiny = pathTo.contains("tiny-");
        if (ifContainsTiny) {
            String name = pathTo.substring(pathTo.indexOf("tiny-"));
            try {
                MediaStore.Images.Media.insertImage(getContentResolver(),
                        myCaptureFile.getAbsolutePath(), name, null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        // The scan broadcast is sent for every path, so the file shows up in media listings even
        // when it was not inserted above.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(myCaptureFile);
        intent.setData(uri);
        sendBroadcast(intent);

        keepDialog();
        if (!isVip) {
            reduceTrial();
        }
    }

    //点击保存之后弹框
    protected void keepDialog() {
        //创建自定义对话框
        final KeepDialog myDialog = new KeepDialog(this);
        // Post-save dialog. Cancel keeps the user here, while confirm also closes
        // Compress2Activity through its static compress2Activity field and then this activity.
        myDialog.show();
        Window window = myDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // 不能通过按空白处取消
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.show();

        // 设置大小
        WindowManager m = this.getWindowManager();
        Display d = m.getDefaultDisplay();
        WindowManager.LayoutParams p = myDialog.getWindow().getAttributes();
        p.width = (int) (d.getWidth() * 0.8);
        myDialog.getWindow().setAttributes(p);

        //实现自定义对话框的点击事件
        myDialog.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myDialog.dismiss();
            }
        });
        //实现自定义对话框的点击事件
        myDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Compress2Activity.compress2Activity.finish();
                finish();
                myDialog.dismiss();
            }
        });
    }

    protected void openVipDialog() {
        //创建自定义对话框
        final OpenVipDialog myDialog = new OpenVipDialog(this);
        // Shown when a non-VIP account has no free uses left. Confirm opens OpenVipActivity
        // without finishing this screen, so returning lands back on the preview.
        myDialog.show();
        Window window = myDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // 不能通过按空白处取消
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.show();

        // 设置大小
        WindowManager m = this.getWindowManager();
        Display d = m.getDefaultDisplay();
        WindowManager.LayoutParams p = myDialog.getWindow().getAttributes();
        p.width = (int) (d.getWidth() * 0.8);
        myDialog.getWindow().setAttributes(p);

        //实现自定义对话框的点击事件
        myDialog.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myDialog.dismiss();
            }
        });
        //实现自定义对话框的点击事件
        myDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(KeepActivity.this, OpenVipActivity.class));
                myDialog.dismiss();
            }
        });
    }


    /**
     * Sends the token so the server deducts one free use; a non-1 code shows the server message,
     * and success is silent.
     */
    private void reduceTrial() {
        Map<String, String> param = new HashMap<>();
        ApiManager.getInstence().getDailyService().reduceTrial(sp.getString("token", null), param).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String json = response.body().string();
                    StandardBean bean = new Gson().fromJson(json, StandardBean.class);
                    if (bean.getCode() != 1) {
                        CustomerToast.showToast(KeepActivity.this, bean.getMsg());
                    }
                } catch (Exception e) {
                    // A body that cannot be read or parsed is only logged, so the user gets no
                    // feedback about the deduction.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomerToast.showToast(KeepActivity.this, "服务器无响应");
            }
        });
    }

    //文件压缩时的进度弹框
    public void progressStart(String theTips) {
        // The dialog is created only once and then reconfigured and shown on each call, so a
        // second zip reuses the first instance.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(KeepActivity.this);
        }
        //设置自定义对话框
        Window window = progressDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // 不能通过按空白处取消
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // 设置大小
        WindowManager m = this.getWindowManager();
        Display d = m.getDefaultDisplay();
        WindowManager.LayoutParams p = progressDialog.getWindow().getAttributes();
        // Width is 70 percent of the display, e.g. 1080 px gives 756 px, slightly narrower than
        // the other dialogs here.
        p.width = (int) (d.getWidth() * 0.7);
        progressDialog.getWindow().setAttributes(p);
        progressDialog.setTips(theTips);
    }
}
