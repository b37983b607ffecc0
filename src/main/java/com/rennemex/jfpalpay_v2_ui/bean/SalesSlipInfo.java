/*
 * Holds the text of one card payment's sales slip. Every field is a String with a plain getter and
 * setter, starts null and is stored unchecked. SDKPayInfo2 carries an instance, so this class must
 * stay Serializable for the order to pass through an intent.
 */
package com.rennemex.jfpalpay_v2_ui.bean;

import java.io.Serializable;

/**
 * The sales slip of a card payment, as SuccessActivity shows it.
 */
public class SalesSlipInfo implements Serializable {
    /**
     * Like every field here, it is shown as whatever text was set, or null if never set.
     */
    private String terminalId;
    private String merchantNo;
    private String merchantName;
    private String orderId;
    private String issuingBank;
    private String acquiringBank;
    /**
     * Stored exactly as given; nothing in this class shortens or masks it.
     */
    private String cardNo;
    private String transactionType;
    /**
     * Free text; no date format is parsed or checked.
     */
    private String expiry;
    private String bankCardAssociation;
    private String selectId;
    /**
     * One string for the date and time together, taken as given.
     */
    private String dateTime;
    /**
     * Kept as text like the other amounts in the SDK; no number format is imposed.
     */
    private String amount;

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getMerchantNo() {
        return merchantNo;
    }

    public void setMerchantNo(String merchantNo) {
        this.merchantNo = merchantNo;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getIssuingBank() {
        return issuingBank;
    }

    public void setIssuingBank(String issuingBank) {
        this.issuingBank = issuingBank;
    }

    public String getAcquiringBank() {
        return acquiringBank;
    }

    public void setAcquiringBank(String acquiringBank) {
        this.acquiringBank = acquiringBank;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getExpiry() {
        return expiry;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public String getBankCardAssociation() {
        return bankCardAssociation;
    }

    public void setBankCardAssociation(String bankCardAssociation) {
        this.bankCardAssociation = bankCardAssociation;
    }

    public String getSelectId() {
        return selectId;
    }

    public void setSelectId(String selectId) {
        this.selectId = selectId;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
