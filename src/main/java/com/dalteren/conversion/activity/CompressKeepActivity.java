/*
 * Shows the compressed images passed in the launching intent one at a time in a flipper, labelled
 * with each image's size, and saves them all to the device gallery on confirm. The confirm path
 * runs from onClick through getUserInfo to one keep call per image. Once every image has been
 * handled, keepDialog opens, and reduceTrial also runs for users whose type is not 2. Users with
 * no free uses left get openVipDialog instead of a save. The shared counter keepSuccessNum is
 * reset before each save round, and keep reads it to know when the round is over.
 */
package com.dalteren.conversion.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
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

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.dalteren.conversion.R;
import com.dalteren.conversion.basics.BaseActivity;
import com.dalteren.conversion.bean.CompressResulBean;
import com.dalteren.conversion.bean.StandardBean;
import com.dalteren.conversion.bean.UserInfo;
import com.dalteren.conversion.networkconfig.ApiManager;
import com.dalteren.conversion.view.CustomerToast;
import com.dalteren.conversion.view.KeepDialog;
import com.dalteren.conversion.view.OpenVipDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 压缩结果保存界面
 */
public class CompressKeepActivity extends BaseActivity {

    /**
     * Holds one ImageView per dataList entry, added in the same order, so a child's index is also
     * its index in dataList.
     */
    @BindView(R.id.compress_keep_vf)
    ViewFlipper compressKeepVf;
    @BindView(R.id.compress_keep_type)
    TextView compressKeepType;

    /**
     * Preferences file "userData", whose "token" entry is read on confirm and sent with both
     * server calls; initView must assign it before any click.
     */
    private SharedPreferences sp;
    /**
     * Replaced in initView by the intent's "result_data" list; its order must match the flipper's
     * children for the size label to be right.
     */
    private List<CompressResulBean> dataList = new ArrayList<>();
    /**
     * Always taken from the flipper's current child rather than counted by hand, so it follows the
     * flipper's own wrap-around.
     */
    private int currentPosition = 0;
    /**
     * Counts keep calls in the current save round and is reset to 0 just before each round's loop;
     * the round ends when it equals dataList.size().
     */
    private int keepSuccessNum;

    @Override
    protected int getResourceId() {
        return R.layout.activity_compress_keep;
    }

    @Override
    protected void initView() {
        super.initView();
        sp = getSharedPreferences("userData", Context.MODE_PRIVATE);
        Intent intent = getIntent();
        if (intent != null){
            // Unchecked cast of the serializable extra; every later index into dataList depends on
            // this list.
            dataList = (List<CompressResulBean>) intent.getSerializableExtra("result_data");
            for (int i = 0;i < dataList.size();i++){
                ImageView iv = new ImageView(this);
                Glide.with(this).load(dataList.get(i).getPath()).into(iv);
                compressKeepVf.addView(iv);
            }
            // A freshly filled flipper shows its first child, so this is 0 and the label starts on
            // the first image, e.g. "120Kb".
            currentPosition = compressKeepVf.indexOfChild(compressKeepVf.getCurrentView());
            compressKeepType.setText(dataList.get(currentPosition).getImageSize() + "Kb");
        }
    }

    @OnClick({R.id.compress_keep_back, R.id.compress_keep_confirm, R.id.compress_keep_last_pic, R.id.compress_keep_next_pic})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.compress_keep_back:
                finish();
                break;
            case R.id.compress_keep_confirm:
                // No stored token means not logged in, so login opens instead, and the save is not
                // resumed after login.
                String token = sp.getString("token", null);
                if (token == null){
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                }else{
                    getUserInfo();
                }
                break;
            case R.id.compress_keep_last_pic:
                // The flipper wraps around, so with 3 images going back from index 0 lands on
                // index 2, and the label is read again from that index.
                compressKeepVf.showPrevious();
                currentPosition = compressKeepVf.indexOfChild(compressKeepVf.getCurrentView());
                compressKeepType.setText(dataList.get(currentPosition).getImageSize() + "Kb");
                break;
            case R.id.compress_keep_next_pic:
                // Going forward from the last child wraps to index 0.
                compressKeepVf.showNext();
                currentPosition = compressKeepVf.indexOfChild(compressKeepVf.getCurrentView());
                compressKeepType.setText(dataList.get(currentPosition).getImageSize() + "Kb");
                break;
        }
    }

    /**
     * 查看用户信息
     */
    private void getUserInfo() {
        // Sent as an empty extra-parameter map; the token alone identifies the user.
        Map<String , String> map = new HashMap<>();
        // Retrofit delivers these callbacks on the main thread, so keep() and the dialogs run on
        // the UI thread. A null body or unparseable JSON lands in the catch, and then nothing is
        // saved and the server is said to give no answer.
        ApiManager.getInstence().getDailyService().getUserInfo(sp.getString("token",null),map).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String string = response.body().string();
                    UserInfo bean = new Gson().fromJson(string, UserInfo.class);
                    // A code of 1 means the request succeeded; any other code shows the server's
                    // own message and saves nothing.
                    if (bean.getCode() == 1){
                        // Type 2 users save with isVip true, so no trial use is consumed.
                        if (bean.getData().getType() == 2){
                            //高级
                            keepSuccessNum = 0;
                            for (int i = 0;i < dataList.size();i++){
                                keep(dataList.get(i).getPath(), true);
                            }
                        }else {
                            // Any positive free_num allows the whole batch to be saved. With
                            // free_num 1 and 5 images, all 5 are saved and reduceTrial runs once
                            // at the end of the round.
                            int freeNum = bean.getData().getFree_num();
                            if (freeNum > 0){
                                keepSuccessNum = 0;
                                for (int i = 0;i < dataList.size();i++){
                                    keep(dataList.get(i).getPath(), false);
                                }
                            }else {
                                openVipDialog();
                            }
                        }
                    }else {
                        Toast.makeText(CompressKeepActivity.this,bean.getMsg(),Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(CompressKeepActivity.this,"服务器无响应",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(CompressKeepActivity.this,"服务器无响应",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Only paths containing "tiny-" are inserted into the media store, titled from "tiny-" onward:
     * "/x/tiny-abc.jpg" gets the title "tiny-abc.jpg". The scan broadcast and the counter step run
     * for every path, including one that was skipped or whose insert threw, so the success dialog
     * still appears once all paths are processed.
     */
    public void keep(String thePath, boolean isVip) {
        File myCaptureFile = new File(thePath);
        boolean status = thePath.contains("tiny-");
        if (status) {
            try {
                String fileName = thePath.substring(thePath.indexOf("tiny-"));
                Log.e("tag876__", fileName);
                MediaStore.Images.Media.insertImage(getContentResolver(), myCaptureFile.getAbsolutePath(), fileName, null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        //通知系统刷新文件
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // A file URI for the saved path, broadcast so the media scanner indexes the file.
        Uri uri = Uri.fromFile(myCaptureFile);
        intent.setData(uri);
        sendBroadcast(intent);

        keepSuccessNum++;
        // keep runs in a plain loop inside onResponse, so this equality is reached on the last
        // call of the round.
        if (keepSuccessNum == dataList.size()){
            keepDialog();
            if (!isVip){
                // Every call in a round gets the same isVip, so the last call decides whether one
                // trial use is consumed for the whole batch.
                reduceTrial();
            }
        }

    }

    /**
     * 保存成功提示框
     */
    protected void keepDialog() {
        //get自定义dialog
        final KeepDialog myDialog = new KeepDialog(this);
        //先show出来再设属性
        myDialog.show();
        //get并set Dialog属性
        Window window = myDialog.getWindow();
        //设置dialog背景透明
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.setCanceledOnTouchOutside(false); // 点击dialog外部，dialog不消失
        myDialog.show();
        //--------根据手机屏幕大小来动态的设置dialog的布局大小---------start
        WindowManager manager = getWindowManager();
        Display display = manager.getDefaultDisplay();  //为获取屏幕宽、高
        android.view.WindowManager.LayoutParams p = myDialog.getWindow().getAttributes();  //获取对话框当前的参数值
        // For example, a 1080 px wide display gives a dialog 864 px wide.
        p.width = (int) (display.getWidth() * 0.8); //宽度为屏幕的80%
        myDialog.getWindow().setAttributes(p);     //设置生效
        //--------根据手机屏幕大小来动态的设置dialog的布局大小---------end
        //设置各个控件的点击响应
        myDialog.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myDialog.dismiss();
            }
        });
        myDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes the screen held in TransformActivity's static field and then this one,
                // so the user leaves both screens after saving.
                TransformActivity.transformActivity.finish();
                CompressKeepActivity.this.finish();
                myDialog.dismiss();
            }
        });
    }

    /**
     * 开通会员提示框
     */
    protected void openVipDialog() {
        //get自定义dialog
        final OpenVipDialog myDialog = new OpenVipDialog(this);
        //先show出来再设属性
        myDialog.show();
        //get并set Dialog属性
        Window window = myDialog.getWindow();
        //设置dialog背景透明
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.setCanceledOnTouchOutside(false); // 点击dialog外部，dialog不消失
        myDialog.show();
        //--------根据手机屏幕大小来动态的设置dialog的布局大小---------start
        WindowManager manager = getWindowManager();
        Display display = manager.getDefaultDisplay();  //为获取屏幕宽、高
        android.view.WindowManager.LayoutParams p = myDialog.getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = (int) (display.getWidth() * 0.8); //宽度为屏幕的80%
        myDialog.getWindow().setAttributes(p);     //设置生效
        //--------根据手机屏幕大小来动态的设置dialog的布局大小---------end
        //设置各个控件的点击响应
        myDialog.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myDialog.dismiss();
            }
        });
        myDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only opens the membership screen; the images are not saved, and confirm has to
                // be pressed again afterwards.
                startActivity(new Intent(CompressKeepActivity.this, OpenVipActivity.class));
                myDialog.dismiss();
            }
        });
    }

    /**
     * 消耗试用次数
     */
    private void reduceTrial() {
        // Consumes one trial use per completed save round. A non-1 code shows the server's
        // message, a parse failure is only logged, and the saved images stay saved either way.
        Map<String , String> map = new HashMap<>();
        ApiManager.getInstence().getDailyService().reduceTrial(sp.getString("token",null),map).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String string = response.body().string();
                    StandardBean bean = new Gson().fromJson(string, StandardBean.class);
                    if (bean.getCode() != 1){
                        CustomerToast.showToast(CompressKeepActivity.this, bean.getMsg());
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomerToast.showToast(CompressKeepActivity.this, "服务器无响应");
            }
        });
    }

}
