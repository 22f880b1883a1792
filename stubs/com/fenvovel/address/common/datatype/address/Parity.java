// Stand-in for the maker's com.fenvovel.address.common library (not available): a small working replacement.
package com.fenvovel.address.common.datatype.address;

import org.apache.commons.lang.StringUtils;

/**
 * Parity of house numbers: E even, O odd, P a single address point, U unknown.
 */
public enum Parity {
    E,
    O,
    P,
    U;

    // the code in any case; U when it is blank or not known
    public static Parity parse(String code) {
        for (Parity parity : values()) {
            if (StringUtils.equalsIgnoreCase(parity.name(), StringUtils.trim(code))) {
                return parity;
            }
        }
        return U;
    }
}
