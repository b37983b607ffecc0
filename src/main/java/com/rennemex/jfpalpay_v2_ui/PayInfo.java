/*
 * Plain Serializable holder of the host's order, merchant and terminal fields, all text apart from
 * snList. PayBase wraps the same object in an SDKPayInfo2 for every task, so changes made to it
 * after a task starts show in that task. Nothing is checked on set, and every field starts null.
 */
package com.rennemex.jfpalpay_v2_ui;

import java.io.Serializable;
import java.util.List;

/**
 * What the host app fills in for a task: the order, the merchant and the terminal. The SDK reads
 * it as the "pay params" of each request.
 */
public class PayInfo implements Serializable {
    /**
     * Passed to submitOrder as the business code by orderAuth and noCardPay, for example "WK_002".
     */
    private String bizCode;
    /**
     * Set to "WX" for the example's QR order.
     */
    private String payType;
    private String appType;
    private String snCode;
    private String sysTerminalCode;
    private String orgCode;
    private String mobileNo;
    private String fromMobileNo;
    private String merchantCode;
    private String fromMerchantCode;
    private String merchantMessage;
    private String merchantName;
    private String goodsDesc;
    /**
     * connect compares this with the stored order's id. A different or null value makes it build a
     * fresh order that carries this id as given.
     */
    private String sysOrderId;
    /**
     * Kept as text. trade copies it onto the order and reports it with ID_AWAIT_SWIPE_CARD, and
     * onNewIntent reads it from the stored order's PayInfo for an NFC payment.
     */
    private String amount;
    private String authCode;
    private String city;
    private String activityId;
    private String longitude;
    private String latitude;
    private String userBankList;
    private String reOrPayFlag;
    private String secondToFlag;
    /**
     * Entries are "sn&terminalCode"; read by NoCardActivity for YMI_SDK apps.
     */
    private List<String> snList;

    /**
     * Every getter returns the field as set, or null when it was never set.
     */
    public String getBizCode() {
        return bizCode;
    }

    public void setBizCode(String bizCode) {
        this.bizCode = bizCode;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getSnCode() {
        return snCode;
    }

    public void setSnCode(String snCode) {
        this.snCode = snCode;
    }

    public String getSysTerminalCode() {
        return sysTerminalCode;
    }

    public void setSysTerminalCode(String sysTerminalCode) {
        this.sysTerminalCode = sysTerminalCode;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public String getFromMobileNo() {
        return fromMobileNo;
    }

    public void setFromMobileNo(String fromMobileNo) {
        this.fromMobileNo = fromMobileNo;
    }

    public String getMerchantCode() {
        return merchantCode;
    }

    public void setMerchantCode(String merchantCode) {
        this.merchantCode = merchantCode;
    }

    public String getFromMerchantCode() {
        return fromMerchantCode;
    }

    public void setFromMerchantCode(String fromMerchantCode) {
        this.fromMerchantCode = fromMerchantCode;
    }

    public String getMerchantMessage() {
        return merchantMessage;
    }

    public void setMerchantMessage(String merchantMessage) {
        this.merchantMessage = merchantMessage;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getGoodsDesc() {
        return goodsDesc;
    }

    public void setGoodsDesc(String goodsDesc) {
        this.goodsDesc = goodsDesc;
    }

    public String getSysOrderId() {
        return sysOrderId;
    }

    public void setSysOrderId(String sysOrderId) {
        this.sysOrderId = sysOrderId;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getUserBankList() {
        return userBankList;
    }

    public void setUserBankList(String userBankList) {
        this.userBankList = userBankList;
    }

    public String getReOrPayFlag() {
        return reOrPayFlag;
    }

    public void setReOrPayFlag(String reOrPayFlag) {
        this.reOrPayFlag = reOrPayFlag;
    }

    public String getSecondToFlag() {
        return secondToFlag;
    }

    public void setSecondToFlag(String secondToFlag) {
        this.secondToFlag = secondToFlag;
    }

    /**
     * Returns the list itself, so changes made through it show in this PayInfo and in the
     * serialized copy taken afterwards.
     */
    public List<String> getSnList() {
        return snList;
    }

    /**
     * Keeps the caller's list, not a copy.
     */
    public void setSnList(List<String> snList) {
        this.snList = snList;
    }
}
