/*
 * Checks that getAdminRecord for level L2 returns the very list the record gives as its state
 * names, compared by identity rather than by equality.
 */
package com.fenvovel.search.geocoding.db.utils;

import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminLevel;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminRecord;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertSame;

public class TnGeoObjUtilsTest {

    @Test
    public void levelTwoAdminRecordsAreTheStates() {
        TnGeoAddressRecord record = new TnGeoAddressRecord();
        List<TnGeoAdminRecord> states = new ArrayList<>();
        states.add(new TnGeoAdminRecord());
        record.setAdminL2(states);
        // L4 gets an empty list rather than being left unset.
        record.setAdminL4(new ArrayList<TnGeoAdminRecord>());
        assertSame(record.getStateNames(), TnGeoObjUtils.getAdminRecord(record, TnGeoAdminLevel.L2));
    }
}
