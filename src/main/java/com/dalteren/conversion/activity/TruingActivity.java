/*
 * Lets the user pick up to nine images, shows each one as a page one screen wide in a horizontal
 * strip, and edits the current page with filters, brightness, contrast and saturation bars, or
 * cropping, then saves every page as a PNG file. Picking runs from initPermission through the
 * AndPermission listener to the Matisse picker and back into onActivityResult. That method builds
 * one page per path and fills bitmaps in the same order, so a child index in truingLl, an index in
 * bitmaps and currentPosition all refer to the same picture. Each page holds its ImageView at
 * child 0 and a hidden CropImageView at child 1, and every edit path reaches them by those
 * indices. Edits start from currentBitmap and replace the entry in bitmaps only when confirmed.
 * Confirming starts one thread per bitmap running getFile, which counts finished saves under a
 * lock and opens TransformKeepActivity once the count reaches the number of picked paths.
 */
package com.dalteren.conversion.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import cn.dorvevio.photoedit.crop.CropImageView;
import cn.dorvevio.photoedit.enhance.PhotoEnhance;
import cn.dorvevio.photoedit.filters.NativeFilter;

import com.dalteren.conversion.R;
import com.dalteren.conversion.adapter.CropSizeAdapter;
import com.dalteren.conversion.basics.BaseActivity;
import com.dalteren.conversion.bean.TransformResultBean;
import com.dalteren.conversion.util.MyGlideEngine;
import com.dalteren.conversion.util.PicCompress;
import com.dalteren.conversion.util.ProgressUtils;
import com.dalteren.conversion.util.ScreenUtils;
import com.dalteren.conversion.util.UtilsStyle;
import com.dalteren.conversion.view.CustomGridView;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TruingActivity extends BaseActivity {

    /**
     * Shown until pictures are picked; onActivityResult hides it and shows truingPicShow in its
     * place.
     */
    @BindView(R.id.truing_select)
    LinearLayout truingSelect;
    /**
     * Strip of pages, one RelativeLayout per picked picture, with the picture at child 0 and its
     * CropImageView at child 1.
     */
    @BindView(R.id.truing_ll)
    LinearLayout truingLl;
    /**
     * Scrolled to currentPosition * screenWidth on each page change; its touch listener is swapped
     * to block swiping while the inline crop menu is open.
     */
    @BindView(R.id.truing_sv)
    HorizontalScrollView truingSv;
    @BindView(R.id.truing_last_pic)
    ImageView truingLastPic;
    @BindView(R.id.truing_next_pic)
    ImageView truingNextPic;
    @BindView(R.id.truing_pic_show)
    RelativeLayout truingPicShow;
    @BindView(R.id.truing_crop_cgv)
    CustomGridView truingCropCgv;
    /**
     * Inline crop menu opened by truing_crop; while it is visible, the previous and next buttons
     * are disabled.
     */
    @BindView(R.id.truing_crop_mune)
    LinearLayout truingCropMune;
    private CropSizeAdapter adapter;
    /**
     * Paths returned by the picker. Every edit button checks that it is not empty, and getFile
     * compares its size with the finished-save count.
     */
    private List<String> pathList = new ArrayList<>();
    /**
     * Committed picture for each page, index-aligned with the children of truingLl. Edits write
     * here only when confirmed, and the save loop reads from here.
     */
    private List<Bitmap> bitmaps = new ArrayList<>();
    /**
     * Beans for saved files, cleared before each save run and filled by worker threads inside
     * getFile's synchronized block.
     */
    private List<TransformResultBean> result = new ArrayList<>();
    /**
     * Index of the page shown; every edit path reads the page and the bitmap at this index.
     */
    private int currentPosition = 0;
    /**
     * Width of each page and also the scroll step from one page to the next.
     */
    private int screenWidth;
    private NativeFilter nativeFilters = new NativeFilter();
    /**
     * Built afresh each time the adjust sheet opens, from the picture the sheet opened with.
     */
    private PhotoEnhance photoEnhance;
    /**
     * currentBitmap is the picture an edit starts from and the one cancel redraws. filterBitmap
     * and truingBitmap hold the pending filter and adjust results until yes commits them.
     * cropCornerBitmap is the handle image for every crop view.
     */
    private Bitmap currentBitmap, filterBitmap, cropCornerBitmap, truingBitmap;
    /**
     * Size of currentBitmap, taken when the filter sheet opens; updatePicture sizes its pixel
     * array from these two values.
     */
    private int srcWidth;
    private int srcHeight;
    /**
     * Key for the switch in updatePicture; 1314 selects the gray case, the same key the second
     * filter tile sets.
     */
    private int filterType = 1314;
    /**
     * Shared by all three seek bars: onProgressChanged stores the value and onStopTrackingTouch
     * hands it to photoEnhance, so it holds the value of whichever bar moved last.
     */
    private int currentProgress = 0;
    /**
     * Number of save threads that have finished, whether or not they saved. It is reset before
     * each run and changed only under synchronized(this).
     */
    private int keepSuccessNum;
    /**
     * Static reference to the running instance, set in initView.
     */
    public static Activity truingActivity;

    @Override
    protected int getResourceId() {
        return R.layout.activity_truing;
    }

    @Override
    protected void initView() {
        super.initView();
        UtilsStyle.statusBarLightMode(this);
        truingActivity = this;
        screenWidth = ScreenUtils.getScreenWidth(this);
        // Decoded once and reused as the corner handle of every crop view this screen sets up.
        cropCornerBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.crop_button);
        List<String> data_list = new ArrayList<>();
        // The position of each label here is what the item listener below tests, so adding or
        // reordering a label means changing the matching branch.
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
        truingCropCgv.setAdapter(adapter);
        truingCropCgv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Item order must match data_list. 0 puts the crop view back to the whole picture
                // and hides it, 1 is a free crop, and 2 to 8 fix the ratio of the label at the same
                // position.
                adapter.setDefSelect(i);
                if (i == 0) {
                    // Crop view of the current page; hiding it leaves only the page's ImageView in
                    // sight.
                    RelativeLayout rl = (RelativeLayout) truingLl.getChildAt(currentPosition);
                    CropImageView cropIv = (CropImageView) rl.getChildAt(1);
                    cropIv.setFixedAspectRatio(false);
                    cropIv.setVisibility(View.GONE);
                } else if (i == 1) {
                    RelativeLayout rl = (RelativeLayout) truingLl.getChildAt(currentPosition);
                    CropImageView cropIv = (CropImageView) rl.getChildAt(1);
                    cropIv.setVisibility(View.VISIBLE);
                    cropIv.setCropOverlayCornerBitmap(cropCornerBitmap);
                    // Reloads the crop view from currentBitmap so the frame starts over the whole
                    // current picture.
                    cropIv.setImageBitmap(currentBitmap);
                    cropIv.setGuidelines(1);
                    cropIv.setFixedAspectRatio(false);
                } else if (i == 2) {
                    RelativeLayout rl = (RelativeLayout) truingLl.getChildAt(currentPosition);
                    CropImageView cropIv = (CropImageView) rl.getChildAt(1);
                    cropIv.setVisibility(View.VISIBLE);
                    cropIv.setCropOverlayCornerBitmap(cropCornerBitmap);
                    cropIv.setImageBitmap(currentBitmap);
                    cropIv.setGuidelines(1);
                    cropIv.setFixedAspectRatio(true);
                    // Ratios are passed scaled up, so 10:10 gives the same shape as the 1:1 label
                    // at this position.
                    cropIv.setAspectRatio(10, 10);
                } else if (i == 3) {
                    RelativeLayout rl = (RelativeLayout) truingLl.getChildAt(currentPosition);
                    CropImageView cropIv = (CropImageView) rl.getChildAt(1);
                    cropIv.setVisibility(View.VISIBLE);
                    cropIv.setCropOverlayCornerBitmap(cropCornerBitmap);
                    cropIv.setImageBitmap(currentBitmap);
                    cropIv.setGuidelines(1);
                    cropIv.setFixedAspectRatio(true);
                    // 30:40 matches the 3:4 label; width over height is 0.75.
                    cropIv.setAspectRatio(30, 40);
                } else if (i == 4) {
                    RelativeLayout rl = (RelativeLayout) truingLl.getChildAt(currentPosition);
                    CropImageView cropIv = (CropImageView) rl.getChildAt(1);
                    cropIv.setVisibility(View.VISIBLE);
                    cropIv.setCropOverlayCornerBitmap(cropCornerBitmap);
                    cropIv.setImageBitmap(currentBitmap);
                    cropIv.setGuidelines(1);
                    cropIv.setFixedAspectRatio(true);
                    cropIv.setAspectRatio(40, 30);
                } else if (i == 5) {
                    RelativeLayout rl = (RelativeLayout) truingLl.getChildAt(currentPosition);
                    CropImageView cropIv = (CropImageView) rl.getChildAt(1);
                    cropIv.setVisibility(View.VISIBLE);
                    cropIv.setCropOverlayCornerBitmap(cropCornerBitmap);
                    cropIv.setImageBitmap(currentBitmap);
                    cropIv.setGuidelines(1);
                    cropIv.setFixedAspectRatio(true);
                    // 160:90 keeps the shape of the 16:9 label, a width about 1.78 times the
                    // height.
                    cropIv.setAspectRatio(160, 90);
                } else if (i == 6) {
                    RelativeLayout rl = (RelativeLayout) truingLl.getChildAt(currentPosition);
                    CropImageView cropIv = (CropImageView) rl.getChildAt(1);
                    cropIv.setVisibility(View.VISIBLE);
                    cropIv.setCropOverlayCornerBitmap(cropCornerBitmap);
                    cropIv.setImageBitmap(currentBitmap);
                    cropIv.setGuidelines(1);
                    cropIv.setFixedAspectRatio(true);
                    cropIv.setAspectRatio(90, 160);
                } else if (i == 7) {
                    RelativeLayout rl = (RelativeLayout) truingLl.getChildAt(currentPosition);
                    CropImageView cropIv = (CropImageView) rl.getChildAt(1);
                    cropIv.setVisibility(View.VISIBLE);
                    cropIv.setCropOverlayCornerBitmap(cropCornerBitmap);
                    cropIv.setImageBitmap(currentBitmap);
                    cropIv.setGuidelines(1);
                    cropIv.setFixedAspectRatio(true);
                    cropIv.setAspectRatio(40, 50);
                } else if (i == 8) {
                    RelativeLayout rl = (RelativeLayout) truingLl.getChildAt(currentPosition);
                    CropImageView cropIv = (CropImageView) rl.getChildAt(1);
                    cropIv.setVisibility(View.VISIBLE);
                    cropIv.setCropOverlayCornerBitmap(cropCornerBitmap);
                    cropIv.setImageBitmap(currentBitmap);
                    cropIv.setGuidelines(1);
                    cropIv.setFixedAspectRatio(true);
                    cropIv.setAspectRatio(50, 40);
                }
            }
        });
    }

    /**
     * Opens a bottom sheet for the current page. lable 0 readies the filters, 1 the adjust bars
     * and any other value the crop grid. Each mode keeps its result apart until yes writes it into
     * bitmaps, while both close buttons drop it. Every handler reads currentPosition at the moment
     * it runs.
     */
    public void menuDialog(int lable) {
        // Refreshes the starting picture from the committed list, so a new sheet builds on earlier
        // confirmed edits.
        currentBitmap = bitmaps.get(currentPosition);
        final Dialog dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        View inflate = LayoutInflater.from(this).inflate(R.layout.bag_dialog, null);
        RelativeLayout close1 = inflate.findViewById(R.id.truing_nemu_close1);
        ImageView close2 = inflate.findViewById(R.id.truing_nemu_close2);
        ImageView yes = inflate.findViewById(R.id.truing_nemu_yes);
        HorizontalScrollView truingFilterShow = inflate.findViewById(R.id.truing_filter_show);
        SeekBar truingBrightness = inflate.findViewById(R.id.truing_brightness);
        final TextView truingBrightnessProgress = inflate.findViewById(R.id.truing_brightness_progress);
        SeekBar truingContrast = inflate.findViewById(R.id.truing_contrast);
        final TextView truingContrastProgress = inflate.findViewById(R.id.truing_contrast_progress);
        SeekBar truingSaturation = inflate.findViewById(R.id.truing_saturation);
        final TextView truingSaturationProgress = inflate.findViewById(R.id.truing_saturation_progress);
        LinearLayout truingAdjustShow = inflate.findViewById(R.id.truing_adjust_show);
        CustomGridView truingCropGv = inflate.findViewById(R.id.truing_crop_gv);
        TextView filter0 = inflate.findViewById(R.id.truing_filter0);
        TextView filter1 = inflate.findViewById(R.id.truing_filter1);
        TextView filter2 = inflate.findViewById(R.id.truing_filter2);
        TextView filter3 = inflate.findViewById(R.id.truing_filter3);
        TextView filter4 = inflate.findViewById(R.id.truing_filter4);
        TextView filter5 = inflate.findViewById(R.id.truing_filter5);
        TextView filter6 = inflate.findViewById(R.id.truing_filter6);
        TextView filter7 = inflate.findViewById(R.id.truing_filter7);
        // Mode 0 changes no visibility. It sets filterBitmap so that yes with no tile tapped
        // commits the picture unchanged, and it records the size updatePicture needs.
        if (lable == 0) {
            filterBitmap = currentBitmap;
            srcWidth = currentBitmap.getWidth();
            srcHeight = currentBitmap.getHeight();
        } else if (lable == 1) {
            truingFilterShow.setVisibility(View.GONE);
            truingAdjustShow.setVisibility(View.VISIBLE);
            truingCropGv.setVisibility(View.GONE);
            // Each bar runs from 0 to 255 and starts at 128, near the middle of that range.
            truingBrightness.setMax(255);
            truingBrightness.setProgress(128);
            truingContrast.setMax(255);
            truingContrast.setProgress(128);
            truingSaturation.setMax(255);
            truingSaturation.setProgress(128);
            // Built from the picture as it was when the dialog opened, so every bar acts on that
            // picture; yes with no bar moved keeps it as it is.
            truingBitmap = currentBitmap;
            photoEnhance = new PhotoEnhance(currentBitmap);
        } else {
            truingFilterShow.setVisibility(View.GONE);
            truingAdjustShow.setVisibility(View.GONE);
            truingCropGv.setVisibility(View.VISIBLE);
        }
        // Only the number label follows the drag; the picture is rebuilt once, when the finger
        // lifts, from the value last stored in currentProgress.
        truingBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                truingBrightnessProgress.setText(String.valueOf(i));
                currentProgress = i;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                photoEnhance.setBrightness(currentProgress);
                // handleImage takes up the setting of the type it is given.
                truingBitmap = photoEnhance.handleImage(PhotoEnhance.Enhance_Brightness);
                RelativeLayout rl = (RelativeLayout) truingLl.getChildAt(currentPosition);
                ImageView iv = (ImageView) rl.getChildAt(0);
                // Shown on the page at once, but bitmaps changes only when yes is tapped.
                iv.setImageBitmap(truingBitmap);
            }
        });
        truingContrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                truingContrastProgress.setText(String.valueOf(i));
                currentProgress = i;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Same pattern as brightness: the value stored during the drag is applied, and the
                // result is kept in truingBitmap.
                photoEnhance.setContrast(currentProgress);
                truingBitmap = photoEnhance.handleImage(PhotoEnhance.Enhance_Contrast);
                RelativeLayout rl = (RelativeLayout) truingLl.getChildAt(currentPosition);
                ImageView iv = (ImageView) rl.getChildAt(0);
                iv.setImageBitmap(truingBitmap);
            }
        });
        truingSaturation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                truingSaturationProgress.setText(String.valueOf(i));
                currentProgress = i;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saturation follows the same steps, so truingBitmap always holds the latest
                // result of any of the three bars.
                photoEnhance.setSaturation(currentProgress);
                truingBitmap = photoEnhance.handleImage(PhotoEnhance.Enhance_Saturation);
                RelativeLayout rl = (RelativeLayout) truingLl.getChildAt(currentPosition);
                ImageView iv = (ImageView) rl.getChildAt(0);
                iv.setImageBitmap(truingBitmap);
            }
        });
        // The first tile undoes any filter: it resets the pending result to the opening picture
        // and redraws it.
        filter0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterBitmap = currentBitmap;
                RelativeLayout rl = (RelativeLayout) truingLl.getChildAt(currentPosition);
                ImageView iv = (ImageView) rl.getChildAt(0);
                iv.setImageBitmap(currentBitmap);
            }
        });
        filter1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each remaining tile only sets a key and reruns updatePicture at full strength
                // 1f, so taps replace one another rather than stacking.
                filterType = 1314;
                updatePicture(1f);
            }
        });
        filter2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterType = 1317;
                updatePicture(1f);
            }
        });
        filter3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterType = 1318;
                updatePicture(1f);
            }
        });
        filter4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterType = 1321;
                updatePicture(1f);
            }
        });
        filter5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 1315 selects the mosaic branch, where strength 1f becomes a block value of 30.
                filterType = 1315;
                updatePicture(1f);
            }
        });
        filter6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterType = 1316;
                updatePicture(1f);
            }
        });
        filter7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterType = 1322;
                updatePicture(1f);
            }
        });
        // Both close buttons discard the pending result and leave bitmaps untouched. The filter
        // and adjust modes redraw the opening picture, while the crop mode only hides the crop
        // view.
        close1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (lable == 0) {
                    RelativeLayout rl = (RelativeLayout) truingLl.getChildAt(currentPosition);
                    ImageView iv = (ImageView) rl.getChildAt(0);
                    iv.setImageBitmap(currentBitmap);
                } else if (lable == 1) {
                    RelativeLayout rl = (RelativeLayout) truingLl.getChildAt(currentPosition);
                    ImageView iv = (ImageView) rl.getChildAt(0);
                    iv.setImageBitmap(currentBitmap);
                } else {
                    RelativeLayout rl = (RelativeLayout) truingLl.getChildAt(currentPosition);
                    CropImageView cropIv = (CropImageView) rl.getChildAt(1);
                    cropIv.setVisibility(View.GONE);
                }
                dialog.dismiss();
            }
        });
        // Same handling as close1, for the second close control.
        close2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (lable == 0) {
                    RelativeLayout rl = (RelativeLayout) truingLl.getChildAt(currentPosition);
                    ImageView iv = (ImageView) rl.getChildAt(0);
                    iv.setImageBitmap(currentBitmap);
                } else if (lable == 1) {
                    RelativeLayout rl = (RelativeLayout) truingLl.getChildAt(currentPosition);
                    ImageView iv = (ImageView) rl.getChildAt(0);
                    iv.setImageBitmap(currentBitmap);
                } else {
                    RelativeLayout rl = (RelativeLayout) truingLl.getChildAt(currentPosition);
                    CropImageView cropIv = (CropImageView) rl.getChildAt(1);
                    cropIv.setVisibility(View.GONE);
                }
                dialog.dismiss();
            }
        });
        // In the filter and adjust modes the page already shows what gets stored here; only the
        // crop mode has to set the ImageView itself.
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (lable == 0) {
                    // Commits the edit for this page. currentBitmap keeps the previous picture
                    // until the page changes, a dialog opens again or the crop menu opens.
                    bitmaps.set(currentPosition, filterBitmap);
                } else if (lable == 1) {
                    bitmaps.set(currentPosition, truingBitmap);
                } else {
                    RelativeLayout rl = (RelativeLayout) truingLl.getChildAt(currentPosition);
                    CropImageView cropIv = (CropImageView) rl.getChildAt(1);
                    // Cut from whatever picture and frame the page's crop view holds at this
                    // moment.
                    Bitmap cropImageBitmap = cropIv.getCroppedImage();
                    cropIv.setVisibility(View.GONE);
                    ImageView iv = (ImageView) rl.getChildAt(0);
                    iv.setImageBitmap(cropImageBitmap);
                    bitmaps.set(currentPosition, cropImageBitmap);
                }
                dialog.dismiss();
            }
        });
        dialog.setContentView(inflate);
        Window dialogWindow = dialog.getWindow();
        // Pinned to the bottom at full width with no vertical offset, and not closed by touches
        // outside, so the sheet ends through its own buttons.
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.y = 0;
        dialogWindow.setAttributes(lp);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Saves one bitmap as a PNG under DCIM/Camera on external storage, then reports to the shared
     * completion count. truing_confirm calls it on a separate worker thread for each bitmap.
     */
    public void getFile(Bitmap b) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value 80; the whole encoding is held in
        // memory before it is written.
        b.compress(Bitmap.CompressFormat.PNG, 80, baos);
        // A random UUID name keeps saves running in parallel from picking the same file.
        String fileName = UUID.randomUUID().toString() + ".png";
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + fileName);
        // A failed write is printed and the picture is not listed, but it is still counted below,
        // so the loading dialog still closes.
        boolean saved = false;
        try {
            file.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                InputStream is = new ByteArrayInputStream(baos.toByteArray());
                int x = 0;
                // Copies the encoded bytes in chunks of up to 102,400 bytes; a 250,000-byte image
                // takes three reads of 102,400, 102,400 and 45,200.
                byte[] buffer = new byte[1024 * 100];
                while ((x = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, x);
                }
                fos.close();
            }
            saved = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 多个线程同时保存，计数与结果列表需同步
        synchronized (this) {
            // Completion is counted against pathList.size(), so the next screen opens only once
            // every selected picture has passed through this block, and only if all were saved.
            // The result list fills in the order the threads finish, not the order the pictures
            // were picked.
            if (saved) {
                // Width and height are stored as strings giving the saved bitmap's pixel size.
                result.add(new TransformResultBean(file.getPath(), fileName, String.valueOf(b.getWidth()), String.valueOf(b.getHeight())));
            }
            keepSuccessNum++;
            if (keepSuccessNum == pathList.size()) {
                // Only the thread that brings the count level with pathList.size() closes the
                // dialog and decides the outcome; with 3 paths, the third thread to finish does
                // it.
                ProgressUtils.cancelLoadingDialog();
                if (result.size() < pathList.size()) {
                    // This runs on a worker thread, so the toast is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TruingActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                Intent intent = new Intent(this, TransformKeepActivity.class);
                // The list is passed as Serializable so the next screen receives every saved bean
                // in one extra.
                intent.putExtra("result_data", (Serializable) result);
                intent.putExtra("title", "图片精修");
                startActivity(intent);
            }
        }
    }

    @OnClick({R.id.truing_back, R.id.truing_select, R.id.truing_adjust, R.id.truing_crop, R.id.truing_filter, R.id.truing_last_pic, R.id.truing_next_pic, R.id.truing_confirm, R.id.truing_crop_close1, R.id.truing_crop_close2, R.id.truing_crop_yes})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.truing_back:
                finish();
                break;
            case R.id.truing_select:
                // Asks for camera and storage access; the picker opens from the permission
                // listener once access is granted.
                initPermission();
                break;
            case R.id.truing_adjust:
                if (pathList.size() > 0) {
                    // Adjust opens the sheet in mode 1 and filter opens it in mode 0.
                    menuDialog(1);
                } else {
                    Toast.makeText(this, "请选择图片", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.truing_filter:
                if (pathList.size() > 0) {
                    menuDialog(0);
                } else {
                    Toast.makeText(this, "请选择图片", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.truing_crop:
                if (pathList.size() > 0) {
                    // The crop sizes cut currentBitmap, so it takes up the page's committed edits,
                    // and so does the page's crop view, which 确定 cuts whatever size is chosen.
                    currentBitmap = bitmaps.get(currentPosition);
                    RelativeLayout rl = (RelativeLayout) truingLl.getChildAt(currentPosition);
                    ((CropImageView) rl.getChildAt(1)).setImageBitmap(currentBitmap);
                    truingCropMune.setVisibility(View.VISIBLE);
                    // While cropping, the page buttons are disabled and the strip's touch listener
                    // consumes every touch, so the crop stays on the page where it started.
                    truingLastPic.setEnabled(false);
                    truingNextPic.setEnabled(false);
                    truingSv.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            return true;
                        }
                    });
                } else {
                    Toast.makeText(this, "请选择图片", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.truing_last_pic:
                // Moves back one page and wraps from the first to the last; with 3 pages, 0
                // becomes 2 and the scroll target is 2 * screenWidth.
                if (currentPosition > 0) {
                    currentPosition--;
                } else {
                    currentPosition = truingLl.getChildCount() - 1;
                }
                truingSv.smoothScrollTo(currentPosition * screenWidth, 0);
                // Loads the new page's committed picture as the starting point for the next edit.
                currentBitmap = bitmaps.get(currentPosition);
                break;
            case R.id.truing_next_pic:
                // Moves forward one page and wraps from the last page to the first.
                if (currentPosition < truingLl.getChildCount() - 1) {
                    currentPosition++;
                } else {
                    currentPosition = 0;
                }
                truingSv.smoothScrollTo(currentPosition * screenWidth, 0);
                currentBitmap = bitmaps.get(currentPosition);
                break;
            case R.id.truing_confirm:
                if (pathList.size() == 0) {
                    Toast.makeText(this, "请选择图片", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Resets the results and the counter before any thread starts, so a second confirm
                // counts from zero.
                result.clear();
                keepSuccessNum = 0;
                ProgressUtils.createLoadingDialog(this);
                // One thread per picture, each saving on its own; getFile gathers their outcomes
                // under a lock.
                for (int i = 0; i < bitmaps.size(); i++) {
                    final int finalI = i;
                    new Thread() {
                        @Override
                        public void run() {
                            // finalI fixes the loop index for this thread, so each thread saves
                            // its own entry.
                            getFile(bitmaps.get(finalI));
                        }
                    }.start();
                }
                break;
            // Closing the crop menu leaves bitmaps as it was, hides the crop view and hands
            // touches back to the scroll view by returning false.
            case R.id.truing_crop_close1:
            case R.id.truing_crop_close2:
                truingCropMune.setVisibility(View.GONE);
                RelativeLayout rl1 = (RelativeLayout) truingLl.getChildAt(currentPosition);
                CropImageView cropIv1 = (CropImageView) rl1.getChildAt(1);
                cropIv1.setVisibility(View.GONE);
                truingLastPic.setEnabled(true);
                truingNextPic.setEnabled(true);
                truingSv.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return false;
                    }
                });
                break;
            // Commits the crop the same way the sheet's yes does in crop mode, then turns paging
            // back on.
            case R.id.truing_crop_yes:
                truingCropMune.setVisibility(View.GONE);
                RelativeLayout rl2 = (RelativeLayout) truingLl.getChildAt(currentPosition);
                CropImageView cropIv2 = (CropImageView) rl2.getChildAt(1);
                Bitmap cropImageBitmap = cropIv2.getCroppedImage();
                cropIv2.setVisibility(View.GONE);
                ImageView iv = (ImageView) rl2.getChildAt(0);
                iv.setImageBitmap(cropImageBitmap);
                bitmaps.set(currentPosition, cropImageBitmap);
                truingLastPic.setEnabled(true);
                truingNextPic.setEnabled(true);
                truingSv.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return false;
                    }
                });
                break;
        }
    }

    /**
     * Applies the filter keyed by filterType to currentBitmap, the picture the sheet opened with,
     * and shows the result on the current page as filterBitmap. The tiles are alternatives, so a
     * tap never builds on the previous filter. A key without a case leaves dataResult null.
     */
    private void updatePicture(float progress) {
        // One int per pixel; a 1080 x 1440 picture needs 1,555,200 entries.
        int pix[] = new int[srcWidth * srcHeight];
        // A stride of srcWidth packs the rows back to back, starting from the top-left corner.
        currentBitmap.getPixels(pix, 0, srcWidth, 0, 0, srcWidth, srcHeight);
        int dataResult[] = null;
        switch (filterType) {
            case 1314:
                dataResult = nativeFilters.gray(pix, srcWidth, srcHeight, progress);
                break;
            case 1315:
                // Block size scales with strength; the tiles pass 1f, giving (int)(30 * 1f) = 30.
                int mosatic = (int) (30 * progress);
                dataResult = nativeFilters.mosatic(pix, srcWidth, srcHeight, mosatic);
                break;
            case 1316:
                dataResult = nativeFilters.nostalgic(pix, srcWidth, srcHeight, progress);
                break;
            case 1317:
                dataResult = nativeFilters.lomo(pix, srcWidth, srcHeight, progress);
                break;
            case 1318:
                dataResult = nativeFilters.comics(pix, srcWidth, srcHeight, progress);
                break;
            case 1321:
                dataResult = nativeFilters.brown(pix, srcWidth, srcHeight, progress);
                break;
            case 1322:
                dataResult = nativeFilters.sketchPencil(pix, srcWidth, srcHeight, progress);
                break;
        }
        // Rebuilt at the source size, so the filtered picture replaces the original pixel for
        // pixel.
        filterBitmap = Bitmap.createBitmap(dataResult, srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        RelativeLayout rl = (RelativeLayout) truingLl.getChildAt(currentPosition);
        ImageView iv = (ImageView) rl.getChildAt(0);
        iv.setImageBitmap(filterBitmap);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 is the request code passed to forResult in the permission listener.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1000:
                    truingSelect.setVisibility(View.GONE);
                    truingPicShow.setVisibility(View.VISIBLE);
                    pathList = Matisse.obtainPathResult(data);
                    for (int i = 0; i < pathList.size(); i++) {
                        RelativeLayout relativeLayout = new RelativeLayout(this);
                        // Each page is exactly one screen wide, which is what makes
                        // currentPosition * screenWidth land on a page boundary.
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                        relativeLayout.setLayoutParams(layoutParams);
                        relativeLayout.setGravity(Gravity.CENTER);
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                        // Decodes the file that PicCompress.getimage2 returns for the path; the
                        // page's ImageView and crop view then share this one bitmap object.
                        Bitmap bitmap = BitmapFactory.decodeFile(PicCompress.getimage2(pathList.get(i)).getPath());
                        ImageView iv = new ImageView(this);
                        iv.setLayoutParams(lp);
                        iv.setImageBitmap(bitmap);
                        relativeLayout.addView(iv);
                        // Starts hidden over the picture with a free ratio; it sits at child 1
                        // because it is added second.
                        CropImageView cropIv = new CropImageView(this);
                        cropIv.setLayoutParams(lp);
                        cropIv.setCropOverlayCornerBitmap(cropCornerBitmap);
                        cropIv.setImageBitmap(bitmap);
                        cropIv.setGuidelines(1);
                        cropIv.setFixedAspectRatio(false);
                        cropIv.setVisibility(View.GONE);
                        relativeLayout.addView(cropIv);
                        truingLl.addView(relativeLayout);
                        // Appended in the same order as the pages, so the indices of bitmaps and
                        // truingLl stay in step.
                        bitmaps.add(bitmap);
                    }
                    // Primes the starting picture for the first edit.
                    currentBitmap = bitmaps.get(currentPosition);
                    break;
            }
        }
    }

    //动态权限申请成功后的功能
    private PermissionListener listener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, List<String> grantedPermissions) {
            // 权限申请成功回调。
            switch (requestCode) {
                // 100 is the request code that initPermission sends.
                case 100:
                    // Images only, with camera capture through the given file provider authority
                    // and a numbered pick of up to nine images; the result comes back through
                    // onActivityResult.
                    Matisse.from(TruingActivity.this)
                            .choose(MimeType.ofImage(), false)
                            .capture(true)
                            .captureStrategy(new CaptureStrategy(true, "com.dalteren.conversion.PhotoPicker"))
                            .countable(true)
                            .maxSelectable(9)
                            .showSingleMediaType(true)
                            .theme(R.style.Matisse_Dracula)
                            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                            .thumbnailScale(0.85f)
                            .imageEngine(new MyGlideEngine())
                            .forResult(1000);
                    // Makes sure an aZip folder exists at the root of external storage; mkdirs
                    // also creates any missing parent folders.
                    File zipfile = new File(Environment.getExternalStorageDirectory().getPath() + "/aZip/");
                    if (!zipfile.exists()) {
                        zipfile.mkdirs();
                    }
                    break;
            }
        }

        @Override
        public void onFailed(int requestCode, List<String> deniedPermissions) {
            // 权限申请失败回调。
            if (AndPermission.hasAlwaysDeniedPermission(TruingActivity.this, deniedPermissions)) { // 有权限没有通过，需要跳转到设置中手动开启。
                // Once a permission is denied for good, asking again cannot succeed, so the user
                // is shown a dialog that leads to the settings screen, using request code 103.
                AndPermission
                        .defaultSettingDialog(TruingActivity.this, 103)
                        .setTitle("权限申请失败")
                        .setMessage("我们需要的一些权限被您拒绝或者系统发生错误申请失败，请您到设置页面手动授权，否则功能无法正常使用！")
                        .setPositiveButton("好，去设置")
                        .show();
            }
        }
    };

    // 申请相机与存储权限
    private void initPermission() {
        // Request code 100 ties the answer to the case in the listener's onSucceed.
        AndPermission.with(this)
                .requestCode(100)
                .permission(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .send();
    }

    // 将权限申请结果交给AndPermission处理
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The listener hears the permission result only through this call.
        AndPermission.onRequestPermissionsResult(requestCode, permissions, grantResults, listener);
    }
}
