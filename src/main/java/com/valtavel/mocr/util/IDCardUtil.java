/*
 * Applies the 18-digit ID number check: a weighted sum of the first 17 digits, taken mod 11,
 * selects the check character from checkCodes. convert15To18 builds a 17-digit body from a
 * 15-digit number and appends that character. isValidIdCard18 recomputes the character and
 * compares it with the last one.
 */
package com.valtavel.mocr.util;

/**
 * 18位身份证验证类
 */
public class IDCardUtil {
    /**
     * 加权因子
     */
    private static int weights[] = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2, 1};

    /**
     * 校验码
     */
    private static char checkCodes[] = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    /**
     * 15转18位身份证号
     *
     * @param idCard 15位身份证号码
     * @return 18位身份证号码
     */
    public static String convert15To18(String idCard) {
        if (null == idCard || idCard.length() != 15)
            return null;

        String idCard17 = idCard;
        // 将15位转为17位，再根据加权因子计算并追加最后一位校验码
        int sum = 0, ai = 0;
        // Inserts "19" after the first six digits, e.g. 110105800101001 becomes 11010519800101001,
        // whose weighted sum of 116 leaves 6 mod 11, so '6' is appended.
        idCard17 = idCard17.substring(0, 6) + "19" + idCard17.substring(6, idCard.length());
        for (int i = 0; i < idCard17.length(); i++) {
            // Any non-digit character makes parseInt throw NumberFormatException instead of
            // returning null.
            ai = Integer.parseInt(idCard17.substring(i, i + 1)) * weights[i];
            sum += ai;
        }
        // 求模获得校验码
        sum = sum % 11;
        char curCheckCode = checkCodes[sum];
        idCard17 += curCheckCode;
        return idCard17;
    }

    public static boolean isValidIdCard18(String idNo) {
        if (null == idNo || idNo.length() != 18) return false;

        char[] ids = idNo.toCharArray();
        int ai = 0, sum = 0;

        for (int i = 0; i < ids.length - 1; i++) {
            // The first 17 characters must be digits.
            if (ids[i] < '0' || ids[i] > '9') return false;
            ai = (ids[i] - '0') * weights[i];
            sum += ai;
        }

        sum = sum % 11;
        char flag = checkCodes[sum];
        // The comparison is exact, so a lowercase 'x' check character fails.
        return flag == ids[17];
    }

    public static void main(String[] args) {
        System.out.println(convert15To18("110105800101001"));
        System.out.println(IDCardUtil.isValidIdCard18("110105198001010018"));
    }
}
