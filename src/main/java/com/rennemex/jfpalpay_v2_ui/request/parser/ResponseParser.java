/*
 * Turns a reply's data text into a SalesSlipInfo, or into a JSONObject tagged with a status. Every
 * path goes through toObject, which never throws. Missing or bad data therefore gives an empty
 * slip, or a record holding only "status".
 */
package com.rennemex.jfpalpay_v2_ui.request.parser;

import com.rennemex.jfpalpay_v2_ui.bean.SalesSlipInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the data of a server reply.
 */
public class ResponseParser {

    /**
     * @param data the data of a card payment's reply
     * @return its sales slip; a field the reply lacks is empty
     */
    public SalesSlipInfo parse(String data) {
        JSONObject json = toObject(data);
        SalesSlipInfo slip = new SalesSlipInfo();
        // optString gives "" for each absent key, so the slip never holds null fields.
        slip.setTerminalId(json.optString("terminalId"));
        slip.setMerchantNo(json.optString("merchantNo"));
        slip.setMerchantName(json.optString("merchantName"));
        slip.setOrderId(json.optString("orderId"));
        slip.setIssuingBank(json.optString("issuingBank"));
        slip.setAcquiringBank(json.optString("acquiringBank"));
        slip.setCardNo(json.optString("cardNo"));
        slip.setTransactionType(json.optString("transactionType"));
        slip.setExpiry(json.optString("expiry"));
        slip.setBankCardAssociation(json.optString("bankCardAssociation"));
        slip.setSelectId(json.optString("selectId"));
        slip.setDateTime(json.optString("dateTime"));
        slip.setAmount(json.optString("amount"));
        return slip;
    }

    /**
     * @return the record of a paid order: its data with "status" SUCCESS
     */
    public JSONObject parseSuccess(String data) {
        return record(data, "SUCCESS");
    }

    /**
     * @return the record of a failed payment: its data with "status" FAIL
     */
    public JSONObject parseError(String data) {
        return record(data, "FAIL");
    }

    /**
     * Adds the key to the object just parsed from the text, so the caller's data string is left
     * untouched.
     */
    private JSONObject record(String data, String status) {
        JSONObject json = toObject(data);
        try {
            json.put("status", status);
        } catch (JSONException e) {
            // a non-null key and value are always put
        }
        return json;
    }

    private JSONObject toObject(String data) {
        try {
            return new JSONObject(data);
        } catch (JSONException | NullPointerException e) {
            return new JSONObject();
        }
    }
}
