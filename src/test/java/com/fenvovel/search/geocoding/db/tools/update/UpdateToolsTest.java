/*
 * Builds one USA geocoder schema from the v1 test data, then runs the update command-line tools
 * through their main methods and checks the rows they leave. One test seeds a new id schema from
 * the ids kept in public. Another nulls md5 values and has MD5UpdateTool and UpdateEntrance
 * compute them again. A third shows that a call missing a schema argument only logs an error. The
 * build runs once, so a change one test makes stays visible to the others.
 */
package com.fenvovel.search.geocoding.db.tools.update;

import com.fenvovel.search.geocoding.db.TestDatabase;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.writer.TnGeoAddressIDsWriter;
import com.fenvovel.search.geocoding.db.writer.TnGeoAdminCenterIDsWriter;

import java.io.StringWriter;
import java.sql.Statement;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.fenvovel.search.geocoding.db.TestDatabase.column;
import static com.fenvovel.search.geocoding.db.TestDatabase.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class UpdateToolsTest {

    /**
     * Schema that build() creates and that every test reads or updates.
     */
    static final String TNGEO = "uber_na_geocoder_16q1_v1";
    // the id schema the next build is to take its ids from
    static final String IDS = "uber_na_ids_16q2";

    @BeforeClass
    public static void build() throws Exception {
        TestDatabase.create();
        TestDatabase.build("unidb_v1.osm", "uber_na_unidb_16q1_v1", TNGEO, "-ctr", "USA");
    }

    @Test
    public void seedsTheNewIdTablesWithTheOldIds() throws Exception {
        // The build keeps its ids in <common schema>.na_addr_id / na_admin_id (public here). An operator who moves the
        // ids to a new schema creates its empty tables the way a build does (the id writers), then seeds them.
        execute("create schema " + IDS);
        TnGeoCountry usa = TnGeoCountry.parse("USA");
        // Writing an empty list leaves the new tables empty, so every row counted after the tool
        // runs comes from the seeding.
        new TnGeoAddressIDsWriter(usa, IDS, "addr_id").write(Collections.emptyList());
        new TnGeoAdminCenterIDsWriter(usa, IDS, "admin_id").write(Collections.emptyList());

        // The region "na" is the prefix of the na_addr_id and na_admin_id tables checked below.
        IDUpdateTool.main(new String[] {"-ts", TNGEO, "-ois", "public", "-nis", IDS, "-re", "na"});

        assertEquals(4, count("select * from " + IDS + ".na_addr_id join public.na_addr_id using (addr_hashcode, tngeo_sub_id)"));
        // With the join count above, this means each seeded row matches an old row on both key
        // columns and no other rows were added.
        assertEquals(4, count("select * from " + IDS + ".na_addr_id"));
        assertEquals(4, count("select * from " + IDS + ".na_admin_id join public.na_admin_id using (unidb_id, tngeo_sub_id)"));
        // The new sequence must continue 100 past the old one: an old last_value of 4 gives 104
        // here. Since nextval advances the sequence, the check holds only on its first call.
        assertEquals(column("select last_value + 100 from public.na_addr_id_tngeo_sub_id_seq"),
                column("select nextval('" + IDS + ".na_addr_id_tngeo_sub_id_seq')"));
    }

    @Test
    public void restoresAClearedMd5ThroughTheToolAndTheEntrance() throws Exception {
        // A table plus a where clause, so one text serves both in the select and, with " where"
        // replaced by " set md5 = null where", in the update that clears the value.
        String market = TNGEO + ".usa_addr_compact where exist(street_names, 'Market Street')";
        String built = column("select md5 from " + market).get(0);
        execute("update " + market.replace(" where", " set md5 = null where"));
        // The md5 has to be computed again from the row to equal the value the build wrote.
        MD5UpdateTool.main(new String[] {"-ts", TNGEO, "-ctr", "USA"});
        assertEquals(built, column("select md5 from " + market).get(0));

        String city = TNGEO + ".usa_admin_center_compact where type = 'CITY'";
        built = column("select md5 from " + city).get(0);
        execute("update " + city.replace(" where", " set md5 = null where"));
        // The same restore through UpdateEntrance with task update_md5, for all countries and on
        // the admin center table.
        UpdateEntrance.main(new String[] {"-tn", "update_md5", "-ts", TNGEO, "-ctr", "all"});
        assertEquals(built, column("select md5 from " + city).get(0));
    }

    @Test
    public void logsAndDoesNothingWithoutASchema() throws Exception {
        StringWriter log = new StringWriter();
        // SimpleLayout output goes into the StringWriter so the error messages can be counted
        // afterwards.
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        Logger.getRootLogger().addAppender(appender);
        String freeway = TNGEO + ".usa_addr_compact where exist(street_names, 'Central Freeway')";
        execute("update " + freeway.replace(" where", " set md5 = null where"));
        try {
            // No -ts argument, so no schema is named.
            UpdateEntrance.main(new String[] {"-tn", "update_md5", "-ctr", "USA"});
            IDUpdateTool.main(new String[] {"-ts", TNGEO, "-ois", "public", "-re", "na"});
        } finally {
            // Removed in finally so the capture doesn't stay attached to the root logger if a call
            // throws.
            Logger.getRootLogger().removeAppender(appender);
        }
        // Still null: the md5 update never ran.
        assertNull(column("select md5 from " + freeway).get(0));
        // Limit -1 keeps trailing empty pieces, so the pieces minus one equal the matches even
        // when the log ends with the message; 2 means one per call.
        assertEquals(log.toString(), 2, log.toString().split("Error parameters.", -1).length - 1);
    }

    private static void execute(String sql) throws Exception {
        // Try-with-resources closes the statement but not the shared connection.
        try (Statement s = TestDatabase.connection().createStatement()) {
            s.execute(sql);
        }
    }
}
