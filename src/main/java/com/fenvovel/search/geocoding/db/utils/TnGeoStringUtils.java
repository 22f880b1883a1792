/*
 * Turns door-number strings into integers and odd/even/unknown parity, and tests case-insensitive
 * membership in a string collection; getParity does its own numeric check before handing off to
 * toIntegerDoor.
 */
package com.fenvovel.search.geocoding.db.utils;

import com.fenvovel.address.common.datatype.address.Parity;

import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class TnGeoStringUtils {

    /**
     * Blank or non-integer input such as "12a" maps to 0, the same value as "0".
     */
    public static int toIntegerDoor(String s) {
        if (StringUtils.isBlank(s)) {
            return 0;
        }
        int door = 0;
        try {
            door = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
        return door;
    }

    public static Parity getParity(String door) {
        if (StringUtils.isBlank(door)
                || !StringUtils.isNumeric(door)) {
            return Parity.U;
        }
        int doorValue = toIntegerDoor(door);
        // Zero ("000") and too-large numeric strings, which parse to 0, give U; "14" gives E, "7"
        // gives O.
        if (doorValue > 0) {
            return doorValue % 2 == 0 ? Parity.E : Parity.O;
        } else {
            return Parity.U;
        }
    }

    public static boolean contain(Collection<String> list, String str) {
        if (CollectionUtils.isEmpty(list) || StringUtils.isBlank(str)) {
            return false;
        }
        for (String _str : list) {
            if (StringUtils.equalsIgnoreCase(_str, str)) return true;
        }
        return false;
    }
}
