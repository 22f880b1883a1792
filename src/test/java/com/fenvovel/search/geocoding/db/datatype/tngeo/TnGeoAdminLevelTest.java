/*
 * Checks that a main level name containing an underscore, "SUB_LOCALITY" with display "1", parses
 * to L6_1.
 */
package com.fenvovel.search.geocoding.db.datatype.tngeo;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TnGeoAdminLevelTest {

    @Test
    public void parsesAMainDisplayLevelWithAnUnderscore() {
        assertEquals(TnGeoAdminLevel.L6_1, TnGeoAdminLevel.parse("SUB_LOCALITY", "1"));
    }
}
