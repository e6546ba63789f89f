/*
 * Login screen. Its fields are bound by ButterKnife, and initView opens the "userData"
 * preferences. The confirm button sends the account and password as a map through the Retrofit
 * service. The reply body is parsed with Gson into a TipsBean: code 1 means the data field holds
 * the token, which is saved before the screen closes; any other code shows the server's message. A
 * transport failure shows a fixed toast.
 */
package com.dalteren.conversion.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.dalteren.conversion.R;
import com.dalteren.conversion.basics.BaseActivity;
import com.dalteren.conversion.bean.TipsBean;
import com.dalteren.conversion.networkconfig.ApiManager;
import com.dalteren.conversion.util.UtilsStyle;
import com.dalteren.conversion.view.CustomerToast;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 登录. The server checks the account and password and answers with a token, which is stored as
 * "token" in "userData" for the save, zip and order screens. A refused entry shows the server's
 * message.
 */
public class LoginActivity extends BaseActivity {
    @BindView(R.id.login_account)
    EditText loginAccount;
    @BindView(R.id.login_password)
    EditText loginPassword;
    private SharedPreferences sp;

    @Override
    protected int getResourceId() {
        return R.layout.activity_login;
    }

    @Override
    protected void initView() {
        super.initView();
        UtilsStyle.statusBarLightMode(this);
        // Opened here so that sp is ready before the callbacks in login use it.
        sp = getSharedPreferences("userData", Context.MODE_PRIVATE);
    }

    @OnClick({R.id.login_back, R.id.login_confirm})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_back:
                finish();
                break;
            case R.id.login_confirm:
                login();
                break;
        }
    }

    private void login() {
        Map<String, String> map = new HashMap<>();
        // The account is trimmed of surrounding spaces; the password is sent exactly as typed.
        map.put("account", loginAccount.getText().toString().trim());
        map.put("password", loginPassword.getText().toString());
        // enqueue runs the request off the main thread, and on Android, Retrofit delivers these
        // callbacks on the main thread, where the toasts and finish run.
        ApiManager.getInstence().getDailyService().login(map).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Any exception while reading or parsing the body is only printed, and the
                    // screen stays as it is.
                    String json = response.body().string();
                    TipsBean bean = new Gson().fromJson(json, TipsBean.class);
                    if (bean.getCode() == 1) {
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("token", bean.getData());
                        // commit writes synchronously, so the token is stored before the screen
                        // closes.
                        editor.commit();
                        Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        CustomerToast.showToast(LoginActivity.this, bean.getMsg());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Reached for transport errors such as no connection; a refusal by the server
                // comes through onResponse instead.
                Toast.makeText(LoginActivity.this, "服务器无响应", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
