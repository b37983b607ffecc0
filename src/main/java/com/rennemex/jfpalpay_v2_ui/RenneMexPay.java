/*
 * Provides one shared RenneMexPay object through which screens reach PayBase's payment operations.
 * Every overriding method passes its arguments to the superclass unchanged. The class also holds
 * the intent extra keys, the app type strings that callers compare with PayInfo.getAppType(), and
 * the result codes that screens finish with. Callers get the object from getInstance() and call
 * operations such as noCardPay, unionQRPay and qrPayResult on it.
 */
package com.rennemex.jfpalpay_v2_ui;

import android.content.Context;
import android.content.Intent;

import com.rennemex.jfpalpay_v2_ui.base.PayBase;
import com.rennemex.jfpalpay_v2_ui.request.ResponseCallback;

import java.util.HashMap;

public class RenneMexPay extends PayBase {
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static RenneMexPay instance = null;
    /**
     * The constructor expects this to be true. getInstance sets it to true just before
     * constructing, and the constructor sets it back to false.
     */
    private static boolean reflectionGuard = false;

    public static final String PAY_CODE = "com.rennemex.jfpalpay.code";
    public static final String PAY_MSG = "com.rennemex.jfpalpay.msg";
    /**
     * Extra key under which a serialized PayInfo passes between screens.
     */
    public static final String PAY_PAY_INFO = "com.rennemex.jfpalpay.payInfo";

    public static final String SDK_VERSION = "1.2.3";

    public static final String GENERALDUTY_SDK = "com.rennemex.jfpalpay_v2_ex_ui.nocard.NoCardActivity-dst";
    public static final String KDB_SDK = "com.rennemex.jfpalpay_v2_ex_ui.nocard.NoCardSwiperActivity-kdb";
    /**
     * NoCardActivity compares PayInfo.getAppType() with YMI_SDK to decide whether to split the sn
     * list into sn and terminal code.
     */
    public static final String YMI_SDK = "com.rennemex.jfpalpay_v2_ex_ui.nocard.NoCardActivity-ymi";

    /**
     * Same values as PayCallStateListener's result codes. NoCardActivity finishes with
     * RESULT_CODE_NO_CARD_PAY.
     */
    public static final int RESULT_CODE_CARD_PAY = 101;
    public static final int RESULT_CODE_NO_CARD_PAY = 102;
    public static final int RESULT_CODE_UNION_PAY = 103;

    private RenneMexPay() {
        try {
            // A construction that does not come through getInstance finds the flag false and
            // raises IllegalAccessException, which is caught here and only printed.
            if (!reflectionGuard)
                throw new IllegalAccessException("不允许通过反射方式创建.");
            reflectionGuard = !reflectionGuard;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取单类例实体
     *
     * @return 返回{@link RenneMexPay}对象
     */
    public static RenneMexPay getInstance() {
        // Example: on the first call instance is null, the guard goes from false to true, and the
        // constructor sees true and resets it to false. Later calls skip this block and return the
        // same object.
        if (instance == null) {
            reflectionGuard = !reflectionGuard;
            instance = new RenneMexPay();
        }
        return instance;
    }

    @Override
    public void setConnectTimeout(int connectTimeout, int readTimeout, int writeTimeout) {
        super.setConnectTimeout(connectTimeout, readTimeout, writeTimeout);
    }

    @Override
    public void withdrawalsTask(Context context, PayInfo payInfo, PayCallStateListener listener) {
        super.withdrawalsTask(context, payInfo, listener);
    }

    @Override
    public void queryWithdrawalsAccountTask(Context context, PayInfo payInfo, PayCallStateListener listener) {
        super.queryWithdrawalsAccountTask(context, payInfo, listener);
    }

    @Override
    public void queryAccountMoney(Context context, PayInfo payInfo, PayCallStateListener listener) {
        super.queryAccountMoney(context, payInfo, listener);
    }

    @Override
    public void init(Context context, boolean isDebug) {
        super.init(context, isDebug);
    }

    @Override
    public void executeTask(Context context, String serverApiUrl, HashMap<String, Object> requestBodyData, HashMap<String, Object> extraHeader, PayCallStateListener listener) {
        super.executeTask(context, serverApiUrl, requestBodyData, extraHeader, listener);
    }

    @Override
    public void orderAuth(Context context, PayInfo payInfo, PayCallStateListener listener) {
        super.orderAuth(context, payInfo, listener);
    }

    @Override
    public int openNfc(Context context) {
        return super.openNfc(context);
    }

    @Override
    public void onNewIntent(Context context, Intent intent) {
        super.onNewIntent(context, intent);
    }

    @Override
    public void showQRcode(String merName, String codeUrl, PayCallStateListener listener) {
        super.showQRcode(merName, codeUrl, listener);
    }

    @Override
    public void disableNFC(Context context) {
        super.disableNFC(context);
    }

    @Override
    public void connect(Context context, PayInfo payInfo, PayCallStateListener listener) {
        super.connect(context, payInfo, listener);
    }

    @Override
    public void trade(PayInfo payInfo, PayCallStateListener listener) {
        super.trade(payInfo, listener);
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public void qrPayResult(PayInfo payInfo, ResponseCallback callback) {
        super.qrPayResult(payInfo, callback);
    }

    @Override
    public void noCardPay(Context context, PayInfo payInfo, PayCallStateListener listener) {
        super.noCardPay(context, payInfo, listener);
    }

    @Override
    public void unionQRPay(Context context, PayInfo payInfo, PayCallStateListener listener) {
        super.unionQRPay(context, payInfo, listener);
    }
}
