/*
 * Shows an image passed in as a Base64 string held on the application object, and can save it to
 * the device. When launched with from equal to "0", it also appends that string to the list stored
 * under myPictureData in the myData store. Any other from value only hides the home button.
 */
package com.dalteren.conversion.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.dalteren.conversion.BaseApplication;
import com.dalteren.conversion.R;
import com.dalteren.conversion.basics.BaseActivity;
import com.dalteren.conversion.bean.MyDataBean;
import com.dalteren.conversion.util.DonwloadSaveImg;
import com.dalteren.conversion.util.ListDataSave;

import java.util.ArrayList;
import java.util.List;

public class PicturePreviewActivity extends BaseActivity {

    @BindView(R.id.picture_preview_iv)
    ImageView picturePreviewIv;
    @BindView(R.id.picture_preview_home)
    LinearLayout picturePreviewHome;
    private String from;
    ListDataSave dataSave;
    private List<MyDataBean> listBean;
    private Bitmap mBitmap;
    @Override
    protected int getResourceId() {
        return R.layout.activity_picture_preview;
    }

    @Override
    protected void initView() {
        super.initView();
        dataSave = new ListDataSave(this, "myData");
        listBean = new ArrayList<>();
        Intent intent = getIntent();
        if (intent != null) {
            from = intent.getStringExtra("from");
            // The image comes through BaseApplication rather than the Intent, so the caller must
            // set the temp string before starting this screen.
            String str = BaseApplication.getInstance().getTempString();
            byte[] decodedString = Base64.decode(str, Base64.DEFAULT);
            mBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            picturePreviewIv.setImageBitmap(mBitmap);
            // The "from" extra must be present, or equals throws. Each launch with "0" appends a
            // new entry built from the same Base64 string, so opening the same image twice stores
            // it twice.
            if (from.equals("0")) {
                listBean = dataSave.getDataList("myPictureData");
                listBean.add(new MyDataBean(str,0,true));
                dataSave.setDataList("myPictureData", listBean);
            }else {
                picturePreviewHome.setVisibility(View.GONE);
            }
        }
    }

    @OnClick({R.id.picture_preview_back, R.id.picture_preview_home, R.id.picture_preview_keep})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.picture_preview_back:
                finish();
                break;
            case R.id.picture_preview_home:
                finish();
                break;
            case R.id.picture_preview_keep:
                // BitmapFactory returns null when the bytes cannot be decoded, and in that case
                // saving is skipped.
                if (mBitmap!=null){
                    DonwloadSaveImg.donwloadImg(PicturePreviewActivity.this, mBitmap,
                            0);
                }
                break;
        }
    }
}
