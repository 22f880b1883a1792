/*
 * Checks ProgressUtils' total-time estimate: 0 before any update, then 150, which is 100 scaled by
 * 3/2.
 */
package com.fenvovel.search.geocoding.db.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ProgressUtilsTest {

    @Test
    public void estimatesTheTotalTime() {
        ProgressUtils progress = new ProgressUtils(3);
        assertEquals(0, progress.estimate());
        progress.update(2, 100);
        assertEquals(150, progress.estimate());
    }
}
