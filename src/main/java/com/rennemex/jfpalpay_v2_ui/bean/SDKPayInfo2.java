/*
 * Carries one payment from the order to the signature. PayBase fills the order ids, amount, card
 * data and pay method, and the whole object travels serialized in the intent to HandSignActivity.
 * It holds the host's PayInfo by reference. lastPayResult is static, so it is shared by all
 * instances and is not part of the serialized object.
 */
package com.rennemex.jfpalpay_v2_ui.bean;

import com.rennemex.jfpalpay_v2_ui.PayInfo;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One payment in progress: the host's PayInfo and what the SDK adds to it on the way.
 */
public class SDKPayInfo2 implements Serializable {
    /**
     * The record of the last finished payment, kept by save().
     */
    private static JSONObject lastPayResult;

    private PayInfo payParams;
    private String payMethod;
    /**
     * Kept apart from payParams' amount: trade copies it from the PayInfo passed to it, and
     * onNewIntent from payParams.
     */
    private String amount;
    /**
     * The track-2 text from readTrack2, such as "1234=2512", or the swiper's first value.
     */
    private String cardInfo;
    /**
     * The swiper's second value, or null for an NFC payment.
     */
    private String cardPassword;
    private String passwordType;
    /**
     * Null after newPayInfo until orderAuth sets the server's id or connect sets the host's.
     */
    private String sysOrderId;
    private String transNo;
    private String mobileUUID;
    private String signPath;
    private byte[] signature;
    private SalesSlipInfo salesSlipInfo;

    /**
     * Leaves payParams null, so a caller of getPayParams must allow for that.
     */
    public SDKPayInfo2() {
    }

    public SDKPayInfo2(PayInfo payParams) {
        this.payParams = payParams;
    }

    /**
     * Replaces the one static record for every instance. The record is not carried when an
     * instance is serialized.
     */
    public void save(JSONObject payResult) {
        lastPayResult = payResult;
    }

    public PayInfo getPayParams() {
        return payParams;
    }

    public String getPayMethod() {
        return payMethod;
    }

    public void setPayMethod(String payMethod) {
        this.payMethod = payMethod;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCardInfo() {
        return cardInfo;
    }

    public void setCardInfo(String cardInfo) {
        this.cardInfo = cardInfo;
    }

    public String getCardPassword() {
        return cardPassword;
    }

    public void setCardPassword(String cardPassword) {
        this.cardPassword = cardPassword;
    }

    public String getPasswordType() {
        return passwordType;
    }

    public String getSysOrderId() {
        return sysOrderId;
    }

    public void setSysOrderId(String sysOrderId) {
        this.sysOrderId = sysOrderId;
    }

    public String getTransNo() {
        return transNo;
    }

    public void setTransNo(String transNo) {
        this.transNo = transNo;
    }

    public String getMobileUUID() {
        return mobileUUID;
    }

    public void setMobileUUID(String mobileUUID) {
        this.mobileUUID = mobileUUID;
    }

    public String getSignPath() {
        return signPath;
    }

    public void setSignPath(String signPath) {
        this.signPath = signPath;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public SalesSlipInfo getSalesSlipInfo() {
        return salesSlipInfo;
    }

    public void setSalesSlipInfo(SalesSlipInfo salesSlipInfo) {
        this.salesSlipInfo = salesSlipInfo;
    }
}
