package com.fenvovel.search.geocoding.db.verfications.testcase;

import com.fenvovel.search.geocoding.db.TestDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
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
        FileUtils.writeStringToFile(new File("target/unidb_v2_city_renamed.osm"),
                v2.replace("<tag k=\"name:eng\" v=\"San Francisco\"/>", "<tag k=\"name:eng\" v=\"SF City\"/>"), StandardCharsets.UTF_8);
        TestDatabase.create();
        TestDatabase.build("unidb_v1.osm", "uber_na_unidb_16q1_v1", TNGEO, "-ctr", "USA");
        TestDatabase.build("../../../../target/unidb_v2_city_renamed.osm", "uber_na_unidb_16q2_v1", TNGEO2, "-ctr", "USA", "-pts", TNGEO);
    }

    @Test
    public void generatesTheCasesOfTheAddedAndDeletedCityNames() throws Exception {
        // the program prints each case
        List<IncrementalCase> cases = new IncrementalCaseGenerator(TNGEO, TNGEO2, TestDatabase.connection()).getIncrementalCases();
        assertEquals(2, cases.size());
        assertTrue(cases.get(0).toString(), cases.get(0).toString().contains("field=city, flag=Added, newValue=SF City, California, oldValue=, "));
        assertTrue(cases.get(1).toString(), cases.get(1).toString().contains("field=city, flag=Deleted, newValue=, oldValue=San Francisco, California, "));
    }
}
