/*
 * Checks that getPattern classifies a door number by the first pattern it matches: a lone zero is
 * ZERO_ONLY rather than START_WITH_ZERO, a letter gives STRING, a dash gives the non-word class,
 * and an empty string falls to OTHERS.
 */
package com.fenvovel.search.geocoding.db.statistics;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DoorNumberPatternTest {

    @Test
    public void classifiesADoorNumberByTheFirstPatternItMatches() {
        assertEquals(DoorNumberPattern.ZERO_ONLY, DoorNumberPattern.getPattern("0"));
        assertEquals(DoorNumberPattern.START_WITH_ZERO, DoorNumberPattern.getPattern("001"));
        assertEquals(DoorNumberPattern.NUMERIC, DoorNumberPattern.getPattern("120"));
        assertEquals(DoorNumberPattern.STRING, DoorNumberPattern.getPattern("12B"));
        assertEquals(DoorNumberPattern.HAS_NON_WORD_CHARACTER, DoorNumberPattern.getPattern("12-B"));
        assertEquals(DoorNumberPattern.OTHERS, DoorNumberPattern.getPattern(""));
    }
}
