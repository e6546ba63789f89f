/*
 * Lets the user pick one image, then resize it to a typed width and height, shrink it toward a
 * typed size in KB, or both, and hands the resulting file path to KeepActivity. The picker result
 * in onActivityResult sets picPath, which every other step reads and treats as empty until a
 * picture is chosen. The radio group fills the KB field with a fraction of the current file size,
 * and the width and height fields can be linked so that typing one fills the other through the
 * handler. Confirm runs the work on a new thread: toEnlarge resizes and saves the bitmap and then
 * calls compress, which either forwards the file or runs Tiny toward the target. Choosing a
 * picture first asks for camera and storage permissions through AndPermission with request code
 * 100, and only then opens the picker with request code 1000.
 */
package com.dalteren.conversion.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.dalteren.conversion.R;
import com.dalteren.conversion.basics.BaseActivity;
import com.dalteren.conversion.util.FileSizeUtil;
import com.dalteren.conversion.util.MyGlideEngine;
import com.dalteren.conversion.util.PicTransformUtil;
import com.dalteren.conversion.util.ProgressUtils;
import com.dalteren.conversion.util.UtilsStyle;
import com.dalteren.conversion.view.CustomerToast;
import com.dalteren.conversion.view.TipsDialog2;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.CaptureStrategy;
import com.zxy.tiny.Tiny;
import com.zxy.tiny.callback.FileCallback;

import java.io.File;
import java.util.List;

/**
 * Implements the radio group listener itself, so each size preset goes straight to
 * onCheckedChanged.
 */
public class Compress2Activity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * These view fields are filled, and cleared again, by Compress2Activity_ViewBinding; select,
     * link, back and confirm also get click listeners there that call onClick.
     */
    @BindView(R.id.compress2_rootview)
    LinearLayout compress2Rootview;
    @BindView(R.id.compress2_select)
    TextView compress2Select;
    @BindView(R.id.compress2_pic)
    ImageView compress2Pic;
    @BindView(R.id.compress2_pic_show)
    RelativeLayout compress2PicShow;
    @BindView(R.id.compress2_pic_size)
    TextView compress2PicSize;
    @BindView(R.id.compress2_pic_width)
    TextView compress2PicWidth;
    @BindView(R.id.compress2_pic_height)
    TextView compress2PicHeight;
    @BindView(R.id.compress2_rg)
    RadioGroup compress2Rg;
    @BindView(R.id.compress2_data)
    EditText compress2Data;
    @BindView(R.id.compress2_new_width)
    EditText compress2NewWidth;
    @BindView(R.id.compress2_link)
    ImageView compress2Link;
    @BindView(R.id.compress2_new_height)
    EditText compress2NewHeight;
    @BindView(R.id.compress2_input)
    RelativeLayout compress2Input;
    @BindView(R.id.compress2_bottom)
    RelativeLayout compress2Bottom;

    /**
     * Preferences file "userData"; initView reads the "showTips" key and the tips dialog's second
     * button writes it.
     */
    private SharedPreferences sp;

    /**
     * Set to the current instance in initView and never cleared in this class, so it keeps
     * pointing at the last instance that ran initView.
     */
    public static Activity compress2Activity;
    /**
     * Holds the picked image's path; the checks below treat the empty string as "no picture
     * chosen" and show a toast instead of working.
     */
    private String picPath = "";
    /**
     * Scroll offset built up while the soft keyboard is open; computePosition adds to it and
     * resets it to 0 when the keyboard hides.
     */
    private int scrollToPosition = 0;
    /**
     * Starts true, so width and height begin linked; the link icon's click listener flips it and
     * swaps the icon.
     */
    private boolean isLink = true;
    /**
     * Set only while linked, by the focus listeners; the width watcher sends a message only when
     * isW is true and the height watcher only when isH is.
     */
    private boolean isW;
    private boolean isH;
    /**
     * Target size parsed on the UI thread in onClick and read by toEnlarge on the worker thread.
     */
    private int theWidth;
    private int theHeight;

    /**
     * Created with the no-argument constructor on the thread building the activity, so its
     * messages run there and may touch the views; what 0 derives height from width, what 1 derives
     * width from height, keeping the picture's aspect ratio.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==0){
                String width = compress2NewWidth.getText().toString().trim();
                // Clearing one field clears the other, so the pair is either both filled or both
                // empty.
                if (width.equals("")){
                    compress2NewHeight.setText("");
                }else {
                    int theWidth = Integer.parseInt(width);
                    // The full picture is decoded again on each message just to read its width and
                    // height.
                    Bitmap resultBitmap = BitmapFactory.decodeFile(picPath);
                    // Multiplying before dividing keeps precision; for a 400x300 picture and width
                    // 200, 300*200/400 gives 150, and any remainder is dropped by integer
                    // division.
                    int theHeight = resultBitmap.getHeight() * theWidth / resultBitmap.getWidth();
                    compress2NewHeight.setText(String.valueOf(theHeight));
                }
            }else if (msg.what == 1){
                // Mirror of the case above, with height driving width.
                String height = compress2NewHeight.getText().toString().trim();
                if (height.equals("")) {
                    compress2NewWidth.setText("");
                }else {
                    Bitmap resultBitmap = BitmapFactory.decodeFile(picPath);
                    int theHeight = Integer.parseInt(height);
                    // For a 400x300 picture and height 150, 400*150/300 gives width 200.
                    int theWidth = resultBitmap.getWidth() * theHeight / resultBitmap.getHeight();
                    compress2NewWidth.setText(String.valueOf(theWidth));
                }
            }
        }
    };

    @Override
    protected int getResourceId() {
        return R.layout.activity_compress2;
    }

    @Override
    protected void initView() {
        super.initView();
        //设置状态栏显示模式
        UtilsStyle.statusBarLightMode(this);
        // The "showTips" key in this file decides whether the tips dialog appears.
        sp = getSharedPreferences("userData", Context.MODE_PRIVATE);
        compress2Activity = this;
        // Registers the keyboard-scroll listener once per initView call.
        autoScrollView();
        initInput();
        compress2Rg.setOnCheckedChangeListener(this);
        // Null only while the key has never been written; since only the dialog's second button
        // writes it, the dialog appears on every start until that button is pressed.
        String showTips = sp.getString("showTips", null);
        if (showTips == null){
            tipsDialog();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Without a picture there is no size to take a fraction of, so only a toast is shown and
        // the checked button stays checked.
        if (!picPath.equals("")){

            //文件大小，单位KB
            double currentSize = FileSizeUtil.getFileOrFilesSize(picPath, 2);

            switch (checkedId){

                case R.id.compress2_25:
                    // Unit 2 gives the size in KB; a 200 KB file at 25% gives Math.round(50.0) =
                    // 50, written as a whole number.
                    String content = String.valueOf(Math.round(currentSize*0.25));
                    compress2Data.setText(content);
                    // Moves the cursor to the end of the new text.
                    compress2Data.setSelection(content.length());
                    break;

                case R.id.compress2_50:
                    String content2 = String.valueOf(Math.round(currentSize*0.5));
                    compress2Data.setText(content2);
                    compress2Data.setSelection(content2.length());
                    break;

                case R.id.compress2_75:
                    String content3 = String.valueOf(Math.round(currentSize*0.75));
                    compress2Data.setText(content3);
                    compress2Data.setSelection(content3.length());
                    break;

                case R.id.compress2_90:
                    String content4 = String.valueOf(Math.round(currentSize*0.9));
                    compress2Data.setText(content4);
                    compress2Data.setSelection(content4.length());
                    break;

            }

        }else {
            Toast.makeText(Compress2Activity.this,"请选择图片",Toast.LENGTH_SHORT).show();
        }
    }

    @OnClick({R.id.compress2_back, R.id.compress2_select, R.id.compress2_link,R.id.compress2_confirm})
    public void onClick(View view) {
        // Select does not open the picker directly; the picker opens from the permission listener
        // once the permissions are granted.
        switch (view.getId()) {
            case R.id.compress2_back:
                finish();
                break;

            case R.id.compress2_select:
                initPermission();
                break;

            case R.id.compress2_confirm:
                if (!picPath.equals("")){

                    String width = compress2NewWidth.getText().toString().trim();
                    String height = compress2NewHeight.getText().toString().trim();
                    // Decoded here on the UI thread and captured by the worker thread below.
                    Bitmap resultBitmap = BitmapFactory.decodeFile(picPath);

                    // Both sizes filled means resize and then compress, both empty means compress
                    // only, and exactly one filled is refused; with linking on, typing one field
                    // normally fills the other.
                    if (!width.equals("") && !height.equals("")){
                        //创建加载框
                        ProgressUtils.createLoadingDialog(this);
                        // Stored in fields before the thread starts, so toEnlarge sees the parsed
                        // values.
                        theWidth = Integer.parseInt(width);
                        theHeight = Integer.parseInt(height);
                        // The heavy work runs off the UI thread; the loading dialog created above
                        // is cancelled inside compress on every path.
                        new Thread() {
                            @Override
                            public void run() {
                                toEnlarge(resultBitmap);
                            }
                        }.start();
                    }else if (width.equals("") && height.equals("")){
                        //创建加载框
                        ProgressUtils.createLoadingDialog(this);
                        new Thread() {
                            @Override
                            public void run() {
                                compress(picPath);
                            }
                        }.start();
                    }else {
                        CustomerToast.showToast(Compress2Activity.this,"请输入宽或高");
                    }
                }else {
                    Toast.makeText(Compress2Activity.this,"请选择图片",Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }

    /**
     * Resizes the picked bitmap to theWidth x theHeight, saves it through
     * PicTransformUtil.getFile, and passes the saved path to compress so the KB target applies to
     * the resized file.
     */
    public void toEnlarge(Bitmap resultBitmap){

        Bitmap resizeBmp = PicTransformUtil.changeBitmapSize(resultBitmap, theWidth, theHeight);

        // Extension is the text after the last dot, e.g. "/sdcard/a.b.jpg" gives "jpg"; a path
        // with no dot gives the whole path, since lastIndexOf returns -1.
        String theType = picPath.substring(picPath.lastIndexOf(".")+1);

        // The large-screen flag from isTabletDevice is passed on to the save step.
        String thePath = PicTransformUtil.getFile(resizeBmp,theType,isTabletDevice(this)).getPath();

        compress(thePath);

    }

    /**
     * An empty target, or one larger than the file's current KB, hands the file on unchanged. A
     * target equal to or below it goes through Tiny at full quality with sampling kept, and a
     * failure there is shown. The loading dialog is cancelled on every path.
     */
    public void compress(final String filePath){

        // Target size in KB as typed; it is parsed as an int below, in both branches that use it.
        String theSize = compress2Data.getText().toString().trim();
        double currentSize = FileSizeUtil.getFileOrFilesSize(filePath, 2);
        if (theSize.equals("")){
            ProgressUtils.cancelLoadingDialog();
            Intent intent = new Intent(this, KeepActivity.class);
            intent.putExtra("thePath",filePath);
            startActivity(intent);
        }else if (Integer.parseInt(theSize)>currentSize){
            ProgressUtils.cancelLoadingDialog();
            Intent intent = new Intent(this, KeepActivity.class);
            intent.putExtra("thePath",filePath);
            startActivity(intent);
        }else {
            Tiny.FileCompressOptions options = new Tiny.FileCompressOptions();
            options.quality = 100;
            options.isKeepSampling = true;
            // Tiny works toward the parsed target size while keeping quality at 100.
            options.size = Integer.parseInt(theSize);

            Tiny.getInstance().source(filePath).asFile().withOptions(options).compress(new FileCallback() {
                @Override
                public void callback(boolean isSuccess, String outfile,Throwable t) {
                    ProgressUtils.cancelLoadingDialog();
                    // A failed compression comes with no output file.
                    if (!isSuccess) {
                        Toast.makeText(Compress2Activity.this, "压缩失败", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Compares the extensions of input and output; when Tiny writes a different
                    // extension, the output is passed through PicTransformUtil.createFile and that
                    // new path is forwarded instead.
                    String originalType = filePath.substring(filePath.lastIndexOf(".")+1);
                    String currentType = outfile.substring(outfile.lastIndexOf(".")+1);

                    if (originalType.equals(currentType)){
                        Intent intent = new Intent(Compress2Activity.this, KeepActivity.class);
                        intent.putExtra("thePath",outfile);
                        startActivity(intent);
                    }else {
                        File file = new File(outfile);
                        String thePath = PicTransformUtil.createFile(file).getPath();

                        Intent intent = new Intent(Compress2Activity.this, KeepActivity.class);
                        intent.putExtra("thePath",thePath);
                        startActivity(intent);
                    }
                }
            });

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the picker's request code 1000 is handled; cancelling the
        // picker leaves the previous picture and picPath as they were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1000:
                    compress2Select.setVisibility(View.GONE);
                    compress2PicShow.setVisibility(View.VISIBLE);

                    List<String> pathList = Matisse.obtainPathResult(data);
                    // The picker is limited to one selection, so the first path is the chosen
                    // picture.
                    picPath = pathList.get(0);

                    Log.e("tagad___",picPath);

                    // The decoded bitmap both fills the preview and supplies the width and height
                    // shown beside it.
                    Bitmap bitmap = BitmapFactory.decodeFile(picPath);
                    compress2Pic.setImageBitmap(bitmap);
                    double currentSize = FileSizeUtil.getFileOrFilesSize(picPath, 2);
                    // The KB size is shown as the raw double, followed by "KB".
                    compress2PicSize.setText(currentSize+"KB");
                    compress2PicWidth.setText(String.valueOf(bitmap.getWidth()));
                    compress2PicHeight.setText(String.valueOf(bitmap.getHeight()));
                    break;
            }
        }
    }


    /**
     * Focus decides which field drives the other, but only while linked; each field gets its text
     * watcher once, on its first focus (the tag marks it). When the handler writes the other
     * field, that field's watcher sees its own flag false and sends nothing, so the two fields
     * never update each other back and forth.
     */
    public void initInput(){
        compress2NewWidth.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    if (isLink){
                        isW = true;
                        isH = false;
                    }

                    if (v.getTag() != null) {
                        return;
                    }
                    v.setTag(Boolean.TRUE);
                    compress2NewWidth.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {

                            if (!picPath.equals("")){
                                if (isLink){
                                    if (isW){
                                        Message message = Message.obtain();
                                        message.what = 0;
                                        handler.sendMessage(message);
                                    }
                                }
                            }else {
                                Toast.makeText(Compress2Activity.this,"请选择图片",Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });


        compress2NewHeight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    if (isLink){
                        isW = false;
                        isH = true;
                    }

                    if (v.getTag() != null) {
                        return;
                    }
                    v.setTag(Boolean.TRUE);
                    compress2NewHeight.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {

                            if (!picPath.equals("")){

                                if (isLink){
                                    if (isH){
                                        Message message = Message.obtain();
                                        message.what = 1;
                                        handler.sendMessage(message);
                                    }
                                }

                            }else {
                                Toast.makeText(Compress2Activity.this,"请选择图片",Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });

        // Switches linking on and off; while unlinked the focus listeners leave isW and isH as
        // they were and neither watcher sends messages.
        compress2Link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isLink){
                    isLink = false;
                    compress2Link.setImageResource(R.mipmap.link_icon2);
                }else {
                    isLink = true;
                    compress2Link.setImageResource(R.mipmap.link_icon1);
                }
            }
        });

    }


    //权限检查
    private PermissionListener listener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, List<String> grantPermissions) {
            //权限申请成功回调
            if (requestCode == 100) {
                // Opens the picker for one image, with camera capture stored through the given
                // file provider authority; its result arrives in onActivityResult with request
                // code 1000.
                Matisse.from(Compress2Activity.this)
                        .choose(MimeType.ofImage(), false)
                        .capture(true)//是否可以拍照
                        .captureStrategy(new CaptureStrategy(true, "com.dalteren.conversion.PhotoPicker"))
                        .countable(true)
                        .maxSelectable(1)
                        .showSingleMediaType(true)
                        .theme(R.style.Matisse_Dracula)
                        .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                        .thumbnailScale(0.85f)
                        .imageEngine(new MyGlideEngine())
                        .forResult(1000);
                // Also creates the "aZip" folder on external storage when it is missing, right
                // after launching the picker.
                File zipfile = new File(Environment.getExternalStorageDirectory().getPath() + "/aZip/");// zip源文件夹路径
                if (!zipfile.exists()) {
                    zipfile.mkdirs();
                }
            }
        }

        // Only permissions denied with "don't ask again" lead to the settings dialog (request code
        // 103); an ordinary denial does nothing.
        @Override
        public void onFailed(int requestCode, List<String> deniedPermissions) {
            // 权限申请失败回调。
            if (AndPermission.hasAlwaysDeniedPermission(Compress2Activity.this, deniedPermissions)) {
                // 用默认的提示语。
                AndPermission.defaultSettingDialog(Compress2Activity.this, 103)
                        .setTitle("权限申请失败")
                        .setMessage("我们需要的一些权限被您拒绝或者系统发生错误申请失败，请您到设置页面手动授权，否则功能无法正常使用！")
                        .setPositiveButton("好，去设置")
                        .show();
            }
        }
    };


    /**
     * Request code 100 must match the check in the listener's onSucceed, otherwise the picker
     * never opens.
     */
    private void initPermission() {
        // 申请权限。
        AndPermission.with(this)
                .requestCode(100)
                .permission(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .send();
    }

    /**
     * Hands the system's answer to AndPermission, which calls onSucceed or onFailed on the
     * listener.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        /**
         * 将回调转为AndPermission.
         */
        AndPermission.onRequestPermissionsResult(requestCode, permissions, grantResults, listener);
    }


    //监听软键盘弹出
    private void autoScrollView() {
        // Runs on every layout pass of the root, including keyboard show and hide, so the scroll
        // offset is recomputed each time.
        compress2Rootview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //当布局的状态或者控件的可见性发生改变回调的接口
                computePosition();
            }
        });
    }

    //计算view位置以及是否被遮挡
    private void computePosition() {

        // Frame of the window that is still visible; its bottom moves up when the keyboard opens.
        Rect rect = new Rect();
        //获取root在窗体的可视区域
        compress2Rootview.getWindowVisibleDisplayFrame(rect);
        //获取root在窗体的不可视区域高度(被遮挡的高度)
        int rootInvisibleHeight = compress2Rootview.getRootView().getHeight() - rect.bottom;
        //若不可视区域高度大于150，则键盘显示
        if (rootInvisibleHeight > 150) {
            int[] location = new int[2];
            //获取遮挡屏
            //获取scrollToView在窗体的坐标,location[0]为x坐标，location[1]为y坐标
            compress2Bottom.getLocationInWindow(location);
            // Bottom edge of the bottom block in window coordinates.
            int linearY = location[1] + compress2Bottom.getHeight();
            //计算需要滚动的高度
            int srollHeight = linearY - rect.bottom;
            // For example, a block bottom at 1800 with the visible bottom at 1200 adds 600; the
            // block's position already reflects the current scroll, so later passes with the
            // keyboard still open add about 0 and the total holds.
            scrollToPosition += srollHeight;
        } else {
            //键盘隐藏
            scrollToPosition = 0;
        }
        // Applied on every pass, so hiding the keyboard scrolls back to 0.
        compress2Rootview.scrollTo(0, scrollToPosition);
    }

    //显示提示弹窗
    protected void tipsDialog() {
        final TipsDialog2 myDialog = new TipsDialog2(this);
        myDialog.show();
        // The window is fetched after the first show so its attributes can be styled.
        Window window = myDialog.getWindow();
        // A transparent window lets only the dialog's own layout show.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog can be closed only by its buttons.
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.show();

        //设置弹出框占屏幕宽度的3/4
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay();
        WindowManager.LayoutParams p = myDialog.getWindow().getAttributes();
        // Width comes from the default display's width; the height keeps the dialog's own value.
        p.width = (int) (d.getWidth() * 0.75);
        myDialog.getWindow().setAttributes(p);

        // The first button only closes the dialog, so it appears again on the next start.
        myDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });

        // The second button stores "yes" under "showTips", so initView's null check skips the
        // dialog from then on; commit writes synchronously.
        myDialog.setOnConfirmListener2(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("showTips", "yes");
                editor.commit();
                myDialog.dismiss();
            }
        });

    }

    // 判断是否属于大屏手机
    private boolean isTabletDevice(Context context) {
        // Masks out the screen-size bits; SCREENLAYOUT_SIZE_LARGE and XLARGE give true, small and
        // normal give false.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }



}
