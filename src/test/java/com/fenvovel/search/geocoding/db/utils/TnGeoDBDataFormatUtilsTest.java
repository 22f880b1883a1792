/*
 * Checks that toTHADoorRanges drops a door range string lacking the "#"-separated part the good
 * one carries, so only one of the two inputs survives.
 */
package com.fenvovel.search.geocoding.db.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TnGeoDBDataFormatUtilsTest {

    @Test
    public void skipsATHADoorRangeWithoutShapePart() {
        String good = "%t=ON;%drt=1;%l=tha;%id=name:tha:addr;%ds=null#%sp=1|13.7|100.5;%uid=5;%rt=3;%rst=1;%tf=0";
        String bad = "%t=ON;%drt=1;%l=tha;%id=name:tha:addr;%ds=null";
        assertEquals(1, TnGeoDBDataFormatUtils.toTHADoorRanges(new String[] {bad, good}).size());
    }
}
