// Stand-in for the maker's com.fenvovel.address.common library (not available): a small working replacement.
package com.fenvovel.address.common.util;

/**
 * Numeric formatting helper.
 */
public class NumericUtils {

    // rounds to two decimals, e.g. for printing a progress percentage
    public static double trim(double value) {
        return Math.round(value * 100) / 100.0;
    }
}
