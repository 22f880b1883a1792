// Stand-in for the maker's com.fenvovel.address.common library (not available): a small working replacement.
package com.fenvovel.address.common.datatype;

import org.apache.commons.lang.StringUtils;

/**
 * Data vendor of the map data.
 */
public enum DataSet {
    HERE;

    // the constant's name in any case, or null when it is not known
    public static DataSet parse(String name) {
        for (DataSet dataSet : values()) {
            if (StringUtils.equalsIgnoreCase(dataSet.name(), StringUtils.trim(name))) {
                return dataSet;
            }
        }
        return null;
    }
}
