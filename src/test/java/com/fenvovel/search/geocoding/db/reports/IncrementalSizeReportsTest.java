/*
 * Checks the incremental size report on two consecutive builds. The class setup builds a first
 * schema from one OSM file and a second from a changed file with -pts naming the first, and the
 * report counts the second build's records as changes against it. One test prints the report for
 * the second schema and compares the captured output. The other renames that schema to the one the
 * report's main method reads and expects a single line when the schema it compares against is
 * absent. Both swap System.out and restore it in finally.
 */
package com.fenvovel.search.geocoding.db.reports;

import com.fenvovel.search.geocoding.db.TestDatabase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class IncrementalSizeReportsTest {

    static final String TNGEO = "uber_na_geocoder_16q1_v1";
    static final String TNGEO2 = "uber_na_geocoder_16q2_v1";

    @BeforeClass
    public static void build() throws Exception {
        TestDatabase.create();
        TestDatabase.build("unidb_v1.osm", "uber_na_unidb_16q1_v1", TNGEO, "-ctr", "USA");
        TestDatabase.build("unidb_v2.osm", "uber_na_unidb_16q2_v1", TNGEO2, "-ctr", "USA", "-pts", TNGEO);
    }

    @Test
    public void countsTheIncrementalRecordsOfEachCountry() throws Exception {
        IncrementalSizeReports report = new IncrementalSizeReports(TNGEO2);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The report prints rather than returns, so output is captured as UTF-8 with autoflush,
        // and the old stream is put back even if the report throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            report.printReport(report.generate());
        } finally {
            System.setOut(out);
        }
        // Folsom Street added, Mission Street deleted, Valencia Street modified; no admin centre changed
        assertEquals("USA;3;0", printed.toString("UTF-8").trim());
    }

    @Test
    public void comparesWithASecondReportThatHasFewerCountries() throws Exception {
        // main compares uber_eu_geocoder_15q2_v3 with uber_eu_geocoder_15q2_v5, which is not there
        TestDatabase.connection().createStatement().execute("ALTER SCHEMA " + TNGEO2 + " RENAME TO uber_eu_geocoder_15q2_v3");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            IncrementalSizeReports.main(new String[0]);
        } finally {
            System.setOut(out);
            // Renaming back in finally keeps the second build under its own name for the other
            // test, whichever order JUnit runs them in.
            TestDatabase.connection().createStatement().execute("ALTER SCHEMA uber_eu_geocoder_15q2_v3 RENAME TO " + TNGEO2);
        }
        assertEquals("Different country", printed.toString("UTF-8").trim());
    }
}
