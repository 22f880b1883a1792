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
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            report.printReport(report.generate());
        } finally {
            System.setOut(out);
        }
        // Folsom Street added, Mission Street deleted, Valencia Street modified; no admin centre changed
        assertEquals("USA;3;0", printed.toString("UTF-8").trim());
    }
}
