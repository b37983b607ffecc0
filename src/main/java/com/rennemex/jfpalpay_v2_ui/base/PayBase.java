package com.rennemex.jfpalpay_v2_ui.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.Settings;

import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.PayInfo;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.request.PayApi;
import com.rennemex.jfpalpay_v2_ui.request.ResponseCallback;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;
import com.rennemex.jfpalpay_v2_ui.util.BitmapUtils2;
import com.rennemex.jfpalpay_v2_ui.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * The SDK's tasks. Each task that takes a listener ends in listener.workCall with the answer, on
 * success and on error alike; an error also goes to onStateCall(ID_ERROR) and onErrorStateCall.
 */
public class PayBase {
    private Context appContext;
    private String mobileUUID;
    /**
     * The order that orderAuth made; trade pays it by card.
     */
    private SDKPayInfo2 orderPayInfo;

    public void init(Context context, boolean isDebug) {
        appContext = context.getApplicationContext();
        mobileUUID = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        DebugLog.enabled = isDebug;
    }

    public void setConnectTimeout(int connectTimeout, int readTimeout, int writeTimeout) {
        PayApi.getInstance().setTimeoutAndRetry(connectTimeout, readTimeout, writeTimeout);
    }

    public void queryAccountMoney(Context context, PayInfo payInfo, PayCallStateListener listener) {
        PayApi.getInstance().queryBalance(newPayInfo(payInfo), null, new ListenerCallback(listener, ResultCodes.SDK06));
    }

    public void queryWithdrawalsAccountTask(Context context, PayInfo payInfo, PayCallStateListener listener) {
        PayApi.getInstance().queryAccount(newPayInfo(payInfo), null, new ListenerCallback(listener, ResultCodes.SDK06));
    }

    public void withdrawalsTask(Context context, PayInfo payInfo, PayCallStateListener listener) {
        PayApi.getInstance().withdraw(newPayInfo(payInfo), null, new ListenerCallback(listener, ResultCodes.SDK06));
    }

    /**
     * Posts requestBodyData to serverApiUrl, under the base URL; extraHeader, when given, is sent
     * in place of the SDK's own plain fields.
     */
    public void executeTask(Context context, String serverApiUrl, HashMap<String, Object> requestBodyData, HashMap<String, Object> extraHeader, PayCallStateListener listener) {
        ListenerCallback callback = new ListenerCallback(listener, ResultCodes.SDK06);
        if (extraHeader == null) {
            PayApi.getInstance().submitPublicTask(serverApiUrl, requestBodyData, callback);
        } else {
            PayApi.getInstance().submitPublicTaskWithParams(serverApiUrl, requestBodyData, extraHeader, callback);
        }
    }

    /**
     * Makes the order that a card payment then pays: ID_ORDER_AUTH, then ID_ORDER_AUTH_SUCCESS
     * with the order's data.
     */
    public void orderAuth(Context context, final PayInfo payInfo, final PayCallStateListener listener) {
        listener.onStateCall(PayCallStateListener.ID_ORDER_AUTH, payInfo.getSysOrderId());
        final SDKPayInfo2 order = newPayInfo(payInfo);
        PayApi.getInstance().submitOrder(order, null, payInfo.getBizCode(), new ListenerCallback(listener, ResultCodes.SDK05) {
            @Override
            protected void onResponse(ResponseBuilder builder) {
                try {
                    JSONObject data = new JSONObject(builder.getData());
                    order.setSysOrderId(data.getString("sysOrderId"));
                    order.setTransNo(data.optString("transNo"));
                } catch (JSONException | NullPointerException e) {
                    onError(new ResponseBuilder(ResultCodes.SDK13));
                    return;
                }
                orderPayInfo = order;
                listener.onStateCall(PayCallStateListener.ID_ORDER_AUTH_SUCCESS, builder.getData());
                super.onResponse(builder);
            }
        });
    }

    public void noCardPay(Context context, PayInfo payInfo, PayCallStateListener listener) {
        PayApi.getInstance().submitOrder(newPayInfo(payInfo), null, payInfo.getBizCode(), new ListenerCallback(listener, ResultCodes.SDK05));
    }

    public void unionQRPay(Context context, PayInfo payInfo, PayCallStateListener listener) {
        PayApi.getInstance().submitAuthCodePay(newPayInfo(payInfo), null, new ListenerCallback(listener, ResultCodes.SDK05));
    }

    public void qrPayResult(PayInfo payInfo, ResponseCallback callback) {
        PayApi.getInstance().queryOrder(newPayInfo(payInfo), null, callback);
    }

    /**
     * Hands the QR bitmap of codeUrl and merName to the listener's onSuccessCall args.
     */
    public void showQRcode(String merName, String codeUrl, PayCallStateListener listener) {
        Bitmap qrCode = BitmapUtils2.createQrCode(codeUrl);
        listener.onStateCall(PayCallStateListener.ID_NOCARD_SHOW, merName);
        listener.workCall(new ResponseBuilder(ResultCodes.SDK00), qrCode, merName);
    }

    public void connect(Context context, PayInfo payInfo, PayCallStateListener listener) {
    }

    public void trade(PayInfo payInfo, PayCallStateListener listener) {
    }

    public int openNfc(Context context) {
        return 0;
    }

    public void onNewIntent(Context context, Intent intent) {
    }

    public void disableNFC(Context context) {
    }

    public void destroy() {
    }

    private SDKPayInfo2 newPayInfo(PayInfo payInfo) {
        SDKPayInfo2 info = new SDKPayInfo2(payInfo);
        info.setMobileUUID(mobileUUID);
        return info;
    }

    /**
     * Hands every answer of a request to a listener.
     */
    private static class ListenerCallback extends ResponseCallback {
        private final PayCallStateListener listener;
        private final ResultCodes failCode;

        ListenerCallback(PayCallStateListener listener, ResultCodes failCode) {
            this.listener = listener;
            this.failCode = failCode;
        }

        @Override
        protected void onResponse(ResponseBuilder builder) {
            listener.workCall(builder);
        }

        @Override
        protected void onError(ResponseBuilder builder) {
            listener.onStateCall(PayCallStateListener.ID_ERROR, builder.getMessage());
            listener.onErrorStateCall(errorCode(builder, failCode));
            listener.workCall(builder);
        }
    }

    /**
     * @return the SDK's own code of an answer, or fallback for a server's error code
     */
    private static ResultCodes errorCode(ResponseBuilder builder, ResultCodes fallback) {
        for (ResultCodes code : ResultCodes.values()) {
            if (code.name().equals(builder.getCode())) {
                return code;
            }
        }
        return fallback;
    }
}
