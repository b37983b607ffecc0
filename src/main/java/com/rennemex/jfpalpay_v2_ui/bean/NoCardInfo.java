/*
 * Turns a no-card order reply into three values: success, qrCode and respCode. It accepts either a
 * JSON string or a ResponseBuilder, and both share readData. Any parse failure leaves success
 * false, and qrCode and respCode stay "" because the exception comes before readData.
 */
package com.rennemex.jfpalpay_v2_ui.bean;

import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A no-card order as the server answered it: whether it was made, its QR code and the state of
 * its payment.
 */
public class NoCardInfo implements Serializable {
    private boolean success = false;
    private String qrCode = "";
    private String respCode = "";
    private String bizCode;

    /**
     * @param body the JSON that PayRequestManager.toJson makes; null is not success
     */
    public NoCardInfo(String body) {
        if (body == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(body);
            // Success means the code field is exactly "0000"; a missing code reads as "" and
            // counts as failure.
            success = "0000".equals(json.optString("code"));
            readData(json.optJSONObject("data"));
        } catch (JSONException e) {
            success = false;
        }
    }

    public NoCardInfo(ResponseBuilder builder) {
        // Success is first taken from the builder, then cleared if the data is present but not
        // JSON.
        success = builder.isSuccess();
        try {
            readData(builder.hasData() ? new JSONObject(builder.getData()) : null);
        } catch (JSONException e) {
            success = false;
        }
    }

    private void readData(JSONObject data) {
        if (data != null) {
            // Absent keys read as "", and a null data object leaves both at their "" defaults.
            qrCode = data.optString("qrCode");
            respCode = data.optString("respCode");
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public String getQrCode() {
        return qrCode;
    }

    public String getRespCode() {
        return respCode;
    }

    public void setBizCode(String bizCode) {
        this.bizCode = bizCode;
    }
}
