/*
 * Generic, stateless collection helpers used by the geocoding database code. They split lists into
 * fixed-size buckets, either as views or as copies, and check membership and exact length. They
 * also test order-insensitive equality, with or without a custom Equalizer, and convert to or
 * filter sets. The main method shows that copied buckets outlive clearing the source list.
 */
package com.fenvovel.search.geocoding.db.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;

public class TnGeoCollectionUtils {

    /**
     * Split list to groups with the groupSize
     *
     * @return groups list
     */
    public static <T> List<List<T>> splitToBuckets(List<T> sourceList, int groupSize) {
        // Buckets are subList views backed by sourceList, so their behaviour becomes undefined if
        // the source is structurally changed afterwards. Null or empty input, a groupSize below 1,
        // or a list shorter than groupSize yields one bucket holding the source itself, null
        // included.
        List<List<T>> result = new ArrayList<>();
        if (CollectionUtils.isEmpty(sourceList) || groupSize < 1 || sourceList.size() < groupSize) {
            result.add(sourceList);
            return result;
        }

        int startIndex = 0;
        int endIndex = 0;
        for (; ; ) {
            endIndex = startIndex + groupSize;
            // Example: with 10 elements and groupSize 3 the ranges are [0,3), [3,6) and [6,9),
            // then end 12 reaches the size and [9,10) closes the loop; with 9 elements, end 9
            // closes on the full [6,9), so no empty trailing bucket appears.
            if (endIndex >= sourceList.size()) {
                result.add(sourceList.subList(startIndex, sourceList.size()));
                break;
            }
            result.add(sourceList.subList(startIndex, endIndex));
            startIndex = endIndex;
        }

        return result;
    }

    /**
     * Split list to groups with the groupSize
     * This method will copy the source list to bucket element list. Source list can be removed after this call.
     * @return groups list
     */
    public static <T> List<List<T>> splitToBucketsWithCopy(List<T> sourceList, int groupSize) {
        List<List<T>> result = new ArrayList<>();
        if (CollectionUtils.isEmpty(sourceList) || groupSize < 1 || sourceList.size() < groupSize) {
            // Each bucket is a new ArrayList, so clearing or changing sourceList afterwards leaves
            // the buckets intact.
            result.add(new ArrayList(sourceList));
            return result;
        }

        int startIndex = 0;
        int endIndex = 0;
        for (; ; ) {
            endIndex = startIndex + groupSize;
            if (endIndex >= sourceList.size()) {
                result.add(new ArrayList(sourceList.subList(startIndex, sourceList.size())));
                break;
            }
            result.add(new ArrayList(sourceList.subList(startIndex, endIndex)));
            startIndex = endIndex;
        }

        return result;
    }

    /**
     * Stops at the first element of list found in collection; a null or empty argument on either
     * side gives false.
     */
    public static <T> boolean containAny(Collection<T> collection, Collection<T> list) {
        if (CollectionUtils.isEmpty(collection) || CollectionUtils.isEmpty(list)) {
            return false;
        }
        for (T t : list) {
            if (collection.contains(t)) {
                return true;
            }
        }
        return false;
    }

    public static <T> boolean isSpecifiedLengthArray(T[] array, int length) {
        return ArrayUtils.isNotEmpty(array) && array.length == length;
    }

    public static <T> boolean isSpecifiedLengthCollection(Collection<T> collection, int length) {
        return CollectionUtils.isNotEmpty(collection) && collection.size() == length;
    }

    /**
     * Without consideration of duplicated elements
     */
    public static <T> boolean equalsOrderless(Collection<T> collection1, Collection<T> collection2) {
        // Containment is checked in both directions and ignores counts, so [a, a, b] equals [b,
        // a].
        if (CollectionUtils.containsAll(collection1, collection2) && CollectionUtils.containsAll(collection2, collection1)) {
            return true;
        }
        return false;
    }

    public static <T> boolean equalsOrderless(Collection<T> collection1, Collection<T> collection2, Equalizer equalizer) {
        if (equalizer == null) {
            return false;
        }

        if (CollectionUtils.isEmpty(collection1) && CollectionUtils.isEmpty(collection2)) {
            return true;
        }

        if (CollectionUtils.isEmpty(collection1) || CollectionUtils.isEmpty(collection2)) {
            return false;
        }
        // Sizes must match, and then each element of collection1 needs some match in collection2.
        // Matches are not consumed, so one element of collection2 may satisfy several elements of
        // collection1.
        if (collection1.size() != collection2.size()) {
            return false;
        }

        for (T t1 : collection1) {
            boolean foundEqualElement = false;
            for (T t2 : collection2) {
                if (equalizer.equals(t1, t2)) {
                    foundEqualElement = true;
                    break;
                }
            }
            if (!foundEqualElement) {
                return false;
            }
        }
        return true;
    }
    public static <T> Set<T> asSet(T[] s) {
        // Duplicates in the array collapse into one entry of the resulting HashSet.
        return new HashSet<T>(Arrays.asList(s));
    }
    public static <T> Set<T> others(Set<T> set, T except) {
        // Builds a new set of every element not equal to except; a null or empty set gives the
        // shared immutable empty set.
        if (CollectionUtils.isEmpty(set)) {
            return Collections.emptySet();
        }
        Set<T> other = new HashSet();
        for (T t : set) {
            if (!except.equals(t)) {
                other.add(t);
            }
        }
        return other;
    }
    public static void main(String[] args) {
        List<Integer> list1 = new ArrayList<>();
        for (int i = 1; i < 1000; i++) {
            list1.add(i);
        }
        // The groupSize of 10000 exceeds the 999 elements, so one copied bucket holding 1 to 999
        // is returned. Clearing list1 does not touch that bucket, and clearing each bucket makes
        // the second loop print size 0.
        List<List<Integer>> list2 = splitToBucketsWithCopy(list1,10000);
        list1.clear();
        for (List<Integer> temp : list2) {
            System.out.println(temp.get(0));
            temp.clear();
        }
        for (List<Integer> temp : list2) {
            System.out.println("===" + temp.size());
        }
    }
}
