/*
 * Holds one bank card's number and the bank details that go with it, each a string with its own
 * getter and setter.
 */
package com.valtavel.mocr.ui.bankcard;

/**
 * 银行卡信息
 */
public class BankCardInfo {
    private String cardNo;
    /**
     * bankName, bankCode, cardName and cardType follow the order of the four $-separated parts
     * returned by BankCardAPI.GetBankInfo. Nothing in this class parses that string.
     */
    private String bankName;
    private String bankCode;
    private String cardName;
    private String cardType;

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }
}
