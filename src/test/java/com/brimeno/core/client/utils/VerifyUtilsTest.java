/*
 * Checks that VerifyUtils.isInteger and isLong reject a lone minus sign and a twenty-digit number
 * too large even for long, and that isLong accepts 2147483648, one past the largest int.
 */
package com.brimeno.core.client.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VerifyUtilsTest {

    @Test
    public void numbersTheScanPassesButNoLongHoldsAreNoIntegerOrLong() {
        assertTrue(VerifyUtils.isInteger("-12"));
        assertFalse(VerifyUtils.isInteger("-"));
        assertFalse(VerifyUtils.isInteger("99999999999999999999"));
        assertTrue(VerifyUtils.isLong("2147483648"));
        assertFalse(VerifyUtils.isLong("-"));
        assertFalse(VerifyUtils.isLong("99999999999999999999"));
    }
}
