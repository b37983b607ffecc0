/*
 * Checks the SDK's reply handling without an activity or server. ResponseBuilder parses a raw
 * reply and keeps its code, message and data; NoCardInfo and SalesSlipInfo read fields out of a
 * reply; PayRequestManager turns a builder, or a ResultCodes value and payType, into the JSON a
 * host receives. The tests fix what a success looks like, what error replies and unreadable bodies
 * give, and what a missing field reads as.
 */
package com.rennemex.jfpalpay_v2_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rennemex.jfpalpay_v2_ui.bean.NoCardInfo;
import com.rennemex.jfpalpay_v2_ui.bean.SalesSlipInfo;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;
import com.rennemex.jfpalpay_v2_ui.request.parser.ResponseParser;
import com.rennemex.jfpalpay_v2_ui.util.PayRequestManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class RequestRulesTest {

    @Test
    public void successReplyKeepsItsData() throws JSONException {
        // Only code 0000 counts as success here. getData gives the data object back as a JSON
        // string, which is why it is parsed again before reading.
        ResponseBuilder builder = new ResponseBuilder("{\"code\":\"0000\",\"message\":\"ok\",\"data\":{\"qrCode\":\"http://q/1\"}}");
        assertTrue(builder.isSuccess());
        assertEquals("http://q/1", new JSONObject(builder.getData()).getString("qrCode"));
        assertEquals("http://q/1", new NoCardInfo(builder).getQrCode());
    }

    @Test
    public void errorReplyIsNoSuccessAndMayLackData() throws JSONException {
        ResponseBuilder builder = new ResponseBuilder("{\"code\":\"E101\",\"message\":\"no such order\"}");
        assertFalse(builder.isSuccess());
        assertEquals("E101", builder.getCode());
        assertEquals("no such order", builder.getMessage());
        assertFalse(builder.hasData());
        // A reply without data gives NoCardInfo an empty respCode rather than null or an
        // exception.
        assertEquals("", new NoCardInfo(builder).getRespCode());
    }

    @Test
    public void unreadableReplyIsRefused() {
        // Both bodies must make the constructor throw: the first is not JSON, and the second is
        // JSON but has no code.
        for (String body : new String[]{"<html>busy</html>", "{\"message\":\"no code\"}"}) {
            try {
                new ResponseBuilder(body);
                fail(body);
            } catch (JSONException expected) {
                // PayRequestBase answers SDK13 for it
            }
        }
    }

    @Test
    public void nullBodyIsNoSuccess() {
        // The cast picks the String constructor. A null body must give a reply that is simply not
        // a success instead of throwing.
        assertFalse(new NoCardInfo((String) null).isSuccess());
    }

    @Test
    public void toJsonCarriesCodeMessagePayTypeAndData() throws JSONException {
        ResponseBuilder builder = new ResponseBuilder("{\"code\":\"0000\",\"message\":\"ok\",\"data\":{\"respCode\":\"OPQ84\"}}");
        builder.setPayType("WX");
        JSONObject json = PayRequestManager.toJson(builder);
        assertEquals("0000", json.getString("code"));
        assertEquals("WX", json.getString("payType"));
        assertEquals("OPQ84", json.getJSONObject("data").getString("respCode"));
        // The JSON that toJson builds can be parsed back by NoCardInfo, so a host's result reads
        // the same as a server reply.
        assertTrue(new NoCardInfo(json.toString()).isSuccess());
        assertNull(PayRequestManager.toJson(null));

        // A result the SDK makes itself, such as the Back cancel, has the enum's name as code and
        // its value as message, and no data key.
        JSONObject cancelled = PayRequestManager.buildResponse(ResultCodes.SDK01, "WX");
        assertEquals("SDK01", cancelled.getString("code"));
        assertEquals(ResultCodes.SDK01.getValue(), cancelled.getString("message"));
        assertFalse(cancelled.has("data"));
    }

    @Test
    public void parseReadsTheSlipFields() {
        SalesSlipInfo slip = new ResponseParser().parse("{\"terminalId\":\"T1\",\"cardNo\":\"6222****1234\",\"selectId\":\"000001/000007\",\"amount\":\"9.90\"}");
        assertEquals("T1", slip.getTerminalId());
        assertEquals("6222****1234", slip.getCardNo());
        assertEquals("000001/000007", slip.getSelectId());
        assertEquals("9.90", slip.getAmount());
        // A field absent from the slip JSON reads as an empty string.
        assertEquals("", slip.getIssuingBank());
    }
}
