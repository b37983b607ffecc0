/*
 * Holds either a parsed server reply or a local ResultCodes outcome in one code, message and data
 * holder. Only code "0000" counts as success, so every SDK-generated outcome reads as failure.
 */
package com.rennemex.jfpalpay_v2_ui.request.builder;

import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One answer of the SDK: a server reply {"code","message","data"}, or one of its own result codes.
 */
public class ResponseBuilder {
    private final String code;
    private final String message;
    private String data;
    private String payType;

    /**
     * @throws JSONException when the body is not a reply with a code
     */
    public ResponseBuilder(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        // getString throws when "code" is missing, so a body without a code is rejected through
        // the constructor's JSONException.
        code = json.getString("code");
        // optString yields an empty message when the key is absent.
        message = json.optString("message");
        // isNull is true both for a missing key and for JSON null, so data stays null and hasData
        // reports false.
        if (!json.isNull("data")) {
            data = json.get("data").toString();
        }
    }

    public ResponseBuilder(ResultCodes resultCode) {
        // The name, for example "SDK04", becomes the code, so isSuccess is always false here.
        // payType is only ever filled in through the setter.
        code = resultCode.name();
        message = resultCode.getValue();
    }

    public boolean isSuccess() {
        return "0000".equals(code);
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * @return the reply's data as JSON text, null when it has none
     */
    public String getData() {
        return data;
    }

    public boolean hasData() {
        return data != null;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }
}
