/*
 * Serializes a ResponseBuilder into the JSON that listeners receive. buildResponse first wraps a
 * local ResultCodes outcome and its payType in a builder.
 */
package com.rennemex.jfpalpay_v2_ui.util;

import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Turns answers into the JSON that listeners and screen results carry.
 */
public final class PayRequestManager {

    /**
     * @return {"code","message","payType","data"}, keys with no value left out; null without a
     * builder
     */
    public static JSONObject toJson(ResponseBuilder builder) {
        if (builder == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("code", builder.getCode());
            json.put("message", builder.getMessage());
            // org.json does not store a key put with a null value, which is why missing message or
            // payType values leave no key.
            json.put("payType", builder.getPayType());
            if (builder.hasData()) {
                // nextValue parses the data text back into an object or array, so it nests as JSON
                // instead of as a quoted string.
                json.put("data", new JSONTokener(builder.getData()).nextValue());
            }
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONObject buildResponse(ResultCodes resultCode, String payType) {
        ResponseBuilder builder = new ResponseBuilder(resultCode);
        builder.setPayType(payType);
        return toJson(builder);
    }
}
