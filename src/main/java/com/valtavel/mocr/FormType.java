package com.valtavel.mocr;

/**
 * 证件类型, code 为识别引擎使用的类型编号
 */
public enum FormType {
    IdCard2(0),
    IdCard2_Front(2),
    IdCard2_Back(3),
    DrivingLicnese(4),
    DriverCard(5),
    Passport(6);

    private int code;

    private FormType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns null for a code that no type has.
     */
    public static FormType valueOfCode(int code) {
        for (FormType formType : values()) {
            if (formType.code == code)
                return formType;
        }
        return null;
    }
}
