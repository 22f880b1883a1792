/*
 * Checks several command tools on two consecutive builds made once for the class, the second an
 * incremental build over the first. The setup also starts the shared read connector, which the
 * diff test works through after closing the other connector. One test writes admin name statistics
 * for the USA into two CSV files. One lists the countries that have admin centres. One captures
 * the printed differences of the Valencia Street record between the two builds.
 */
package com.fenvovel.search.geocoding.db.tools;

import com.fenvovel.search.geocoding.db.TestDatabase;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;
import com.fenvovel.search.geocoding.db.lobby.TGDBReadConnector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Statement;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.fenvovel.search.geocoding.db.TestDatabase.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ToolsTest {

    static final String TNGEO = "uber_na_geocoder_16q1_v1";
    static final String TNGEO2 = "uber_na_geocoder_16q2_v1";

    @BeforeClass
    public static void build() throws Exception {
        TestDatabase.create();
        TestDatabase.build("unidb_v1.osm", "uber_na_unidb_16q1_v1", TNGEO, "-ctr", "USA");
        TestDatabase.build("unidb_v2.osm", "uber_na_unidb_16q2_v1", TNGEO2, "-ctr", "USA", "-pts", TNGEO);
        // Started once here, the read connector stays open for every test in the class.
        TGDBReadConnector.getInstance().start();
    }

    @Test
    public void countsTheCitiesOfTheCurrentSchema() throws Exception {
        // the schema is the configuration's current one: in command mode the last build's
        File dir = new File("target/admin-name-statistics");
        FileUtils.deleteDirectory(dir);
        // and a second sample: a copy of Market Street without a city
        String table = TNGEO2 + ".usa_addr_compact";
        // jsonb_populate_record copies Market Street's row with id 100000099 and a null city,
        // which gives a second street sample that has no city.
        execute("insert into " + table + " select (jsonb_populate_record(a, '{\"id\": 100000099, \"city\": null}')).* from "
                + table + " a where exist(street_names, 'Market Street')");
        try {
            // impl writes usa-stats.csv and usa-data.csv into dir; the delete in finally runs even
            // if it throws, so the shared schema stays as built.
            new AdminNameStatisticsTwo().impl(dir.getPath(), "usa");
        } finally {
            execute("delete from " + table + " where id = 100000099");
        }

        String stats = FileUtils.readFileToString(new File(dir, "usa-stats.csv"), StandardCharsets.UTF_8);
        // The expectations are one city from the admin data and two street samples, with
        // missingCityNumber at 0 although the copy has no city.
        assertTrue(stats, stats.contains("City Processed From Admin,1\n"));
        assertTrue(stats, stats.contains("Total Street Sample Processed,2\n"));
        assertTrue(stats, stats.contains("missingCityNumber,0\n"));
        String data = FileUtils.readFileToString(new File(dir, "usa-data.csv"), StandardCharsets.UTF_8);
        assertTrue(data, data.contains(",CITY_FOUND,San Francisco,4,"));
        // The city-less copy still appears in the data file by its street, state and id.
        assertTrue(data, data.contains("Market Street California,100000099,"));
    }

    @Test
    public void listsTheCountriesWithAdminCenters() {
        // Only the US has admin centres in the first build, so the list holds that one country.
        assertEquals(Collections.singletonList(TnGeoCountry.US), AddressFinder.getAllCountries(TNGEO));
    }

    @Test
    public void explainsTheChangesOfARecordBetweenTwoBuilds() throws Exception {
        // The same id is passed for both schemas below, which relies on the incremental build
        // keeping Valencia Street's id.
        String valencia = column("select id from " + TNGEO + ".usa_addr_compact where exist(street_names, 'Valencia Street')").get(0);
        TGDBConnector.getInstance().close(); // TGDBTools' program starts the read connector only
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            // diff prints how many ranges differ between the two rows, and printUpdateDetails
            // prints the kinds of update between the two versions; both go to the captured stream.
            TGDBTools.diff(new BigDecimal(valencia), TNGEO + ".usa_addr_compact", TNGEO2 + ".usa_addr_compact");
            AddressFinder.printUpdateDetails(TNGEO + ".usa_addr_compact", Integer.parseInt(valencia),
                    TNGEO2 + ".usa_addr_compact", Integer.parseInt(valencia), TnGeoCountry.US);
        } finally {
            System.setOut(out);
        }
        String text = printed.toString("UTF-8");
        // No existing range differs, yet a range segment counts as added.
        assertTrue(text, text.contains("0 range are difference."));
        assertTrue(text, text.contains("DOOR_RANGE_SEGMENT_ADDED"));
    }

    private static void execute(String sql) throws Exception {
        try (Statement s = TestDatabase.connection().createStatement()) {
            s.execute(sql);
        }
    }
}
