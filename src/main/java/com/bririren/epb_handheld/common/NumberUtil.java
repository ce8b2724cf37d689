/*
 * BigDecimal division helper: divides exactly when possible, and rounds only when the quotient has
 * no exact decimal form.
 */
package com.bririren.epb_handheld.common;

import java.math.BigDecimal;

public class NumberUtil {
    //   BigDecimal一个不保留小数特点就是位数太长会出现异常,这里对BigDecimal除法重写，但会丢失数据
    public static BigDecimal divide1(final BigDecimal a, final BigDecimal b, final int scale) {
        try {
            // Returns the exact quotient when one exists, so 1/4 gives 0.25. 1/3 throws here, so
            // the catch retries with half-up rounding, giving 0.33 at scale 2. Division by zero
            // throws again from inside the catch.
            return a.divide(b);
        } catch (Exception ex) {
            return a.divide(b, scale, BigDecimal.ROUND_HALF_UP);
        }
    }
}
