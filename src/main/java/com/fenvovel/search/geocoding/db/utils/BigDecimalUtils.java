package com.fenvovel.search.geocoding.db.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Utility class for big decimals.
 */
public class BigDecimalUtils {

    /**
     * Gets equal status for given big decimals,
     * checks to see both parameters are null,
     * if either parameters is null, method will not call @equals method of big decimal instance,
     * @equals method of big decimal instance will be called only when the parameters both are not.
     *
     * @param value1 a big decimal value
     * @param value2 anther big decimal value
     * @return boolean true or false
     */
    public static boolean equals(BigDecimal value1, BigDecimal value2) {
        if (value1 == null && value2 == null) {
            return true;
        } else if (value1 != null && value2 != null) {
            // both are not null, equals will be applied.
            return value1.equals(value2);
        } else {
            // the rest cases: one is null, while the other is not null.
            return false;
        }
    }

    /**
     * A comparator of big decimals.
     * If there is a null in parameters, -1 will be returned,
     * otherwise the result of compareTo is returned.
     */
    public static int compare(BigDecimal value1, BigDecimal value2) {
        if (value1 == null || value2 == null) {
            return -1;
        }
        return value1.compareTo(value2);
    }

    /**
     * Converts string array to a set of big decimals,
     * NULL or empty return empty set, but item in the set won't be NULL.
     */
    public static Set<BigDecimal> asBigDecimalSet(String[] strings) {
        if (ArrayUtils.isEmpty(strings)) {
            return Collections.emptySet();
        }
        Set<BigDecimal> set = new HashSet<BigDecimal>();
        for (String s : strings) {
            BigDecimal bigDecimal = new BigDecimal(s);
            if (bigDecimal != null) {
                set.add(bigDecimal);
            }
        }
        return set;
    }

    /**
     * Converts string collection to a set of big decimals,
     * NULL or empty return empty set, but item in the set won't be NULL.
     */
    public static Set<BigDecimal> asBigDecimalSet(Collection<String> strings) {
        if (CollectionUtils.isEmpty(strings)) {
            return Collections.emptySet();
        }
        Set<BigDecimal> set = new HashSet<BigDecimal>();
        for (String s : strings) {
            BigDecimal bigDecimal = new BigDecimal(s);
            if (bigDecimal != null) {
                set.add(bigDecimal);
            }
        }
        return set;
    }


    /**
     * Converts string collection to a list of big decimals,
     * NULL or empty return empty list, but item in the list won't be NULL.
     */
    public static List<BigDecimal> asBigDecimalList(Collection<String> strings) {
        if (CollectionUtils.isEmpty(strings)) {
            return Collections.emptyList();
        }
        List<BigDecimal> bigDecimalList = new ArrayList<BigDecimal>();
        for (String s : strings) {
            BigDecimal bigDecimal = new BigDecimal(s);
            if (bigDecimal != null) {
                bigDecimalList.add(bigDecimal);
            }
        }
        return bigDecimalList;
    }


    /**
     * Converts long array to a set of big decimals,
     * NULL or empty return empty set, but item in the set won't be NULL.
     */
    public static Set<BigDecimal> asBigDecimalSet(Long[] longs) {
        if (ArrayUtils.isEmpty(longs)) {
            return Collections.emptySet();
        }
        Set<BigDecimal> set = new HashSet<BigDecimal>();
        for (Long s : longs) {
            BigDecimal bigDecimal = new BigDecimal(s.longValue());
            if (bigDecimal != null) {
                set.add(bigDecimal);
            }
        }
        return set;
    }

    /**
     * Convert string with separator to a set of BigDecimal, skipping non-numeric items
     */
    public static Set<BigDecimal> asBigDecimalSet(String id, String separator) {
        if (StringUtils.isBlank(id))
            return Collections.emptySet();

        Set<String> idSet = TnGeoCollectionUtils.asSet(StringUtils.split(id, separator));
        Set<BigDecimal> bigIds = new HashSet<BigDecimal>();
        for (String i : idSet) {
            //id could be 9187c158-a666-4ab2-8f5b-4650f7391a5c, not all numeric
            try {
                bigIds.add(new BigDecimal(i));
            } catch (NumberFormatException e) {
            }
        }
        return bigIds;
    }
}
