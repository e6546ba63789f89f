/*
 * Settings screen with three actions: back, logout and account cancellation, the last two each
 * behind a confirm dialog. Logout only clears the userData preferences on the device. Cancellation
 * first calls the cancelAccount endpoint with the stored token. Only when the server answers code
 * 1 does it clear userData and delete the myData and myData2 stores. Both dialogs are set up the
 * same way: transparent background, no dismissal on an outside touch, and a width of 80% of the
 * display.
 */
package com.dalteren.conversion.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import butterknife.OnClick;

import com.google.gson.Gson;
import com.dalteren.conversion.R;
import com.dalteren.conversion.basics.BaseActivity;
import com.dalteren.conversion.bean.TipsBean;
import com.dalteren.conversion.networkconfig.ApiManager;
import com.dalteren.conversion.util.ListDataSave;
import com.dalteren.conversion.util.UtilsStyle;
import com.dalteren.conversion.view.CancellationDialog;
import com.dalteren.conversion.view.CustomerToast;
import com.dalteren.conversion.view.QuitDialog;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SetActivity extends BaseActivity {
    /**
     * The userData preferences hold the login token that other screens read.
     */
    private SharedPreferences sp;
    @Override
    protected int getResourceId() {
        return R.layout.activity_set;
    }

    @Override
    protected void initView() {
        super.initView();
        UtilsStyle.statusBarLightMode(SetActivity.this);
        sp = getSharedPreferences("userData", Context.MODE_PRIVATE);
    }
    @OnClick({R.id.set_back, R.id.set_cancellation, R.id.set_quit})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.set_back:
                finish();
                break;
            case R.id.set_cancellation:
                cancellationDialog();
                break;
            case R.id.set_quit:
                quitDialog();
                break;
        }
    }
    protected void quitDialog() {
        final QuitDialog myDialog = new QuitDialog(this);
        myDialog.show();
        Window window = myDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.show();
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay();
        WindowManager.LayoutParams p = myDialog.getWindow().getAttributes();
        // The dialog width is 80% of the display width; for example, a 1080-pixel display gives
        // 1080 × 0.8 = 864 pixels. The height is left as the dialog's layout sets it.
        p.width = (int) (d.getWidth() * 0.8);
        myDialog.getWindow().setAttributes(p);
        myDialog.setOnCancelListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
        myDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clear() removes every key in userData, including the token, so screens that
                // check the token then treat the user as logged out. apply() writes in the
                // background.
                SharedPreferences.Editor editor = sp.edit();
                editor.clear();
                editor.apply();
                myDialog.dismiss();
                finish();
            }
        });
    }
    protected void cancellationDialog() {
        final CancellationDialog myDialog = new CancellationDialog(this);
        myDialog.show();
        Window window = myDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.show();
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay();
        WindowManager.LayoutParams p = myDialog.getWindow().getAttributes();
        p.width = (int) (d.getWidth() * 0.8);
        myDialog.getWindow().setAttributes(p);
        myDialog.setOnCancelListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
        myDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes at once, and the outcome is reported later by a toast from the
                // network callback.
                cancellation();
                myDialog.dismiss();
            }
        });
    }
    private void cancellation() {
        Map<String, String> map = new HashMap<>();
        // The map is empty; only the token argument identifies the account.
        ApiManager.getInstence().getDailyService().cancelAccount(sp.getString("token",null), map).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String json = response.body().string();
                    TipsBean bean = new Gson().fromJson(json, TipsBean.class);
                    // Only code 1 wipes local data. Any other code shows the server's message and
                    // leaves the stored data in place.
                    if (bean.getCode() == 1) {
                        CustomerToast.showToast(SetActivity.this, bean.getMsg());
                        SharedPreferences.Editor editor = sp.edit();
                        editor.clear();
                        editor.apply();
                        // Besides userData, both ListDataSave stores are deleted, so saved lists
                        // such as myPictureData, written by PicturePreviewActivity into myData,
                        // are removed too.
                        ListDataSave dataSave = new ListDataSave(SetActivity.this, "myData");
                        dataSave.deleteSp();
                        ListDataSave dataSave2 = new ListDataSave(SetActivity.this, "myData2");
                        dataSave2.deleteSp();
                        finish();
                    } else {
                        CustomerToast.showToast(SetActivity.this, bean.getMsg());
                    }
                } catch (Exception e) {
                    // A null body or JSON that cannot be parsed ends up here and shows the same
                    // no-response toast as a network failure.
                    e.printStackTrace();
                    CustomerToast.showToast(SetActivity.this, "服务器无响应");
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomerToast.showToast(SetActivity.this, "服务器无响应");
            }
        });
    }
}
