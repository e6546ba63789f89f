/*
 * Lets a user pick a VIP price plan and pay for it through the Alipay SDK. On start it loads the
 * price list into a grid and preselects the second entry, and each tap then updates the chosen id
 * and price. Confirm sends a user without a token to the login screen. Otherwise it runs three
 * steps in order: create an order for the chosen id, fetch order info for that order id, then run
 * PayTask.payV2 on a worker thread. The pay result is posted back to mHandler on the main thread.
 * The steps share state through vipId and the token in the userData preferences.
 */
package com.dalteren.conversion.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.dalteren.conversion.R;
import com.dalteren.conversion.adapter.VipPriceListAdapter;
import com.dalteren.conversion.alipay.PayResult;
import com.dalteren.conversion.basics.BaseActivity;
import com.dalteren.conversion.bean.AlipayBean;
import com.dalteren.conversion.bean.MemberPriceBean;
import com.dalteren.conversion.bean.OrderBean;
import com.dalteren.conversion.networkconfig.ApiManager;
import com.dalteren.conversion.util.ProgressUtils;
import com.dalteren.conversion.util.UtilsStyle;
import com.dalteren.conversion.view.CustomGridView;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OpenVipActivity extends BaseActivity {
    @BindView(R.id.open_vip_gv)
    CustomGridView openVipGv;
    private VipPriceListAdapter adapter;
    /**
     * Id of the selected plan as a string. It stays null until the price list has loaded, so a
     * confirm before then passes a null id to createOrder.
     */
    private String vipId;
    private String price;
    private SharedPreferences sp;
    /**
     * Tag for the Message posted from the pay thread, so mHandler can tell payment results apart
     * from other messages.
     */
    private static final int SDK_PAY_FLAG = 1001;
    @Override
    protected int getResourceId() {
        return R.layout.activity_open_vip;
    }
    @Override
    protected void initView() {
        super.initView();
        UtilsStyle.statusBarLightMode(OpenVipActivity.this);
        // This is the same userData file that SetActivity clears on logout. Its token decides
        // between the login branch and the order branch in onClick.
        sp = getSharedPreferences("userData", Context.MODE_PRIVATE);
        vipPrice();
    }
    @OnClick({R.id.open_vip_back, R.id.open_vip_confirm})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.open_vip_back:
                finish();
                break;
            case R.id.open_vip_confirm:
                // A missing token is treated as logged out: the login screen opens and no order is
                // created.
                String  token = sp.getString("token",null);
                if(token==null){
                    startActivity(new Intent(OpenVipActivity.this,LoginActivity.class));
                }else{
                    createOrder();
                }
                break;
        }
    }
    private void vipPrice() {
        Map<String, String> map = new HashMap<>();
        map.put("pay_type","1");
        ApiManager.getInstence().getDailyService().vipPrice(map).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // On Android, Retrofit delivers this callback on the main thread, so the
                    // adapter and toast calls below need no thread switch. A null body throws here
                    // and ends in the catch, which only logs.
                    String json = response.body().string();
                    MemberPriceBean priceBean = new Gson().fromJson(json, MemberPriceBean.class);
                    if (priceBean.getCode() == 1) {
                        adapter = new VipPriceListAdapter(OpenVipActivity.this,priceBean.getData());
                        openVipGv.setAdapter(adapter);
                        // Index 1, the second plan, is preselected and its id and price are
                        // stored, so the list needs at least two entries. With fewer, get(1)
                        // throws, the catch logs it and vipId stays null.
                        adapter.setDefSelect(1);
                        vipId = String.valueOf(priceBean.getData().get(1).getId());
                        price = priceBean.getData().get(1).getPrice();
                        // The listener captures priceBean, so a tapped position indexes the same
                        // list the adapter shows, one to one.
                        openVipGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                adapter.setDefSelect(position);
                                vipId = String.valueOf(priceBean.getData().get(position).getId());
                                price = priceBean.getData().get(position).getPrice();

                            }
                        });

                    } else {
                        Toast.makeText(OpenVipActivity.this, priceBean.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(OpenVipActivity.this, "服务器无响应", Toast.LENGTH_SHORT).show();
            }
        });
    }
    private void createOrder() {
        Map<String, String> map = new HashMap<>();
        map.put("id", vipId);
        map.put("paytype","1");
        // The token goes in as its own argument, and the map carries the plan id and pay type 1.
        ApiManager.getInstence().getDailyService().createOrder(sp.getString("token", null), map).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String json = response.body().string();
                    OrderBean orderBean = new Gson().fromJson(json, OrderBean.class);
                    if (orderBean.getCode() == 1) {
                        // On success the server's order id is passed to the next step; the screen
                        // does not change until the Alipay result comes back.
                        alipay(orderBean.getData().getOrder_id());
                    } else {
                        Toast.makeText(OpenVipActivity.this, orderBean.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(OpenVipActivity.this, "服务器无响应", Toast.LENGTH_SHORT).show();
            }
        });
    }
    private void alipay(String order_id) {
        // The loading dialog is cancelled in both callbacks, so it covers only this request and
        // not the SDK payment that follows.
        ProgressUtils.createLoadingDialog(OpenVipActivity.this);
        ApiManager.getInstence().getDailyService().alipay(order_id).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                ProgressUtils.cancelLoadingDialog();
                try {
                    String json = response.body().string();
                    AlipayBean orderBean = new Gson().fromJson(json, AlipayBean.class);
                    // The data string from the reply is handed straight to the SDK as the order
                    // info for payV2.
                    toAlipay(orderBean.getData());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                ProgressUtils.cancelLoadingDialog();
                Toast.makeText(OpenVipActivity.this, "服务器无响应", Toast.LENGTH_SHORT).show();
            }
        });
    }
    private void toAlipay(final String orderInfo) {
        Log.e("orderInfo",orderInfo);
        // payV2 blocks until the user leaves the Alipay flow, so it runs on a new thread. Passing
        // true asks the SDK to show its own loading indicator.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(OpenVipActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                // The result goes through mHandler because the toasts and finish() in the handler
                // must run on the main thread.
                mHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * The handler is created while the activity is constructed on the main thread, so it is bound
     * to the main looper and handleMessage runs there.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @SuppressWarnings("unchecked")
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // This cast matches what the pay thread puts in obj, which is the Map returned
                    // by payV2.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    Log.e("Pay","Pay:"+resultInfo);
                    String resultStatus = payResult.getResultStatus();
                    // Only status "9000" is treated as success and closes the screen. Every other
                    // status shows the failure toast and keeps the screen open.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(OpenVipActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(OpenVipActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well; here that does
            // nothing more.
            return false;
        }
    });
}
