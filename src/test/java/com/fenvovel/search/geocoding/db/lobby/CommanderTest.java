/*
 * End-to-end tests of the command line. The v1 data is built into one geocoder schema for three
 * countries, and the v2 data for USA into a second schema that names the first as its previous
 * schema. Each test then queries tables a run wrote or writes through a writer itself. The
 * database is shared, and some tests add info, statistic and incremental rows. JUnit doesn't fix
 * method order, so a new assertion on those tables may see rows other tests added.
 */
package com.fenvovel.search.geocoding.db.lobby;

import com.fenvovel.search.geocoding.db.TestDatabase;
import com.fenvovel.search.geocoding.db.common.TGDBExecutor;
import com.fenvovel.search.geocoding.db.common.TGDBInitialization;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.retrieve.TGDBPostalCodeRetriever;
import com.fenvovel.search.geocoding.db.statistics.CountryStatistics;
import com.fenvovel.search.geocoding.db.tracker.CountryTracker;
import com.fenvovel.search.geocoding.db.tracker.LogicBlockName;
import com.fenvovel.search.geocoding.db.writer.StatisticsWriter;
import com.fenvovel.search.geocoding.db.writer.kor.TnGeoKRInfoWriter;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.fenvovel.search.geocoding.db.TestDatabase.column;
import static com.fenvovel.search.geocoding.db.TestDatabase.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CommanderTest {

    static final String UNIDB = "uber_na_unidb_16q1_v1";
    static final String TNGEO = "uber_na_geocoder_16q1_v1";
    /**
     * The schema of the next quarter, built from the changed test data.
     */
    static final String TNGEO2 = "uber_na_geocoder_16q2_v1";

    @BeforeClass
    public static void build() throws Exception {
        TestDatabase.create();
        TestDatabase.build("unidb_v1.osm", UNIDB, TNGEO, "-ctr", "USA;KOR;CHN");
        // -pts names TNGEO as the previous schema, so the incremental table of TNGEO2 compares the
        // v2 data with the v1 data.
        TestDatabase.build("unidb_v2.osm", "uber_na_unidb_16q2_v1", TNGEO2, "-ctr", "USA", "-pts", TNGEO);
    }

    @Test
    public void buildsTheAddressesOfTheCountry() throws Exception {
        // street_names concatenated with the door range text gives one string per row, and
        // contains wants both parts in the same row.
        List<String> streets = column("select street_names || door_range::text from " + TNGEO + ".usa_addr_compact");
        assertTrue(streets.toString(), contains(streets, "Market Street", "%ds=1|99|L|O"));
        // An empty part requires only the street name.
        assertTrue(streets.toString(), contains(streets, "Valencia Street", ""));
        // each() expands one row per address point, so the count is Market Street's points: 2.
        assertEquals("2", column("select count(*) from " + TNGEO + ".usa_addr_compact, each(address_points) "
                + "where exist(street_names, 'Market Street')").get(0));
        // Valencia's id followed by "=" in the hstore text means it appears as a key of the Market
        // Street row's intersected ways.
        String crossing = column("select intersected_way_ids from " + TNGEO + ".usa_addr_compact "
                + "where exist(street_names, 'Market Street')").get(0);
        List<String> valencia = column("select id from " + TNGEO + ".usa_addr_compact where exist(street_names, 'Valencia Street')");
        assertTrue(crossing, crossing.contains(valencia.get(0) + "="));
    }

    @Test
    public void buildsTheAdminCentersInfoAndStatistics() throws Exception {
        // akeys gives an array whose text form sits after the type, for example "CITY:{...}".
        List<String> centers = column("select type || ':' || akeys(names)::text from " + TNGEO + ".usa_admin_center_compact");
        assertTrue(centers.toString(), contains(centers, "CITY:", "San Francisco"));
        assertTrue(centers.toString(), contains(centers, "STATE:", "California"));
        // create at the start of this class rebuilt the database, so centres keep type POSTAL_CODE
        // here.
        assertTrue(centers.toString(), contains(centers, "POSTAL_CODE:", "94103"));
        assertEquals(1, count("select * from " + TNGEO + ".info where country = 'USA' and addr_out > 0"));
        assertEquals(1, count("select * from " + TNGEO + ".statistic where country = 'USA'"));
        // Exactly one city centre has an outer border.
        assertTrue(count("select * from " + TNGEO + ".usa_admin_center_compact where type = 'CITY' and outer_border is not null") == 1);
    }

    @Test
    public void rewritesTheInfoAndStatisticsOfACountry() throws Exception {
        // Makes sure the shared connector is started before the writers run.
        TestDatabase.connection();
        // the old-address columns are already there from the build
        CountryTracker korea = new CountryTracker(TnGeoCountry.SOUTH_KOREA);
        // An output of 7 on the old-address block must land in the KOR info row's old_addr_out.
        korea.getBlockTracker(LogicBlockName.OLD_ADDRESS_COMPACT_TABLE_WRITER).addOutput(7);
        new TnGeoKRInfoWriter(TNGEO).write(Collections.singletonList(korea));
        assertEquals(Collections.singletonList("7"), column("select old_addr_out from " + TNGEO + ".info where country = 'KOR'"));

        CountryStatistics canada = new CountryStatistics();
        canada.setCountry(TnGeoCountry.CANADA);
        // A country with no other statistics set still writes one row.
        assertEquals(1, new StatisticsWriter(TNGEO).write(Collections.singletonList(canada)));
    }

    @Test
    public void skipsAZipCentreWithoutCountry() throws Exception {
        // Removing the iso key from the zip centre's tags leaves it without a country, so retrieve
        // must return null; the query must find at least one such row.
        try (Statement s = TestDatabase.connection().createStatement(); ResultSet rs = s.executeQuery("select id, tags - 'iso'::text as tags from "
                + UNIDB + ".admin_centers where tags @> 'type=>zip_center'")) {
            assertTrue(rs.next());
            assertNull(new TGDBPostalCodeRetriever().retrieve(rs));
        }
    }

    @Test
    public void buildsTheKoreanOldAddresses() throws Exception {
        assertTrue(count("select * from " + TNGEO + ".kor2_addr_compact") > 0);
    }

    @Test
    public void localizesTheChineseDistrictAsCity() throws Exception {
        // Every Chinese row has 东城区 as a key of city, and no US row has San Francisco County
        // there.
        assertTrue(count("select * from " + TNGEO + ".chn_addr_compact") > 0);
        assertEquals(0, count("select * from " + TNGEO + ".chn_addr_compact where not exist(city, '东城区')"));
        assertEquals(0, count("select * from " + TNGEO + ".usa_addr_compact where exist(city, 'San Francisco County')"));
    }

    @Test
    public void buildsTheIncrementalTablesAgainstThePreviousSchema() throws Exception {
        // Exactly three changes: Folsom Street added, Mission Street deleted and Valencia Street
        // modified.
        List<String> changes = column("select status || ':' || akeys(street_names)::text from " + TNGEO2 + ".usa_addr_compact_incremental");
        assertTrue(changes.toString(), contains(changes, "Added:", "Folsom Street"));
        assertTrue(changes.toString(), contains(changes, "Deleted:", "Mission Street"));
        assertTrue(changes.toString(), contains(changes, "Modified:", "Valencia Street"));
        assertEquals(3, changes.size());
    }

    @Test
    public void followsTheGates() throws Exception {
        // Before any PBF is laid for this unidb schema, the run creates no schema of that name.
        Commander.main(new String[] {"-us", "uber_na_unidb_16q3_v1", "-pbf"});
        assertEquals(0, count("select * from information_schema.schemata where schema_name = 'uber_na_unidb_16q3_v1'"));

        // After a build with -npp the ways table is filled, but the admin_centers and usa_addr
        // tables are not created.
        TestDatabase.build("unidb_v1.osm", "uber_na_unidb_16q3_v1", "uber_na_geocoder_16q3_v1", "-ctr", "USA", "-npp");
        assertTrue(count("select * from uber_na_unidb_16q3_v1.ways") > 0);
        assertEquals(0, count("select * from information_schema.tables where table_schema = 'uber_na_unidb_16q3_v1' "
                + "and table_name in ('admin_centers', 'usa_addr')"));
    }

    @Test
    public void buildsTheIncrementalTablesOfExistingSchemas() throws Exception {
        // a previous schema that isn't there stops the step before it writes anything
        Commander.main(new String[] {"-ts", TNGEO, "-pts", "uber_na_geocoder_16q0_v1", "-ctr", "USA"});
        // without -us only the incremental step runs
        Commander.main(new String[] {"-ts", TNGEO, "-pts", TNGEO2, "-ctr", "USA"});
        // With TNGEO2 as the previous schema the comparison runs backwards, so Mission Street,
        // deleted going forward, shows as added; there are still three rows.
        List<String> changes = column("select status || ':' || akeys(street_names)::text from " + TNGEO + ".usa_addr_compact_incremental");
        assertTrue(changes.toString(), contains(changes, "Added:", "Mission Street"));
        assertEquals(3, changes.size());
    }

    @Test
    public void startsTheQueriesAndTheInitialization() throws Exception {
        // Closing the result set must also close the statement executeQuery made.
        ResultSet rs = TGDBExecutor.executeQuery(TestDatabase.connection(), "select count(*) from " + TNGEO + ".usa_addr_compact");
        assertTrue(rs.next());
        Statement statement = rs.getStatement();
        rs.close();
        assertTrue(statement.isClosed());
        // start returns false in this setup.
        assertFalse(new TGDBInitialization().start());
    }

    /**
     * True when one value holds both substrings; an empty list gives false.
     */
    private static boolean contains(List<String> values, String prefix, String part) {
        for (String value : values) {
            if (value.contains(prefix) && value.contains(part)) {
                return true;
            }
        }
        return false;
    }
}
