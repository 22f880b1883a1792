/*
 * Checks that the code built from key "L5_5" decodes back to sub index 5 and main index L5.
 */
package com.fenvovel.search.geocoding.db.datatype.tngeo;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TnGeoAdminCodeTest {

    @Test
    public void decodesSubIndexFive() {
        int code = TnGeoAdminCode.getCodeByGeoCoderKey("L5_5");
        assertEquals(5, TnGeoAdminCode.getSubCodeIndex(code));
        assertEquals(TnGeoAdminCode.L5, TnGeoAdminCode.getMainCodeIndex(code));
    }
}
