/*
 * Retrofit interface for the backend. Each method posts a form-encoded body to its path under the
 * base URL that ApiManager sets, and returns a Call that has not yet run, whose raw body the
 * caller reads. Every method but alipay takes its fields as a free map; alipay sends a single
 * order_id field.
 */
package com.dalteren.conversion.networkconfig;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * The backend's calls. Each reply is JSON with code (1 = success), msg and data; the screens parse
 * it themselves. Calls for a signed-in user carry its token in the "token" header.
 */
public interface DailyService {

    @FormUrlEncoded
    @POST("api/login")
    Call<ResponseBody> login(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("api/tips")
    Call<ResponseBody> getTips(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("api/aboutUs")
    Call<ResponseBody> getAboutUs(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("api/version")
    Call<ResponseBody> getVersion(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("api/vipPrice")
    Call<ResponseBody> vipPrice(@FieldMap Map<String, String> map);

    /**
     * The token header must hold the token that login returned, so this call only works after
     * login.
     */
    @FormUrlEncoded
    @POST("api/createOrder")
    Call<ResponseBody> createOrder(@Header("token") String token, @FieldMap Map<String, String> map);

    /**
     * Unlike the other order and account calls, this one sends no token header; the order id alone
     * names the payment.
     */
    @FormUrlEncoded
    @POST("api/alipay")
    Call<ResponseBody> alipay(@Field("order_id") String orderId);

    @FormUrlEncoded
    @POST("api/userInfo")
    Call<ResponseBody> getUserInfo(@Header("token") String token, @FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("api/reduceTrial")
    Call<ResponseBody> reduceTrial(@Header("token") String token, @FieldMap Map<String, String> map);

    /**
     * Uses the same token header as the other calls for a signed-in user.
     */
    @FormUrlEncoded
    @POST("api/cancelAccount")
    Call<ResponseBody> cancelAccount(@Header("token") String token, @FieldMap Map<String, String> map);
}
