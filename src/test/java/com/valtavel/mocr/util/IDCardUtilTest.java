/*
 * Plain JUnit tests of IDCardUtil: converting a 15-digit number to 18 digits, null for input of
 * the wrong length, and the 18-digit check rejecting a wrong check digit, a wrong length or
 * non-digit characters.
 */
package com.valtavel.mocr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IDCardUtilTest {
    @Test
    public void convertsA15DigitNumberTo18Digits() {
        // The year 80 becomes 1980 and check digit 6 is appended: 110105 80 0101 001 becomes
        // 110105 1980 0101 001 6.
        assertEquals("110105198001010016", IDCardUtil.convert15To18("110105800101001"));
        // Fourteen digits give null.
        assertNull(IDCardUtil.convert15To18("11010580010100"));
    }

    @Test
    public void acceptsOnlyARightCheckDigit() {
        assertTrue(IDCardUtil.isValidIdCard18("110105198001010016"));
        // The same body with check digit 8 instead of 6 is rejected.
        assertFalse(IDCardUtil.isValidIdCard18("110105198001010018"));
        assertFalse(IDCardUtil.isValidIdCard18("11010519800101001"));
        assertFalse(IDCardUtil.isValidIdCard18("11F105198001010016"));
        assertFalse(IDCardUtil.isValidIdCard18("1 0105198001010016"));
    }
}
