/*
 * Lays out each image from the launching intent as a screen-wide page in a horizontal scroll view,
 * each page holding a CropImageView. The user picks a crop preset from a grid, pages through the
 * images and confirms. On confirm, each page is cropped on its own thread and written to a file,
 * and the collected results open TransformKeepActivity. The lists imageList and dataList and the
 * children of cropLl are filled in the same order, and all code reaches a page's image by that
 * shared index. A static reference to this screen is set in initView and cleared in onDestroy.
 */
package com.dalteren.conversion.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.dalteren.conversion.R;
import com.dalteren.conversion.adapter.CropSizeAdapter;
import com.dalteren.conversion.basics.BaseActivity;
import com.dalteren.conversion.bean.CropBean2;
import com.dalteren.conversion.bean.TransformResultBean;
import com.dalteren.conversion.util.PicTransformUtil;
import com.dalteren.conversion.util.ProgressUtils;
import com.dalteren.conversion.util.ScreenUtils;
import com.dalteren.conversion.view.CropImageView;
import com.dalteren.conversion.view.CustomGridView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 裁剪界面
 */
public class CropActivity extends BaseActivity {

    /**
     * Child i is a LinearLayout whose only child is the CropImageView for image i; every lookup
     * uses getChildAt(i).getChildAt(0), so this nesting has to be kept.
     */
    @BindView(R.id.crop_ll)
    LinearLayout cropLl;

    /**
     * Static reference so other screens can finish this one. It is set in initView and cleared
     * when this screen is destroyed.
     */
    public static Activity cropActivity;
    @BindView(R.id.crop_pic_gv)
    CustomGridView cropPicGv;
    /**
     * One entry per image, holding the original pixel width and height as strings plus the file
     * path; it feeds the size labels and re-decoding when a preset changes.
     */
    private List<CropBean2> imageList = new ArrayList<>();
    /**
     * Supplies each image's name for the crop results, indexed like imageList.
     */
    private List<TransformResultBean> dataList;
    /**
     * Used both as each page's width and as the scroll step, so page i starts at i * screenWidth.
     */
    private int screenWidth;
    @BindView(R.id.crop_sv)
    HorizontalScrollView cropSv;
    /**
     * Index of the page shown; both arrows wrap it around the ends.
     */
    private int currentPosition = 0;
    @BindView(R.id.crop_width)
    TextView cropWidth;
    @BindView(R.id.crop_height)
    TextView cropHeight;
    private CropSizeAdapter adapter;
    /**
     * Filled by the worker threads while they hold the lock on this activity, and cleared at each
     * confirm; entries follow the order the threads finish, not page order.
     */
    private List<TransformResultBean> result = new ArrayList<>();
    /**
     * Counts finished crops under the same lock; the thread that brings it to imageList.size()
     * opens the next screen.
     */
    private int keepSuccessNum;

    @Override
    protected int getResourceId() {
        return R.layout.activity_crop;
    }

    @Override
    protected void initView() {
        super.initView();
        // Stored first so other screens can finish this one.
        cropActivity = this;
        screenWidth = ScreenUtils.getScreenWidth(this);
        Intent intent = getIntent();
        if (intent != null) {
            dataList = (List<TransformResultBean>) intent.getSerializableExtra("result_data");
            for (int i = 0; i < dataList.size(); i++) {
                LinearLayout linearLayout = new LinearLayout(this);
                // Pages exactly one screen wide make smoothScrollTo(position * screenWidth) land
                // on page boundaries.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                linearLayout.setLayoutParams(layoutParams);
                linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                // The full bitmap is decoded here, and its size is stored as the labels shown for
                // this image.
                Bitmap bitmap = BitmapFactory.decodeFile(dataList.get(i).getPath());
                imageList.add(new CropBean2(String.valueOf(bitmap.getWidth()), String.valueOf(bitmap.getHeight()), dataList.get(i).getPath()));

                CropImageView civ = new CropImageView(this);
                // The pair 200, 300 is the one preset 1 uses, which is the preset highlighted by
                // default below.
                civ.setDrawable(bitmap, 200, 300);
                civ.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Asks the parent chain, including the scroll view, not to intercept this
                        // gesture, so a drag on the crop view is not taken as a page scroll;
                        // returning false lets the crop view handle the event itself.
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        return false;
                    }
                });
                linearLayout.addView(civ);
                cropLl.addView(linearLayout);
            }
            cropWidth.setText(imageList.get(0).getWidth());
            cropHeight.setText(imageList.get(0).getHeight());
        }

        // A label's index in this list is the position tested in onItemClick, so reordering it
        // means reordering those branches.
        List<String> data_list = new ArrayList<String>();
        data_list.add("原尺寸");
        data_list.add("自由裁剪");
        data_list.add("1:1");
        data_list.add("3:4");
        data_list.add("4:3");
        data_list.add("16:9");
        data_list.add("9:16");
        data_list.add("4:5");
        data_list.add("5:4");

        adapter = new CropSizeAdapter(this, data_list);
        cropPicGv.setAdapter(adapter);
        // Highlights preset 1 to match the 200, 300 pair every page was given in the loop above.
        adapter.setDefSelect(1);
        cropPicGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no images, the click neither changes the highlight nor touches any view.
                if (imageList.size() != 0){
                    adapter.setDefSelect(position);
                    // Preset 0 passes each bitmap's own width and height. The other presets pass a
                    // fixed pair whose ratio matches the label, e.g. position 3 ("3:4") gives 300,
                    // 400 and position 5 ("16:9") gives 1600, 900.
                    if (position == 0){
                        int count = cropLl.getChildCount();
                        for (int i = 0;i < count;i++){
                            CropImageView civ = (CropImageView) ((LinearLayout) cropLl.getChildAt(i)).getChildAt(0);
                            // Each preset change decodes every image file from disk again, one
                            // bitmap per page.
                            Bitmap bitmap = BitmapFactory.decodeFile(imageList.get(i).getPath());
                            civ.setDrawable(bitmap,bitmap.getWidth(),bitmap.getHeight());
                        }
                    }else if (position == 1){
                        for (int i = 0;i < imageList.size();i++){
                            CropImageView civ = (CropImageView) ((LinearLayout) cropLl.getChildAt(i)).getChildAt(0);
                            Bitmap bitmap = BitmapFactory.decodeFile(imageList.get(i).getPath());
                            civ.setDrawable(bitmap,200,300);
                        }
                    }else if (position == 2){
                        for (int i = 0;i < imageList.size();i++){
                            CropImageView civ = (CropImageView) ((LinearLayout) cropLl.getChildAt(i)).getChildAt(0);
                            Bitmap bitmap = BitmapFactory.decodeFile(imageList.get(i).getPath());
                            civ.setDrawable(bitmap,200,200);
                        }
                    }else if (position == 3){
                        for (int i = 0;i < imageList.size();i++){
                            CropImageView civ = (CropImageView) ((LinearLayout) cropLl.getChildAt(i)).getChildAt(0);
                            Bitmap bitmap = BitmapFactory.decodeFile(imageList.get(i).getPath());
                            civ.setDrawable(bitmap,300,400);
                        }
                    }else if (position == 4){
                        for (int i = 0;i < imageList.size();i++){
                            CropImageView civ = (CropImageView) ((LinearLayout) cropLl.getChildAt(i)).getChildAt(0);
                            Bitmap bitmap = BitmapFactory.decodeFile(imageList.get(i).getPath());
                            civ.setDrawable(bitmap,400,300);
                        }
                    }else if (position == 5){
                        for (int i = 0;i < imageList.size();i++){
                            CropImageView civ = (CropImageView) ((LinearLayout) cropLl.getChildAt(i)).getChildAt(0);
                            Bitmap bitmap = BitmapFactory.decodeFile(imageList.get(i).getPath());
                            civ.setDrawable(bitmap,1600,900);
                        }
                    }else if (position == 6){
                        for (int i = 0;i < imageList.size();i++){
                            CropImageView civ = (CropImageView) ((LinearLayout) cropLl.getChildAt(i)).getChildAt(0);
                            Bitmap bitmap = BitmapFactory.decodeFile(imageList.get(i).getPath());
                            civ.setDrawable(bitmap,900,1600);
                        }
                    }else if (position == 7){
                        for (int i = 0;i < imageList.size();i++){
                            CropImageView civ = (CropImageView) ((LinearLayout) cropLl.getChildAt(i)).getChildAt(0);
                            Bitmap bitmap = BitmapFactory.decodeFile(imageList.get(i).getPath());
                            civ.setDrawable(bitmap,400,500);
                        }
                    }else if (position == 8){
                        for (int i = 0;i < imageList.size();i++){
                            CropImageView civ = (CropImageView) ((LinearLayout) cropLl.getChildAt(i)).getChildAt(0);
                            Bitmap bitmap = BitmapFactory.decodeFile(imageList.get(i).getPath());
                            civ.setDrawable(bitmap,500,400);
                        }
                    }
                }
            }
        });
    }

    @OnClick({R.id.crop_back, R.id.crop_confirm, R.id.crop_last_pic, R.id.crop_next_pic})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.crop_back:
                finish();
                break;
            case R.id.crop_confirm:
                if (imageList.size() > 0){
                    result.clear();
                    keepSuccessNum = 0;
                    // Shown here and closed only by the last worker thread to finish.
                    ProgressUtils.createLoadingDialog(this);
                    for (int i = 0;i < cropLl.getChildCount();i++){
                        // A final copy of the loop index, so each anonymous thread keeps its own
                        // page index.
                        int finalI = i;
                        new Thread(){
                            @Override
                            public void run() {
                                CropImageView civ = (CropImageView) ((LinearLayout) cropLl.getChildAt(finalI)).getChildAt(0);
                                // Each thread reads its own page's crop and writes it to a file
                                // through PicTransformUtil, and the returned file path goes into
                                // the result.
                                Bitmap croppedImage = civ.getCropImage();
                                String thePath = PicTransformUtil.getFile(croppedImage).getPath();
                                // 多个线程同时写入结果，需同步
                                synchronized (CropActivity.this) {
                                    result.add(new TransformResultBean(thePath,dataList.get(finalI).getImageName(),String.valueOf(croppedImage.getWidth()),String.valueOf(croppedImage.getHeight())));
                                    keepSuccessNum++;
                                    // With 3 images, the first two threads to finish only add
                                    // their results; the third sees 3 == 3, closes the dialog and
                                    // starts TransformKeepActivity with all three.
                                    if (keepSuccessNum == imageList.size()) {
                                        ProgressUtils.cancelLoadingDialog();
                                        Intent intent = new Intent(CropActivity.this, TransformKeepActivity.class);
                                        // The list is an ArrayList, so it can be passed as a
                                        // serializable extra.
                                        intent.putExtra("result_data", (Serializable) result);
                                        intent.putExtra("title", "格式转换");
                                        startActivity(intent);
                                    }
                                }
                            }
                        }.start();
                    }
                }else {
                    Toast.makeText(this,"请选择图片",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.crop_last_pic:
                // Back from page 0 wraps to the last page: with 4 pages it goes to 3 and scrolls
                // to 3 * 1080 = 3240 on a 1080 px screen.
                if (currentPosition > 0) {
                    currentPosition--;
                } else {
                    currentPosition = cropLl.getChildCount() - 1;
                }
                cropSv.smoothScrollTo(currentPosition * screenWidth, 0);
                cropWidth.setText(imageList.get(currentPosition).getWidth());
                cropHeight.setText(imageList.get(currentPosition).getHeight());
                break;
            case R.id.crop_next_pic:
                // Forward from the last page wraps to page 0, and the labels show that image's
                // original size.
                if (currentPosition < cropLl.getChildCount() - 1) {
                    currentPosition++;
                } else {
                    currentPosition = 0;
                }
                cropSv.smoothScrollTo(currentPosition * screenWidth, 0);
                cropWidth.setText(imageList.get(currentPosition).getWidth());
                cropHeight.setText(imageList.get(currentPosition).getHeight());
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if the field still points to this instance, so a newer instance's reference
        // is not wiped when an older one is destroyed.
        if (cropActivity == this) {
            cropActivity = null;
        }
    }
}
