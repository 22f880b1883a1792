package com.fenvovel.search.geocoding.db.processor;

import com.fenvovel.search.geocoding.db.TestDatabase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TGDataPBFProcessorTest {

    @Test
    public void loadsThePbfIntoTheUniDBSchema() throws Exception {
        TestDatabase.create();
        TestDatabase.layPbf("unidb_v1.osm", "us_pbf");

        TestDatabase.connection();
        new TGDataPBFProcessor("", "us_pbf", "ts_pbf").process();

        assertTrue(TestDatabase.count("select * from us_pbf.nodes") > 0);
        assertTrue(TestDatabase.count("select * from us_pbf.ways where tags @> 'iso=>USA'") > 0);
        assertTrue(TestDatabase.count("select * from us_pbf.relations") > 0);
        assertEquals(0, TestDatabase.count("select * from public.ways"));
        assertEquals(1, TestDatabase.count("select * from information_schema.schemata where schema_name = 'ts_pbf'"));
    }
}
