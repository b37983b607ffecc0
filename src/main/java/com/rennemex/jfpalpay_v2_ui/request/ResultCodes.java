/*
 * Lists the SDK's own outcomes, each pairing a number with a user-facing message text.
 */
package com.rennemex.jfpalpay_v2_ui.request;

/**
 * The SDK's own result codes. The number follows the name and is also the activity result code
 * of a screen that ends with it.
 */
public enum ResultCodes {
    /**
     * The numbers are not contiguous: after 7 come 13 and 15. ResponseBuilder reports the
     * constant's name, not this number, as its code.
     */
    SDK00(0, "交易成功"),
    SDK01(1, "用户取消支付"),
    SDK02(2, "查询订单失败"),
    SDK03(3, "支付/重打印失败"),
    SDK04(4, "刷卡支付失败"),
    SDK05(5, "下单失败"),
    SDK06(6, "请求失败"),
    SDK07(7, "签名上传失败"),
    SDK13(13, "响应数据解析失败"),
    SDK15(15, "网络超时，正在重试");

    private final int code;
    private final String value;

    ResultCodes(int code, String value) {
        this.code = code;
        this.value = value;
    }

    public int getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }
}
