/*
 * Builds two consecutive geocoder schemas, the second from a copy of the v2 data with the city's
 * English name changed and with TNGEO passed after -pts. It then checks the IncrementalCase list
 * that IncrementalCaseGenerator derives from them. One test reads the cases as built. The other
 * deletes rows from the earlier schema and marks a street as name-added inside a transaction, then
 * rolls back so the shared schemas stay as built.
 */
package com.fenvovel.search.geocoding.db.verfications.testcase;

import com.fenvovel.search.geocoding.db.TestDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class IncrementalCaseGeneratorTest {

    static final String TNGEO = "uber_na_geocoder_16q1_v1";
    static final String TNGEO2 = "uber_na_geocoder_16q2_v1";

    /** v1, then v2 with the city renamed (its relation and its centre): the test data itself renames nothing. */
    @BeforeClass
    public static void build() throws Exception {
        String v2 = FileUtils.readFileToString(new File("src/test/resources/data/unidb_v2.osm"), StandardCharsets.UTF_8);
        // replace changes every occurrence of the tag in the file, which the comment above calls
        // both the city's relation and its centre.
        FileUtils.writeStringToFile(new File("target/unidb_v2_city_renamed.osm"),
                v2.replace("<tag k=\"name:eng\" v=\"San Francisco\"/>", "<tag k=\"name:eng\" v=\"SF City\"/>"), StandardCharsets.UTF_8);
        TestDatabase.create();
        TestDatabase.build("unidb_v1.osm", "uber_na_unidb_16q1_v1", TNGEO, "-ctr", "USA");
        // v2 is built with TNGEO after -pts, so its incremental tables are compared against the v1
        // build.
        TestDatabase.build("../../../../target/unidb_v2_city_renamed.osm", "uber_na_unidb_16q2_v1", TNGEO2, "-ctr", "USA", "-pts", TNGEO);
    }

    @Test
    public void generatesTheCasesOfTheAddedAndDeletedCityNames() throws Exception {
        // the program prints each case
        List<IncrementalCase> cases = new IncrementalCaseGenerator(TNGEO, TNGEO2, TestDatabase.connection()).getIncrementalCases();
        // A rename shows up as two cases, an Added for the new name first and a Deleted for the
        // old one; the message argument prints the case on failure.
        assertEquals(2, cases.size());
        assertTrue(cases.get(0).toString(), cases.get(0).toString().contains("field=city, flag=Added, newValue=SF City, California, oldValue=, "));
        assertTrue(cases.get(1).toString(), cases.get(1).toString().contains("field=city, flag=Deleted, newValue=, oldValue=San Francisco, California, "));
    }

    @Test
    public void generatesTheCasesOfRecordsThePreviousSchemaLacks() throws Exception {
        Connection conn = TestDatabase.connection();
        // With autocommit off, the deletes and the update below stay uncommitted until the
        // rollback in finally undoes them.
        conn.setAutoCommit(false);
        try {
            // the city and Valencia Street, which gains a name, are not in the previous schema
            conn.createStatement().execute("delete from " + TNGEO + ".usa_admin_center_compact where type = 'CITY';"
                    + "delete from " + TNGEO + ".usa_addr_compact where exist(street_names, 'Valencia Street');"
                    + "update " + TNGEO2 + ".usa_addr_compact_incremental set update_code = update_code || 'STREET_NAME_ON_ADDED'::text "
                    + "where exist(street_names, 'Valencia Street')");
            // The generator gets the same connection, so it sees the uncommitted changes.
            List<IncrementalCase> cases = new IncrementalCaseGenerator(TNGEO, TNGEO2, conn).getIncrementalCases();
            // all their names are added; no city name is deleted
            String all = cases.toString();
            // Three cases, and with no city row in the earlier schema there is no Deleted case for
            // San Francisco.
            assertEquals(all, 3, cases.size());
            assertTrue(all, all.contains("field=street, flag=Added, newValue=1 Valencia Street, SF City, "));
            assertTrue(all, all.contains("field=city, flag=Added, newValue=SF City, California, "));
        } finally {
            conn.rollback();
            // Autocommit is restored because the connection is shared with the other test.
            conn.setAutoCommit(true);
        }
    }
}
