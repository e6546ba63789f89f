/*
 * Lets the user pick up to nine images, preview them, choose PNG or JPEG per image, and write the
 * converted copies to external storage before opening a result or crop screen. The select button
 * asks for permissions, the permission listener opens the Matisse picker, and onActivityResult
 * fills pathList, picName and picType index by index while adding one ViewFlipper child per image.
 * currentPosition ties the shown flipper child to those three lists. The spinner sets the format
 * for every picture and the radio buttons set it for the current one. intoHandle then converts
 * each picture on its own thread, and addResult gathers the outcomes and, after the last picture,
 * leaves for the next screen.
 */
package com.dalteren.conversion.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.dalteren.conversion.R;
import com.dalteren.conversion.basics.BaseActivity;
import com.dalteren.conversion.bean.TransformResultBean;
import com.dalteren.conversion.util.MyGlideEngine;
import com.dalteren.conversion.util.ProgressUtils;
import com.dalteren.conversion.util.UtilsStyle;
import com.dalteren.conversion.view.TipsDialog2;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TransformActivity extends BaseActivity implements  RadioGroup.OnCheckedChangeListener {

    /**
     * Public and static, so code outside this class can reach the latest instance; initView sets
     * it, and nothing here clears it.
     */
    public static Activity transformActivity;

    /**
     * 选择图片
     */
    private List<String> pathList = new ArrayList<>();
    /**
     * File names for the pictures, at the same index as pathList; each name is the part of the
     * path after the last '/'.
     */
    private List<String> picName = new ArrayList<>();
    /**
     * One format code per picture, at the same index as pathList; the codes match the spinner
     * positions, so spinner position 2 means jpg.
     */
    private List<Integer> picType = new ArrayList<>();//0自定义 1png 2jpg

    /**
     * Written from the worker threads through addResult, and cleared at the start of every
     * intoHandle run.
     */
    private List<TransformResultBean> result = new ArrayList<>();//结果集
    @BindView(R.id.transform_vf)
    ViewFlipper transformVf;//图片预览
    @BindView(R.id.transform_select)
    LinearLayout transformSelect;//选择图片按钮布局
    @BindView(R.id.transform_pic_show)
    RelativeLayout transformPicShow;//图片展示布局
    @BindView(R.id.transform_pic_name)
    TextView transformPicName;//图片名字
    @BindView(R.id.transform_pic_type)
    Spinner transformPicType;//图片类型
    /**
     * Index of the flipper child on screen, and so also the index into pathList, picName and
     * picType.
     */
    private int currentPosition =0;//当前图片位置
    /**
     * Set by the spinner or a radio button, whichever changed last; intoHandle refuses to convert
     * while it is 0.
     */
    private int type=0;//当前选择图片格式类型 0自定义 1png 2jpg
    /**
     * Becomes true after the first pick; until then, a spinner selection records type only and
     * leaves picType alone.
     */
    private boolean isSpinnerFirst = false;//spinner第一次初始化

    @BindView(R.id.transform_rg)
    RadioGroup transformRg;
    @BindView(R.id.transform_jpg)
    RadioButton transformJpg;
    @BindView(R.id.transform_png)
    RadioButton transformPng;
    /**
     * Counts every finished picture, failed ones included, so that addResult can tell when the
     * last thread is done.
     */
    private int keepSuccessNum;//保存成功图片数

    /**
     * Read by addResult to choose between CropActivity and TransformKeepActivity.
     */
    private boolean isCrop= false;//是否跳转截图裁剪

    private SharedPreferences sp;

    @Override
    protected int getResourceId() {
        return R.layout.activity_transform;
    }

    @Override
    protected void initView() {
        super.initView();
        UtilsStyle.statusBarLightMode(this);        //白底黑字
        // Holds the "showTips" flag that decides whether the tips dialog appears on launch.
        sp = getSharedPreferences("userData", Context.MODE_PRIVATE);
        transformActivity = this;
        // The flipper only changes picture when the previous or next button is pressed.
        transformVf.setAutoStart(false);

        //TODO RadioGroup监听事件
        transformRg.setOnCheckedChangeListener(this);

        //TODO Spinner事件
        List<String> data_list = new ArrayList<>();
        data_list.add("自定义");
        data_list.add("png");
        data_list.add("jpg");
        // The item order gives spinner positions 0, 1 and 2, which are used directly as the format
        // codes.
        ArrayAdapter arr_adapter = new ArrayAdapter<>(this, R.layout.my_spinner,data_list);
        arr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        transformPicType.setAdapter(arr_adapter);
        transformPicType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                type = position;
                if (isSpinnerFirst){
                    // Once pictures exist, a spinner choice overwrites every picture's own choice;
                    // with 3 pictures, choosing "jpg" makes picType [2, 2, 2] and drops the
                    // earlier radio picks.
                    picType.clear();
                    for (int i=0;i<pathList.size();i++){
                        picType.add(type);
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // The tips dialog returns on each launch until its second confirm button stores a value
        // under this key.
        String showTips = sp.getString("showTips", null);
        if (showTips == null) {
            tipsDialog();
        }
    }

    /**
     * A radio button sets the global type and the current picture's entry. clearCheck during
     * navigation reports -1, which falls to default and leaves picType as it is.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId){
            case R.id.transform_jpg:
                // Guarded because picType is empty before the first pick, and set() on an empty
                // list would throw.
                if (pathList.size() > 0) {
                    type=2;
                    picType.set(currentPosition, type);
                }else {
                    Toast.makeText(this,"请选择图片",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.transform_png:
                if (pathList.size() > 0) {
                    type = 1;
                    picType.set(currentPosition, type);
                }else {
                    Toast.makeText(this,"请选择图片",Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @OnClick({R.id.transform_back, R.id.transform_select, R.id.transform_last_pic, R.id.transform_next_pic, R.id.transform_confirm, R.id.transform_to_crop, R.id.transform_jpg})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.transform_back:
                    finish();
                break;
            case R.id.transform_confirm:
                isCrop = false;
                intoHandle();
                break;

            case R.id.transform_last_pic:
                // showPrevious wraps around, so the index is read back from the flipper rather
                // than decremented; with 3 pictures shown at 0, it becomes 2.
                transformVf.showPrevious();
                currentPosition = transformVf.indexOfChild(transformVf.getCurrentView());
                // Restores the radio state from the picture's stored code. check() fires
                // onCheckedChanged, which writes the same code back and also updates the global
                // type.
                int thePicType = picType.get(currentPosition);
                if (thePicType == 1) {
                    transformRg.check(R.id.transform_png);
                    picType.set(currentPosition, 1);
                } else if (thePicType == 2) {
                    transformRg.check(R.id.transform_jpg);
                    picType.set(currentPosition, 2);
                } else {
                    // Code 0 shows no radio button; the global type keeps its last value.
                    transformRg.clearCheck();
                    picType.set(currentPosition, 0);
                }
                transformPicName.setText(picName.get(currentPosition));
                break;
            case R.id.transform_next_pic:
                // Same as the previous button, wrapping from the last picture to the first.
                transformVf.showNext();
                currentPosition = transformVf.indexOfChild(transformVf.getCurrentView());
                int thePicType1 = picType.get(currentPosition);
                if (thePicType1 == 1) {
                    transformRg.check(R.id.transform_png);
                    picType.set(currentPosition, 1);
                } else if (thePicType1 == 2) {
                    transformRg.check(R.id.transform_jpg);
                    picType.set(currentPosition, 2);
                } else {
                    transformRg.clearCheck();
                    picType.set(currentPosition, 0);
                }
                transformPicName.setText(picName.get(currentPosition));
                break;
            case R.id.transform_select:
                // The picker opens only from the permission listener, after the grant.
                initPermission();
                break;
            case R.id.transform_to_crop:
                isCrop = true;
                intoHandle();
                break;
            default:
                break;
        }
    }

    /**
     * Conversion starts only when at least one image is picked and type is not 0. type is
     * whichever value the spinner or a radio button set last, not a per-image check. Each image
     * then gets its own thread, and every thread adds its converted entry to result and bumps
     * keepSuccessNum. The thread whose count reaches pathList.size() closes the dialog and opens
     * the next screen. With 3 images, that is the third one to finish.
     */
    public void intoHandle(){//入口判断
        if (pathList.size()>0){
            if (type == 0){
                Toast.makeText(this,"请选择要转的图片格式",Toast.LENGTH_SHORT).show();
            }else {
                result.clear();
                keepSuccessNum=0;
                ProgressUtils.createLoadingDialog(this);//加载进度条
                for (int i=0;i<pathList.size();i++){//每张图片开一个线程处理
                    if (picType.get(i) == 1){//png;
                        final int index = i;
                        new Thread(){
                            public void run(){
                                toPng(pathList.get(index));
                            }
                        }.start();
                    }else if (picType.get(i) == 2){//jpg
                        final int index = i;
                        new Thread(){
                            public void run(){
                                toJpg(pathList.get(index));
                            }
                        }.start();
                    }else {//默认不选也跳转，存原格式
                        // A picture with no chosen format keeps its original path and name, and no
                        // new file is written.
                        final int index = i;
                        new Thread(){
                            public void run() {
                                String picPath = pathList.get(index);
                                // For example, "/sdcard/DCIM/a.png" gives "a.png".
                                String theName = picPath.substring(picPath.lastIndexOf("/")+1);
                                // decodeFile returns null for an unreadable file, and addResult
                                // then counts that picture as a failure.
                                Bitmap theBitmap = BitmapFactory.decodeFile(picPath);
                                addResult(pathList.get(index), theName, theBitmap);
                            }
                        }.start();
                    }
                }
            }
        }else {
            Toast.makeText(this,"请选择图片",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the previous pictures and their settings as they were.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1000: {
                    transformSelect.setVisibility(View.GONE);
                    transformPicShow.setVisibility(View.VISIBLE);
                    // 1000 is the request code passed to Matisse in the permission listener. A new
                    // pick replaces the pictures of the last one.
                    pathList = Matisse.obtainPathResult(data);
                    picName.clear();
                    picType.clear();
                    // The old children are removed so that the flipper indices match the new
                    // pathList.
                    transformVf.removeAllViews();
                    currentPosition = 0;
                    for (int i = 0; i < pathList.size(); i++) {
                        String picPath = pathList.get(i);
                        String theName = picPath.substring(picPath.lastIndexOf("/")+1);
                        picName.add(theName);
                        ImageView iv = new ImageView(this);
                        // Glide fills each ImageView asynchronously, so the flipper gets its
                        // children before the images have loaded.
                        Glide.with(this).load(picPath).into(iv);
                        transformVf.addView(iv);
                        // Every new picture starts at code 0, but the global type may still hold
                        // an earlier nonzero value.
                        picType.add(0);
                    }
                    // From now on, spinner changes rewrite picType for all pictures.
                    isSpinnerFirst = true;
                    transformPicName.setText(picName.get(0));
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Writes a JPEG copy at quality 100 under a random UUID name in DCIM/Camera. It then reads the
     * written file back, so a failed decode or compress ends in a null bitmap and counts as a
     * failure.
     */
    public void toJpg(String picPath){
        String fileName = UUID.randomUUID().toString() + ".jpg";
        File outFile = new File(Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + fileName);
        Bitmap bitmap = BitmapFactory.decodeFile(picPath);
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFile))) {
            if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)) {
                bos.flush();
                bos.close();
            }
            // Decoding the output gives the width and height of the written file; a null result
            // here marks the picture as failed.
            Bitmap theBitmap = BitmapFactory.decodeFile(outFile.getPath());
            addResult(outFile.getPath(), fileName, theBitmap);
        } catch (IOException e) {
            e.printStackTrace();
            addResult(outFile.getPath(), fileName, null);
        }
    }

    /**
     * Adds one converted picture to result; a picture that could not be read or written comes
     * with no bitmap and is only counted. The pictures are converted on their own threads, so
     * the list and keepSuccessNum change under this lock, and the thread whose count reaches
     * pathList.size() closes the dialog and opens the next screen, or says the conversion failed
     * if any picture did.
     */
    private synchronized void addResult(String path, String name, Bitmap theBitmap) {
        // Width and height are stored as strings; a null bitmap adds no entry but still counts.
        if (theBitmap != null) {
            result.add(new TransformResultBean(path, name, theBitmap.getWidth()+"", theBitmap.getHeight()+""));
        }
        keepSuccessNum++;
        // The check runs under the lock and the count only rises, so exactly one thread sees
        // equality and triggers the finish.
        if (keepSuccessNum == pathList.size()){
            ProgressUtils.cancelLoadingDialog();
            // Fewer results than pictures means that at least one picture produced no bitmap.
            if (result.size() < pathList.size()) {
                // addResult runs on worker threads, so the Toast is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(TransformActivity.this, "图片转换失败", Toast.LENGTH_SHORT).show();
                    }
                });
            } else if(isCrop){
                Intent intent = new Intent(this, CropActivity.class);
                // The whole result list is passed under "result_data".
                intent.putExtra("result_data", (Serializable) result);
                startActivity(intent);
            }else {
                Intent intent = new Intent(this, TransformKeepActivity.class);//完成转换列表,没转的也会存
                intent.putExtra("result_data", (Serializable) result);
                intent.putExtra("title", "格式转换");
                startActivity(intent);
            }
        }
    }

    /**
     * Same steps as toJpg but with PNG output; PNG is lossless, so the quality value has no
     * effect.
     */
    public void toPng(String picPath){
        String fileName = UUID.randomUUID().toString() + ".png";
        File outFile = new File(Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + fileName);
        Bitmap bitmap = BitmapFactory.decodeFile(picPath);
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFile))) {
            if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)) {
                bos.flush();
                bos.close();
            }
            Bitmap theBitmap = BitmapFactory.decodeFile(outFile.getPath());
            addResult(outFile.getPath(), fileName, theBitmap);
        } catch (IOException e) {
            e.printStackTrace();
            addResult(outFile.getPath(), fileName, null);
        }
    }

    private void initPermission(){
        // Request code 100 is the one that the listener's onSucceed checks before it opens the
        // picker.
        AndPermission.with(this)
                .requestCode(100)
                .permission(Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .send();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the system's answer to AndPermission, which calls the listener below with the
        // request code.
        AndPermission.onRequestPermissionsResult(requestCode, permissions, grantResults, listener);
    }

    //权限监听
    private PermissionListener listener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, List<String> grantedPermissions) {
            // 权限申请成功回调。
            // 这里的requestCode就是申请时设置的requestCode。
            // 和onActivityResult()的requestCode一样，用来区分多个不同的请求。
            if(requestCode == 100) {
                // Allows up to 9 images and camera capture; the chosen paths come back in
                // onActivityResult under request code 1000.
                Matisse.from(TransformActivity.this)
                        .choose(MimeType.ofImage(), false) // 选择 mime 的类型
                        .capture(true)//是否使用相机拍照
                        // 可选参数，存储拍照图片的授权名字
                        .captureStrategy(new CaptureStrategy(true, "com.dalteren.conversion.PhotoPicker"))
                        .countable(true)
                        .maxSelectable(9) // 图片选择的最多数量
                        .showSingleMediaType(true) //只显示一种媒体类型
                        .theme(R.style.Matisse_Dracula) // 主题 暗色主题 R.style.Matisse_Dracula
                        .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                        .thumbnailScale(0.85f) // 缩放比例
                        .imageEngine(new MyGlideEngine()) // 外部接入图片加载引擎,我们自定义的
                        .forResult(1000); // 设置作为标记的请求码

                //创建文件夹方法
                File zipfile = new File(Environment.getExternalStorageDirectory().getPath() + "/aZip/");
                // Creates the aZip folder under the external storage root when it is missing; this
                // runs right after the picker is launched.
                if (!zipfile.exists()) {//判断文件夹是否存在
                    zipfile.mkdirs();
                }
            }
        }

        @Override
        public void onFailed(int requestCode, List<String> deniedPermissions) {
            // 权限申请失败回调。
            if(AndPermission.hasAlwaysDeniedPermission(TransformActivity.this, deniedPermissions)) {
                // The settings dialog appears only when a permission was denied for good; after an
                // ordinary denial nothing happens, and the user can press select again.
                AndPermission.defaultSettingDialog(TransformActivity.this, 103)
                        .setTitle("权限申请失败")
                        .setMessage("我们需要的一些权限被您拒绝或者系统发生错误申请失败，请您到设置页面手动授权，否则功能无法正常使用！")
                        .setPositiveButton("好，去设置")
                        .show();
            }
        }
    };

    /**
     * Shows the tips dialog with a transparent window background at 75% of the screen width.
     * Touching outside it does not close it.
     */
    protected void tipsDialog() {
        final TipsDialog2 myDialog = new TipsDialog2(this);
        myDialog.show();
        Window window = myDialog.getWindow();
        //去除窗体外的背景
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.setCanceledOnTouchOutside(false);//设置点击dialog外禁止取消dialog(true:可以取消)
        myDialog.show();
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = myDialog.getWindow().getAttributes();
        // For example, a 1080-pixel-wide display gives a dialog 810 pixels wide.
        lp.width = (int) (display.getWidth() * 0.75); //设置宽度
        myDialog.getWindow().setAttributes(lp);

        myDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first button only closes the dialog, so it appears again on the next launch.
                myDialog.dismiss();
            }
        });

        myDialog.setOnConfirmListener2(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second button stores "yes" under showTips with a synchronous commit, so
                // initView skips the dialog from then on.
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("showTips", "yes");
                editor.commit();
                myDialog.dismiss();
            }
        });
    }
}
