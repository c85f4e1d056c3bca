package com.valtavel.mocr.ui.idcard;

import com.valtavel.mocr.FormType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 身份证信息: 证件类型, 证件图片路径和识别出的字段(字段名 -> 值)
 */
public class IdCardInfo {
    private FormType formType;
    private String cardImage;
    private Map<String, String> cardInfo = new LinkedHashMap<String, String>();

    public FormType getFormType() {
        return formType;
    }

    public void setFormType(FormType formType) {
        this.formType = formType;
    }

    public String getCardImage() {
        return cardImage;
    }

    public void setCardImage(String cardImage) {
        this.cardImage = cardImage;
    }

    /**
     * The engine fills this map itself, so it is never replaced.
     */
    public Map<String, String> getCardInfo() {
        return cardInfo;
    }
}
