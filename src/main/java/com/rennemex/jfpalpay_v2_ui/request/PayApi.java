/*
 * Builds and sends the SDK's payment, query, withdrawal and upload requests. Most public methods
 * copy fields from an SDKPayInfo2 and its getPayParams() into a JSON object. They wrap it with
 * buildSignedRequest under a fixed or caller-given bizCode and hand it to the inherited
 * postWithRetry for the trans or query endpoint, and results reach the ResponseCallback
 * asynchronously. If building a request throws, the method sends nothing and reports a fixed
 * ResultCodes value through onError at once. The two submitPublicTask methods take caller maps and
 * use buildEncryptedBody instead, and the one instance from getInstance reuses the HTTP client and
 * timeout state of PayRequestBase.
 */
package com.rennemex.jfpalpay_v2_ui.request;

import com.dianshua.paysdk.jni.DSSDKNativeSupport;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class PayApi extends PayRequestBase {
    /**
     * Created on the first getInstance call and kept for the life of the process, so every caller
     * shares its client and timeout state.
     */
    private static PayApi instance = null;

    /**
     * These URLs are concatenated once, when PayApi is loaded. Changing ServerConfig.baseUrl or
     * uploadBaseUrl later does not alter them unless these fields are reassigned.
     */
    public static String queryUrl =  ServerConfig.baseUrl + "rc-server/openpay/query";
    public static String transUrl = ServerConfig.baseUrl + "rc-server/openpay/trans";
    public static String uploadUrl = ServerConfig.uploadBaseUrl + "v2/upload";

    /**
     * Private so that instances come only from getInstance. The implicit super constructor builds
     * the client with the slow 30 s timeouts.
     */
    private PayApi() {

    }

    public static PayApi getInstance() {
        if (instance == null) {
            instance = new PayApi();
        }
        return instance;
    }

    /**
     * 刷银行卡支付
     *
     * @param payInfo
     * @param callback
     */
    public void submitCardPayment(SDKPayInfo2 payInfo, ResponseCallback callback) {
        // Amount, transNo, sysOrderId, card data and passwordType come from payInfo itself, while
        // merchant, location and terminal fields come from getPayParams(). submitOrder takes
        // sysOrderId from getPayParams() instead, so both objects must be filled before this call.
        try {
            JSONObject params = new JSONObject();
            params.put("mobileNo", payInfo.getPayParams().getMobileNo());
            params.put("fromMobileNo", payInfo.getPayParams().getFromMobileNo());
            params.put("merchantCode", payInfo.getPayParams().getMerchantCode());
            params.put("fromMerchantCode", payInfo.getPayParams().getFromMerchantCode());
            params.put("payMethod", payInfo.getPayMethod());
            params.put("amount", payInfo.getAmount());
            params.put("sysTerminalCode",payInfo.getPayParams().getSysTerminalCode());

            params.put("cardInfo", payInfo.getCardInfo());
            params.put("cardPassword", payInfo.getCardPassword());
            params.put("sysOrderId", payInfo.getSysOrderId());
            params.put("transNo", payInfo.getTransNo());
            params.put("path", payInfo.getSignPath());
            params.put("userBankList", payInfo.getPayParams().getUserBankList());
            params.put("longitude",payInfo.getPayParams().getLongitude());
            params.put("latitude", payInfo.getPayParams().getLatitude());
            params.put("activityId",payInfo.getPayParams().getActivityId());
            params.put("city", payInfo.getPayParams().getCity());
            params.put("passwordType",payInfo.getPasswordType());
            // Sent as the string "1", not a number. queryOrder sends the same flag.
            params.put("needRndArray","1");

            // This is the only call that hardcodes "pay_00", so card payment is the one path with
            // fast timeouts and timeout retries. An exception while building the request goes to
            // the callback's onError as SDK04.
            postWithRetry(transUrl,payInfo.getPayParams().getPayType(),"pay_00",buildSignedRequest(payInfo,params.toString(),"YK_002"),ResultCodes.SDK04, callback);
        } catch (Exception e) {
            callback.onError(new ResponseBuilder(ResultCodes.SDK04));

        }
    }

    /**
     * 查询余额
     *
     * @param payInfo
     * @param callback
     */
    public void queryBalance(SDKPayInfo2 payInfo,Object payCode,
                             ResponseCallback callback) {
        try {
            JSONObject params = new JSONObject();
            params.put("mobileNo", payInfo.getPayParams().getMobileNo());
            params.put("merchantCode", payInfo.getPayParams().getMerchantCode());

            // Posts to queryUrl under bizCode QB_001. The caller's payCode is passed through
            // unchanged, so fast timeouts and timeout retries apply only if the caller passes
            // "pay_00".
            postWithRetry(queryUrl,payInfo.getPayParams().getPayType(),payCode,buildSignedRequest(payInfo,params.toString(),"QB_001"),ResultCodes.SDK06, callback);
        } catch (Exception e) {
            callback.onError(new ResponseBuilder(ResultCodes.SDK06));

        }
    }


    /**
     * 创建订单
     *
     * @param payInfo
     * @param callback
     */
    public void submitOrder(SDKPayInfo2 payInfo,Object payCode,String bizCode, ResponseCallback callback) {
        // Unlike the other order calls, bizCode comes from the caller, so the same field set can
        // be sent to transUrl under different codes. A failure while building yields SDK05.
        try {
            JSONObject params = new JSONObject();
            params.put("merchantMessage", payInfo.getPayParams().getMerchantMessage());
            params.put("mobileNo", payInfo.getPayParams().getMobileNo());
            params.put("fromMobileNo", payInfo.getPayParams().getFromMobileNo());
            params.put("merchantCode", payInfo.getPayParams().getMerchantCode());
            params.put("fromMerchantCode", payInfo.getPayParams().getFromMerchantCode());

            params.put("merchantName",payInfo.getPayParams().getMerchantName());
            params.put("goodsDesc", payInfo.getPayParams().getGoodsDesc());
            params.put("sysOrderId", payInfo.getPayParams().getSysOrderId());
            params.put("snCode",payInfo.getPayParams().getSnCode());
            params.put("city", payInfo.getPayParams().getCity());
            params.put("activityId", payInfo.getPayParams().getActivityId());
            params.put("longitude", payInfo.getPayParams().getLongitude());

            params.put("latitude", payInfo.getPayParams().getLatitude());
            params.put("sysTerminalCode", payInfo.getPayParams().getSysTerminalCode());

            postWithRetry(transUrl,payInfo.getPayParams().getPayType(), payCode,buildSignedRequest(payInfo,params.toString(),bizCode),ResultCodes.SDK05, callback);
        } catch (Exception e) {
            callback.onError(new ResponseBuilder(ResultCodes.SDK05));

        }
    }


    public void uploadHandSign(SDKPayInfo2 payInfo,String handSign,ResponseCallback callback){
        try{
            JSONObject params = new JSONObject();
            JSONObject bodyInfo = new JSONObject();
            bodyInfo.put("merchantId",payInfo.getPayParams().getMerchantCode());
            // Concatenating with "" stores a null handSign as the text "null" instead of dropping
            // the key, which is what org.json does with a null value.
            bodyInfo.put("handSign",""+handSign);
            bodyInfo.put("orgId",payInfo.getPayParams().getOrgCode());

            String bodyText = bodyInfo.toString();
            // This uses a different envelope: the body goes as plain text with only a sign and no
            // aesKey. It is posted through post, so there are no fast timeouts or retries.
            String sign = DSSDKNativeSupport.getInstance().getSignEncryptContentStr(bodyText);

            params.put("sign",sign);
            params.put("body",bodyText);

            // post passes a null payCode, so the pay_00 branch in postWithRetry never runs here.
            post(uploadUrl, payInfo.getPayParams().getPayType(), params.toString(), ResultCodes.SDK07, callback);
        }
        catch (Exception e){
            // The stack trace is printed before the callback is given SDK07.
            e.printStackTrace();
            callback.onError(new ResponseBuilder(ResultCodes.SDK07));
        }
    }

    public void submitPublicTask(String bizUrl,HashMap<String,Object> params,ResponseCallback callback){
        try{
            JSONObject jsonObject = new JSONObject();
            // Each entry is copied as is. org.json removes a key whose value is null, so a null
            // orgCode or bizCode counts as missing in the lookup below.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String key = entry.getKey();
                Object val = entry.getValue();

                jsonObject.put(key, val);
            }

            // params must contain orgCode and bizCode. If either is missing, getString throws and
            // the callback gets SDK06. Every entry, these two included, goes into the encrypted
            // body and is also sent in the plain metadata.
            String realData = buildEncryptedBody(jsonObject,buildBaseParams(jsonObject.getString("orgCode"),jsonObject.getString("bizCode")));

            // bizUrl is appended to ServerConfig.baseUrl with no separator, so it must carry its
            // own path: "rc-server/x" gives baseUrl + "rc-server/x". Every ResponseBuilder from
            // this call gets an empty payType, and "publicTask" never matches "pay_00".
            postWithRetry(ServerConfig.baseUrl + bizUrl,"","publicTask", realData,ResultCodes.SDK06, callback);
        } catch (Exception e) {
            callback.onError(new ResponseBuilder(ResultCodes.SDK06));

        }
    }

    /**
     * The caller supplies all the plain metadata in baseParams, and nothing such as orgCode,
     * bizCode or timestamp is added here. HashMap values inside baseParams become nested JSON
     * objects, one level deep.
     */
    public void submitPublicTaskWithParams(String bizUrl,HashMap<String,Object> params,HashMap<String,Object> baseParams,ResponseCallback callback){
        try{
            JSONObject jsonObject = new JSONObject();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String key = entry.getKey();
                Object val = entry.getValue();

                jsonObject.put(key, val);
            }

            String realData = buildEncryptedBody(jsonObject,baseParams);
            postWithRetry(ServerConfig.baseUrl + bizUrl,"","publicTask", realData,ResultCodes.SDK06, callback);
        } catch (Exception e) {
            callback.onError(new ResponseBuilder(ResultCodes.SDK06));

        }
    }

    /**
     * 支付/重打印
     *
     * @param payInfo
     * @param callback
     */
    public void submitReOrPay(SDKPayInfo2 payInfo,Object payCode,ResponseCallback callback) {
        // Both reOrPayFlag and the bizCode are read from getPayParams(), so the caller sets them
        // before this call. isNfc is always sent as "0".
        try {
            JSONObject params = new JSONObject();
            params.put("merchantMessage", payInfo.getPayParams().getMerchantMessage());
            params.put("mobileNo", payInfo.getPayParams().getMobileNo());
            params.put("fromMobileNo", payInfo.getPayParams().getFromMobileNo());
            params.put("merchantCode", payInfo.getPayParams().getMerchantCode());
            params.put("fromMerchantCode", payInfo.getPayParams().getFromMerchantCode());

            params.put("reOrPayFlag", payInfo.getPayParams().getReOrPayFlag());
            params.put("transNo", payInfo.getTransNo());
            params.put("isNfc","0");
            params.put("longitude", payInfo.getPayParams().getLongitude());
            params.put("latitude",payInfo.getPayParams().getLatitude());

            postWithRetry(transUrl,payInfo.getPayParams().getPayType(),payCode,buildSignedRequest(payInfo,params.toString(),payInfo.getPayParams().getBizCode()),ResultCodes.SDK03, callback);
        } catch (Exception e) {
            callback.onError(new ResponseBuilder(ResultCodes.SDK03));

        }
    }

    /**
     * 扫码支付
     *
     * @param payInfo
     * @param callback
     */
    public void submitAuthCodePay(SDKPayInfo2 payInfo,Object payCode,ResponseCallback callback) {
        try {
            JSONObject params = new JSONObject();
            params.put("merchantMessage", payInfo.getPayParams().getMerchantMessage());
            params.put("mobileNo", payInfo.getPayParams().getMobileNo());
            params.put("fromMobileNo", payInfo.getPayParams()
                    .getFromMobileNo());
            params.put("merchantCode", payInfo.getPayParams().getMerchantCode());
            params.put("merchantName",
                    payInfo.getPayParams().getMerchantName());
            params.put("goodsDesc", payInfo.getPayParams().getGoodsDesc());
            params.put("sysOrderId", payInfo.getPayParams().getSysOrderId());
            // authCode is read from getPayParams(). The bizCode is fixed at WK_014, and a build
            // failure reports SDK05, the same code as submitOrder.
            params.put("authCode", payInfo.getPayParams().getAuthCode());
            params.put("activityId",payInfo.getPayParams().getActivityId());
            params.put("city", payInfo.getPayParams().getCity());
            params.put("longitude", payInfo.getPayParams().getLongitude());
            params.put("latitude", payInfo.getPayParams().getLatitude());

            postWithRetry(transUrl,payInfo.getPayParams().getPayType(), payCode,buildSignedRequest(payInfo,params.toString(),"WK_014"),ResultCodes.SDK05, callback);
        } catch (Exception e) {
            callback.onError(new ResponseBuilder(ResultCodes.SDK05));

        }
    }


    /**
     * 查询支付结果
     *  @param payInfo
     * @param callback
     */
    public void checkOrder(SDKPayInfo2 payInfo,Object payCode, ResponseCallback callback) {
        // Identical to queryOrder: all three arguments are forwarded unchanged.
        queryOrder(payInfo,payCode,callback);
    }

    /**
     * 查询支付结果
     * @param payInfo
     * @param callback
     */
    public void queryOrder(final SDKPayInfo2 payInfo, Object payCode, ResponseCallback callback) {
        try {
            JSONObject params = new JSONObject();
            params.put("sysOrderId", payInfo.getPayParams().getSysOrderId());
            params.put("merchantCode", payInfo.getPayParams().getMerchantCode());
            // transNo comes from payInfo, while sysOrderId comes from getPayParams().
            params.put("transNo", payInfo.getTransNo());
            params.put("needRndArray","1");
            params.put("isNfc","0");

            // Posts to transUrl, not queryUrl, under CPK_001. Failures report SDK02.
            postWithRetry(transUrl,payInfo.getPayParams().getPayType(),payCode,buildSignedRequest(payInfo,params.toString(),"CPK_001"),ResultCodes.SDK02, callback);
        } catch (Exception e) {
            callback.onError(new ResponseBuilder(ResultCodes.SDK02));

        }
    }

    //提现
    public void withdraw(SDKPayInfo2 payInfo,Object payCode,ResponseCallback callback){
        try {
            JSONObject params = new JSONObject();
            params.put("mobileNo", payInfo.getPayParams().getMobileNo());
            params.put("merchantCode", payInfo.getPayParams().getMerchantCode());
            // The amount is read from getPayParams() here, whereas submitCardPayment reads
            // payInfo.getAmount().
            params.put("amount",payInfo.getPayParams().getAmount());
            params.put("secondToFlag",payInfo.getPayParams().getSecondToFlag());

            postWithRetry(transUrl,payInfo.getPayParams().getPayType(),payCode,buildSignedRequest(payInfo,params.toString(),"WD_001"),ResultCodes.SDK06, callback);
        }
        catch (Exception e){
            callback.onError(new ResponseBuilder(ResultCodes.SDK06));

        }
    }

    //查询账户信息
    public void queryAccount(SDKPayInfo2 payInfo,Object payCode, ResponseCallback callback){
        try {
            JSONObject params = new JSONObject();
            params.put("mobileNo", payInfo.getPayParams().getMobileNo());
            params.put("merchantCode", payInfo.getPayParams().getMerchantCode());

            // Same body as queryBalance; only the bizCode differs, QB_002 instead of QB_001.
            postWithRetry(queryUrl,payInfo.getPayParams().getPayType(),payCode,buildSignedRequest(payInfo,params.toString(),"QB_002"),ResultCodes.SDK06, callback);
        }
        catch (Exception e){
            callback.onError(new ResponseBuilder(ResultCodes.SDK06));

        }
    }
}
