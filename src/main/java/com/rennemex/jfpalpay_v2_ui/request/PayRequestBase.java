/*
 * Holds the shared HTTP client, builds the JSON envelope the server expects and posts it
 * asynchronously. buildSignedRequest and buildEncryptedBody put a sign, aesKey and body from
 * DSSDKNativeSupport next to plain metadata such as appCode, bizCode, orgCode, timestamp and
 * sdkInfo. postWithRetry then sends that string and turns network errors, unusable replies and
 * server results into ResponseCallback calls. Timeouts and the retry budget are static, so
 * setTimeoutAndRetry on any instance changes them for all, and only a payCode of "pay_00" switches
 * to the fast timeouts and allows retries on timeout.
 */
package com.rennemex.jfpalpay_v2_ui.request;

import android.os.Build;

import com.dianshua.paysdk.jni.DSSDKNativeSupport;
import com.rennemex.jfpalpay_v2_ui.util.DebugLog;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PayRequestBase {
    /**
     * All timeouts are in milliseconds. The slow pair is used from construction, and the fast pair
     * only for pay_00 posts.
     */
    private static int connectTimeoutSlow = 30000;
    private static int readTimeoutSlow = 30000;
    private static int writeTimeout = 30000;

    private static int connectTimeoutFast = 20000;
    private static int readTimeoutFast = 20000;

    /**
     * The retry budget is shared by every instance and every call. Each retried pay_00 timeout
     * uses up one, and only setTimeoutAndRetry refills it; at 0 no retry happens.
     */
    private static int retryCount = 0;

    private OkHttpClient client;
    private final String contentType = "application/json; charset=utf-8";

    /**
     * Kept so applyTimeouts can rebuild the client with new timeouts while other builder settings
     * carry over.
     */
    private OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

    public PayRequestBase(){
        applyTimeouts(false);
    }

    /**
     * Replaces client with a freshly built one, and calls already enqueued keep the old client.
     * The write timeout stays 30 s in both modes.
     */
    private void applyTimeouts(boolean isFastTimeouts) {
        clientBuilder.connectTimeout(isFastTimeouts?connectTimeoutFast:connectTimeoutSlow, TimeUnit.MILLISECONDS);
        clientBuilder.readTimeout(isFastTimeouts?readTimeoutFast:readTimeoutSlow, TimeUnit.MILLISECONDS);
        clientBuilder.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS);
        client = clientBuilder.build();
    }

    protected final String buildSignedRequest(SDKPayInfo2 payInfo,String bizContent,String bizCode) throws JSONException {
        JSONObject params = new JSONObject();

        // The sign is computed over the plain bizContent, while body holds the output of
        // getEncryptContent. The server receives both, plus aesKey, in one JSON object.
        String sign = DSSDKNativeSupport.getInstance().getSignStr(bizContent);
        String content = DSSDKNativeSupport.getInstance().getEncryptContent(bizContent);
        String aesKey = DSSDKNativeSupport.getInstance().getKey();

        params.put("sign", sign);
        params.put("aesKey",aesKey);
        params.put("body",content);

        params.put("clientType","0");
        params.put("appCode", "PUBLIC_02");
        params.put("appVersion", "1.0");
        params.put("bizCode", bizCode);
        params.put("proSource", "INNER");
        // Formatted as 14 digits, yyyyMMddHHmmss, in the device's default time zone.
        params.put("timestamp", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        params.put("orgCode", payInfo.getPayParams().getOrgCode());

        //get sdkinfo;
        JSONObject detailInfo = new JSONObject();
        detailInfo.put("sdkVersion","1.2.3");
        detailInfo.put("sdkSystemType","Android_" + Build.VERSION.RELEASE);
        detailInfo.put("mobileUUID",payInfo.getMobileUUID());

        params.put("sdkInfo", detailInfo);

        return params.toString();
    }

    /**
     * Entries of originParams are added after sign, aesKey and body, so a key with one of those
     * names would replace them. Only HashMap values become nested JSON objects, one level deep;
     * the sdkInfo map from buildBaseParams is one example. A null originParams throws, and callers
     * report that through their catch.
     */
    protected final String buildEncryptedBody(JSONObject jsonBody,HashMap<String, Object> originParams) throws JSONException {
        JSONObject params = new JSONObject();
        String originBody = jsonBody.toString();
        String sign = DSSDKNativeSupport.getInstance().getSignStr(originBody);
        String content = DSSDKNativeSupport.getInstance().getEncryptContent(originBody);
        String aesKey = DSSDKNativeSupport.getInstance().getKey();
        params.put("sign", sign);
        params.put("aesKey", aesKey);
        params.put("body", content);
        for (Map.Entry<String, Object> entry : originParams.entrySet()) {
            String key = entry.getKey();
            Object val = entry.getValue();

            if(val instanceof HashMap){
                JSONObject valJO = new JSONObject();
                for (Map.Entry<String,Object> detailEntry:((HashMap<String,Object>)val).entrySet()) {
                    valJO.put(detailEntry.getKey(),detailEntry.getValue());
                }
                params.put(key, valJO);
            }
            else{
                params.put(key, val);
            }
        }

        return params.toString();
    }

    /**
     * Holds the same metadata as buildSignedRequest, but as a map for buildEncryptedBody, and with
     * a fixed mobileUUID rather than one from SDKPayInfo2.
     */
    protected final HashMap<String,Object> buildBaseParams(String orgCode,String bizCode){
        HashMap<String,Object> sdkBaseInfo = new HashMap<>();
        sdkBaseInfo.put("mobileUUID","0000000000000000");
        sdkBaseInfo.put("sdkVersion","1.2.3");
        sdkBaseInfo.put("sdkSystemType","Android_" + Build.VERSION.RELEASE);

        HashMap<String, Object> baseParams = new HashMap<>();
        baseParams.put("appCode","PUBLIC_02");
        baseParams.put("appVersion","1.0");
        baseParams.put("orgCode",orgCode);
        baseParams.put("clientType","0");
        baseParams.put("bizCode",bizCode);
        baseParams.put("sdkInfo",sdkBaseInfo);
        baseParams.put("proSource","INNER");
        baseParams.put("timestamp",new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));

        return baseParams;
    }

    /**
     * Seconds become milliseconds only when both are positive. (15, 25, 2) sets 15000 and 25000 ms
     * and allows two retries, while (0, 25, 2) keeps the old fast timeouts but still sets
     * retryCount to 2. New timeouts take effect when the next pay_00 post rebuilds the client.
     */
    public void setTimeoutAndRetry(int connectionSec,int readSec,int retry){
        if(connectionSec > 0 && readSec > 0){
            connectTimeoutFast = connectionSec * 1000;
            readTimeoutFast = readSec * 1000;
        }

        retryCount = retry;
    }

    protected final void postWithRetry(final String requestUrl,
                                       final String payType,
                                       final Object payCode,
                                       final String bizContent,
                                       final ResultCodes defaultResultCode,
                                       final ResponseCallback callback) {
        // This check is the only place that chooses the fast timeouts. The client is read after
        // it, so the rebuilt client serves this request.
        if(payCode != null && payCode.equals("pay_00")){
            applyTimeouts(true);
        }
        Request request = new Request.Builder()
                .url(requestUrl)
                .addHeader("Accept", contentType)
                .post(RequestBody.create(MediaType.parse(contentType), bizContent))
                .build();

        Call call = client.newCall(request);
        // enqueue returns at once, and OkHttp runs these callbacks on its own worker thread, not
        // the Android main thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(e instanceof SocketTimeoutException){
                    // With retryCount 2, the first timeout tests 2 > 0 and leaves 1, and the
                    // second tests 1 and leaves 0. The third tests 0, fails and leaves -1. That
                    // gives three attempts, two SDK15 errors and then defaultResultCode, so
                    // onError can be called more than once per request.
                    if(payCode != null && payCode.equals("pay_00") &&  retryCount-- > 0){
                        final ResponseBuilder responseBuilder = new ResponseBuilder(ResultCodes.SDK15);
                        callback.onError(responseBuilder);
                        // Resends the same bizContent, so the retry carries the original sign and
                        // timestamp.
                        postWithRetry(requestUrl, payType,payCode, bizContent,defaultResultCode, callback);
                    }
                    else{
                        DebugLog.debug("net error：%s", e.getMessage());
                        final ResponseBuilder responseBuilder = new ResponseBuilder(defaultResultCode);
                        responseBuilder.setPayType(payType);
                        callback.onError(responseBuilder);
                    }
                }
                else {
                    DebugLog.debug("net error：%s", e.getMessage());
                    final ResponseBuilder responseBuilder = new ResponseBuilder(defaultResultCode);
                    responseBuilder.setPayType(payType);
                    callback.onError(responseBuilder);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String body = response.body().string();
                    // A reply of two characters or fewer, such as "{}", counts as unusable and
                    // reports SDK13. The HTTP status is not checked, so any body goes on to
                    // ResponseBuilder.
                    if(body == null || body.length() <= 2){
                        throw new Exception();
                    }

                    // Parsing errors thrown by ResponseBuilder also end in the catch below as
                    // SDK13.
                    ResponseBuilder responseBuilder = new ResponseBuilder(body);
                    responseBuilder.setPayType(payType);
                    if (responseBuilder.isSuccess()) {
                        callback.onSuccess(responseBuilder);
                    } else {
                        callback.onError(responseBuilder);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    final ResponseBuilder responseBuilder = new ResponseBuilder(ResultCodes.SDK13);
                    responseBuilder.setPayType(payType);
                    callback.onError(responseBuilder);
                }
            }
        });
    }

    protected final void post(final String requestUrl,
                               final String payType,
                               final String bizContent,
                               final ResultCodes defaultResultCode,
                               final ResponseCallback callback) {
        // A null payCode means no fast timeouts and no retries.
        postWithRetry(requestUrl, payType,null, bizContent,defaultResultCode, callback);
    }
}
