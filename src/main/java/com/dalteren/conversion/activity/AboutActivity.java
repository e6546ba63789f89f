/*
 * Shows the installed version name and a contact mailbox fetched from the server, which a long
 * press copies to the clipboard, and lets the user ask the server whether a newer version exists.
 * initView fills in the version and starts the about request, and the update button starts the
 * version request. Both go through ApiManager's daily service as asynchronous Retrofit calls whose
 * raw bodies are parsed with Gson. A code of 1 means success, any other code shows the server's
 * msg, and network failure or any parsing error shows a no-response toast.
 */
package com.dalteren.conversion.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.dalteren.conversion.R;
import com.dalteren.conversion.basics.BaseActivity;
import com.dalteren.conversion.bean.AboutBean;
import com.dalteren.conversion.bean.VersionBean;
import com.dalteren.conversion.networkconfig.ApiManager;
import com.dalteren.conversion.util.APKVersionCodeUtils;
import com.dalteren.conversion.util.UpdateUtil;
import com.dalteren.conversion.view.CustomerToast;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AboutActivity extends BaseActivity {


    @BindView(R.id.about_version)
    TextView aboutVersion;
    @BindView(R.id.about_mailbox)
    TextView aboutMailbox;

    /**
     * The ids bound by the BindView fields above must exist in this layout.
     */
    @Override
    protected int getResourceId() {
        return R.layout.activity_about;
    }

    @Override
    protected void initView() {
        super.initView();
        // The version name comes from the local package, not the server, so it shows even when the
        // about request fails.
        aboutVersion.setText(APKVersionCodeUtils.getVerName(this));
        about();
    }

    @OnClick({R.id.about_back, R.id.about_update})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.about_back:
                finish();
                break;
            case R.id.about_update:
                getVersion();
                break;
        }
    }

    private void about() {
        // The about request sends no parameters, so the map stays empty.
        Map<String, String> map = new HashMap<>();
        ApiManager.getInstence().getDailyService().getAboutUs(map).enqueue(new Callback<ResponseBody>() {
            // Retrofit delivers this callback on the Android main thread, so views and toasts are
            // used directly.
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {

                // A null body on a non-2xx reply, bad JSON, or fewer than two data entries all end
                // in the catch, which says the server gave no answer.
                try {
                    // string() reads the whole body at once, and the body can be read only once.
                    String string = response.body().string();
                    Gson gson = new Gson();
                    AboutBean aboutBean = gson.fromJson(string, AboutBean.class);
                    if (aboutBean.getCode() == 1) {
                        // The second entry of the contact list holds the mailbox
                        final String mailbox = aboutBean.getData().get(1).getNumber();
                        aboutMailbox.setText(mailbox);
                        // The listener is attached only after a successful reply, so the mailbox
                        // can't be copied before the server has returned it.
                        aboutMailbox.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this);
                                builder.setItems(new String[]{getResources().getString(R.string.contact_us_copy)}, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // This is android.text.ClipboardManager, whose setText
                                        // puts the mailbox on the clipboard as plain text.
                                        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                        cmb.setText(mailbox);
                                        Toast.makeText(AboutActivity.this, "已复制", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                builder.show();
                                // Returning true consumes the long press, so no ordinary click
                                // follows it.
                                return true;
                            }
                        });
                    } else {
                        // Any code other than 1 shows the server's own message and leaves the
                        // mailbox text unchanged.
                        CustomerToast.showToast(AboutActivity.this, aboutBean.getMsg());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    CustomerToast.showToast(AboutActivity.this, "服务器无响应");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Reached on transport errors such as no connection, while HTTP error replies go
                // to onResponse instead.
                CustomerToast.showToast(AboutActivity.this, "服务器无响应");
            }
        });
    }

    /**
     * Asks the server whether this installed version is out of date and either starts the update
     * or reports the result.
     */
    private void getVersion() {
        Map<String, String> map = new HashMap<>();
        // The server compares ver_nod, the installed version, with the latest; the reply's
        // is_update flag alone decides whether the update flow starts.
        map.put("appname", "图片转换");
        map.put("type", "1");
        map.put("ver_nod", APKVersionCodeUtils.getVerName(this));
        ApiManager.getInstence().getDailyService().getVersion(map).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // As with the about request, a non-2xx reply has a null body, so the resulting
                // exception lands in the catch below.
                try {
                    String string = response.body().string();
                    Gson gson = new Gson();
                    VersionBean versionBean = gson.fromJson(string, VersionBean.class);
                    if (versionBean.getCode() == 1) {
                        if (versionBean.getData().getIs_update() == 1) {
                            // UpdateUtil is created only for what its constructor does, with the
                            // download URL and version number from the reply, and the instance is
                            // not kept.
                            new UpdateUtil(AboutActivity.this, versionBean.getData().getUrl(), versionBean.getData().getVer_no(), true);
                        } else {
                            // Reached when is_update holds any value other than 1.
                            Toast.makeText(AboutActivity.this, "已是最新版本", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(AboutActivity.this, versionBean.getMsg(), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(AboutActivity.this, "服务器无响应", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Transport failures get the same no-response message as parsing errors.
                Toast.makeText(AboutActivity.this, "服务器无响应", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
