package com.rennemex.jfpalpay_v2_ui;

import com.rennemex.jfpalpay_v2_ui.util.PayRequestManager;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

import org.json.JSONObject;

/**
 * Callback for SDK tasks. Only onSuccessCall must be implemented; the state and error hooks
 * default to no-ops.
 */
public abstract class PayCallStateListener {

    /**
     * Passed as the stateId string of onStateCall.
     */
    public static final String ID_ORDER_AUTH = "0x1A0";
    public static final String ID_CHECK_CARD = "0x1A1";
    public static final String ID_SWIPE_CARD_COMPLETE = "0x1A2";
    public static final String ID_ERROR = "0x1A3";
    public static final String ID_AWAIT_SWIPE_CARD = "0x1A4";
    public static final String ID_ORDER_AUTH_SUCCESS = "0x1A5";
    public static final String ID_NOCARD_PAY = "0x1A6";
    public static final String ID_NOCARD_SHOW = "0x2A3";
    public static final String ID_NFC_READ_CARD = "0x2A1";
    public static final String ID_NFC_READ_CARD_COMPLETE = "0x2A2";

    /**
     * Same values as RenneMexPay's result codes; keep both in step.
     */
    public static final int RESULT_CODE_CARD_PAY = 101;
    public static final int RESULT_CODE_NO_CARD_PAY = 102;
    public static final int RESULT_CODE_UNION_PAY = 103;

    /**
     * 等同于 {@link PayCallStateListener#onSuccessCall(String, Object...)}
     *
     * @param builder    回调内部创建的响应对象
     */
    public final void workCall(ResponseBuilder builder,Object... args) {
        // When toJson returns null, onSuccessCall gets a null body and args are dropped.
        // Implementations must accept a null body.
        JSONObject object = PayRequestManager.toJson(builder);
        if (object != null)
            onSuccessCall(object.toString(),args);
        else
            onSuccessCall(null);
    }
    /**
     * @param stateId    任务执行状态id, {@link PayCallStateListener#ID_AWAIT_SWIPE_CARD} 等待刷卡
     *                   {@link PayCallStateListener#ID_CHECK_CARD} 检测刷卡器
     *                   {@link PayCallStateListener#ID_SWIPE_CARD_COMPLETE} 刷卡完成
     *                   {@link PayCallStateListener#ID_ORDER_AUTH} 下单
     *                   {@link PayCallStateListener#ID_ORDER_AUTH_SUCCESS} 下单成功
     *                   {@link PayCallStateListener#ID_NOCARD_PAY} 无卡支付结果回调
     *                   {@link PayCallStateListener#ID_ERROR} 任务执行异常
     * @param args       附加参数
     */
    public void onStateCall(String stateId, String args) {
    }

    /**
     * 任务执行异常回调 {@link PayCallStateListener#ID_ERROR}
     *
     * @param ex 错误码
     */
    public void onErrorStateCall(ResultCodes ex) {
    }

    /**
     * 支付结果回调
     *
     * @param body       结果 JSON 字符串
     * @param args       传入的附加参数
     */
    public abstract void onSuccessCall(String body,Object... args);
}
