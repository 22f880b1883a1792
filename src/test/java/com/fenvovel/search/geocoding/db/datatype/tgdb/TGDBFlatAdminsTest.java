/*
 * Checks that the MD5 string of flat admins reflects the admin names added to them.
 */
package com.fenvovel.search.geocoding.db.datatype.tgdb;

import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminLevel;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminName;

import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertNotEquals;

public class TGDBFlatAdminsTest {

    /**
     * Builds admins holding one L4 name with a single eng ON left name, added at level 4; only the
     * city text differs between the two calls.
     */
    private static TGDBFlatAdmins cityAdmins(String city) {
        TnGeoAdminName name = new TnGeoAdminName();
        name.setAdminLevel(TnGeoAdminLevel.L4);
        name.setLeftNames(Collections.singletonList(new TGDBAttributeName(city, "eng", TGDBNameType.ON)));
        TGDBFlatAdmins admins = new TGDBFlatAdmins();
        admins.addAdminNames(Collections.singletonList(name), 4);
        return admins;
    }

    @Test
    public void digestOfAddedAdminsTellsThemApart() {
        // Different cities must give different digests, or a changed city would go unnoticed.
        assertNotEquals(cityAdmins("Springfield").toMD5String(), cityAdmins("Shelbyville").toMD5String());
    }
}
