// Stand-in for the maker's com.fenvovel.address.common library (not available): a small working replacement.
package com.fenvovel.address.common.datatype;

import org.apache.commons.lang.StringUtils;

/**
 * Continent (market) of a data release, as it appears in schema names.
 */
public enum Continent {
    EU,
    EEU,
    NA,
    SA,
    ASIA,
    OCEANIA;

    // the constant's name in any case, or null when it is not known
    public static Continent parse(String name) {
        for (Continent continent : values()) {
            if (StringUtils.equalsIgnoreCase(continent.name(), StringUtils.trim(name))) {
                return continent;
            }
        }
        return null;
    }
}
