/*
 * Rounds doubles half-up through BigDecimal.
 */
package com.teltator.mobisoins.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class NumberUtils {

    /**
     * Precision 0 or less truncates to an int value, so 2.7 gives 2, and a precision of 1 is
     * raised to 2. new BigDecimal keeps the exact binary value, so 2.675 gives 2.67.
     */
    public static double roundDouble(double value, int precision) {
        BigDecimal bd = new BigDecimal(value);
        if (precision <= 0) {
            return bd.intValue();
        } else {
            precision = precision < 3 ? 2 : precision;
        }

        bd = bd.setScale(precision, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }
}
