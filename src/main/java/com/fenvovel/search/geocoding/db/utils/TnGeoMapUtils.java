package com.fenvovel.search.geocoding.db.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

public class TnGeoMapUtils {

    /**
     * ignore case to check if exist key
     *
     * @param map
     * @param key
     * @return
     */
    public static boolean containKeyIgnoreCase(Map<String, String> map, String key) {
        if (MapUtils.isEmpty(map) || StringUtils.isBlank(key)) {
            return false;
        }
        // Only the all-lowercase and all-uppercase forms are tried, so a stored key "Foo" is not
        // found for "foo" or "FOO"; a mixed-case key matches only if the map holds it in lower or
        // upper case.
        if (map.containsKey(key.toLowerCase())) {
            return true;
        }
        if (map.containsKey(key.toUpperCase())) {
            return true;
        }
        return false;
    }

    /**
     * get value from map given ignore case
     *
     * @param map
     * @param key
     * @return
     */
    public static String getIgnoreCase(Map<String, String> map, String key) {
        if (MapUtils.isEmpty(map) || StringUtils.isBlank(key)) {
            return null;
        }
        // Lowercase wins when the map holds both forms of the key.
        if (map.containsKey(key.toLowerCase())) {
            return map.get(key.toLowerCase());
        }
        if (map.containsKey(key.toUpperCase())) {
            return map.get(key.toUpperCase());
        }
        return null;
    }

    /**
     * count of items with same value in a map
     *
     * @param map
     * @param key
     */
    public static <T> Map<T, Integer> mapCounter(Map<T, Integer> map, T key) {
        // A null map is replaced by a new one, so callers must keep the returned map.
        if (map == null) {
            map = new HashMap<>();
        }
        if (map.containsKey(key)) {
            map.put(key, map.get(key) + 1);
        } else {
            map.put(key, 1);
        }
        return map;
    }

    /**
     * get top N counter
     *
     * @param map
     * @param numberOfTop
     * @return
     */
    public static <T> Map<T, Integer> topCounter(Map<T, Integer> map, int numberOfTop) {
        // The caller's own map comes back when it is small enough; otherwise a new map is built.
        if (map.size() <= numberOfTop) {
            return map;
        }
        List<Integer> valueList = new ArrayList<>(map.values());
        Collections.sort(valueList);
        Collections.reverse(valueList);
        List<Integer> topreferenceCountInList = valueList.subList(0, numberOfTop);

        Map<T, Integer> topItemMap = new HashMap<>(numberOfTop);
        List<Map.Entry<T, Integer>> entryList = new ArrayList<>(map.entrySet());
        // Entries are taken in descending count order, so with counts a=5, b=3, c=3, d=1 and N=2
        // the result is a plus one of b or c.
        Collections.sort(entryList, Collections.reverseOrder(Map.Entry.<T, Integer>comparingByValue()));
        for (Map.Entry<T, Integer> entry : entryList) {
            if (topItemMap.size() >= numberOfTop) {
                break;
            }
            if (topreferenceCountInList.contains(entry.getValue())) {
                topItemMap.put(entry.getKey(), entry.getValue());
            }
        }
        return topItemMap;
    }

    /**
     * merge sourceMap into targetMap, joining the sets of keys already present
     *
     * @param targetMap
     * @param sourceMap
     */
    public static <T, V> void addMap(Map<T, Set<V>> targetMap, Map<T, Set<V>> sourceMap) {
        for (Map.Entry<T, Set<V>> entry : sourceMap.entrySet()) {
            if (targetMap.containsKey(entry.getKey())) {
                targetMap.get(entry.getKey()).addAll(entry.getValue());
            } else {
                // The source's set is stored as is, so later merges into this key also change that
                // set in sourceMap.
                targetMap.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Put a single as Set element to a map
     *
     * @param map
     * @param key
     * @param value
     */
    public static <T, V> void put(Map<T, Set<V>> map, T key, V value) {
        if (map.containsKey(key)) {
            map.get(key).add(value);
        } else {
            Set<V> set = new HashSet<V>();
            set.add(value);
            map.put(key, set);
        }
    }

    /**
     * Put a collection of elements to a map
     *
     * @param map
     * @param key
     * @param value
     */
    public static <T, V> void put(Map<T, List<V>> map, T key, List<V> value) {
        if (map.containsKey(key)) {
            map.get(key).addAll(value);
        } else {
            // The given list is copied, so later additions never touch the caller's list.
            List<V> sets = new ArrayList<>();
            sets.addAll(value);
            map.put(key, sets);
        }
    }

    /**
     * Put a single element to the list stored under key
     *
     * @param map
     * @param key
     * @param value
     */
    public static <T, V> void putList(Map<T, List<V>> map, T key, V value) {
        if (map.containsKey(key)) {
            map.get(key).add(value);
        } else {
            List<V> sets = new ArrayList<>();
            sets.add(value);
            map.put(key, sets);
        }
    }

    // return true if each row just have one value equaling to key
    public static <T> boolean sameKeyValues(Map<T, T> map) {
        // A null or empty map counts as all matching.
        if (MapUtils.isEmpty(map)) {
            return true;
        }

        for (Map.Entry<T, T> entry : map.entrySet()) {
            if (!entry.getKey().equals(entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    public static String getString(Map<String, String> map, String key) {
        if (MapUtils.isEmpty(map) || StringUtils.isBlank(key)) {
            return "";
        }
        // A key mapped to null still yields null, not "".
        return map.containsKey(key) ? map.get(key) : "";
    }

    public static <T, E> Map<T, E> put(Map<T, E> map, Collection<T> keys, E value) {
        if (map == null) {
            map = new HashMap<>();
        }
        for (T key : keys) {
            map.put(key, value);
        }
        return map;
    }

    public static <T, E> Map<T, E> mergeMap(Map<T, E> map, Map<T, E> other) {
        // When map is empty, other itself is returned, even if it is null.
        if (MapUtils.isEmpty(map)) {
            return other;
        }
        if (MapUtils.isEmpty(other)) {
            return map;
        }
        for (Map.Entry<T, E> entry : other.entrySet()) {
            // Entries already in map keep their values; other only fills in missing keys.
            if (map.containsKey(entry.getKey())) {
                continue;
            }
            map.put(entry.getKey(), entry.getValue());
        }
        return map;
    }
}
