/*
 * Checks that topCounter with a limit of 2 returns two entries and keeps the key with the highest
 * count.
 */
package com.fenvovel.search.geocoding.db.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TnGeoMapUtilsTest {

    @Test
    public void topCounterKeepsTheHighestCount() {
        // A LinkedHashMap puts Main St last, so a result that just kept the first two entries
        // would fail.
        Map<String, Integer> counts = new LinkedHashMap<>();
        counts.put("Oak St", 1);
        counts.put("Elm St", 1);
        counts.put("Main St", 5);
        Map<String, Integer> top = TnGeoMapUtils.topCounter(counts, 2);
        assertEquals(2, top.size());
        assertTrue(top.containsKey("Main St"));
    }
}
