/*
 * Maps numeric door range type codes to constants, and any code not listed becomes UNKNOWN.
 */
package com.fenvovel.search.geocoding.db.datatype.tgdb;

import org.apache.commons.lang.StringUtils;

public enum TGDBDoorRangeType {
    BASE(1),
    CITY(2),
    COMMERCIAL(3),
    COUNTY(4),
    OLD(6),
    UNKNOWN(7),
    ACTUAL(8),
    ALTERNATE_BASE(9);

    private TGDBDoorRangeType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Checks the codes in declaration order; code 5, which no constant has, gives UNKNOWN.
     */
    public static TGDBDoorRangeType parse(int i) {
        TGDBDoorRangeType types[];
        int count = (types = values()).length;
        for (int index = 0; index < count; index++) {
            TGDBDoorRangeType type = types[index];
            if (i == type.getValue()) {
                return type;
            }
        }

        return UNKNOWN;
    }

    /**
     * A null, empty or whitespace-only string gives UNKNOWN, and other text goes through
     * Integer.parseInt, so a value such as "a" throws NumberFormatException.
     */
    public static TGDBDoorRangeType parse(String s) {
        return StringUtils.isBlank(s) ? UNKNOWN : parse(Integer.parseInt(s));
    }

    private int value;

}
