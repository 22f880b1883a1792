/*
 * Checks the PBF loading processor against a scratch database made by TestDatabase. One test lays
 * a small OSM extract into a folder, runs the processor and counts the rows in the tables it
 * fills. The other test gives it first an unreadable file and then a download from a path that
 * does not exist, and expects each failure to stop processing with its own message. The second
 * test changes the shared configuration's download_pbf property through reflection and puts the
 * old value back in a finally block, so later tests see the configuration unchanged.
 */
package com.fenvovel.search.geocoding.db.processor;

import com.fenvovel.search.geocoding.db.TestDatabase;
import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.exception.ProcessorInterruptionException;

import java.io.File;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.reflect.FieldUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class TGDataPBFProcessorTest {

    @Test
    public void loadsThePbfIntoTheUniDBSchema() throws Exception {
        TestDatabase.create();
        TestDatabase.layPbf("unidb_v1.osm", "us_pbf");

        TestDatabase.connection();
        // The empty first argument is the download address, which the second test shows is used
        // only when download_pbf is true; here the processor reads the file laid under us_pbf, and
        // the third argument names a schema the run must create.
        new TGDataPBFProcessor("", "us_pbf", "ts_pbf").process();

        assertTrue(TestDatabase.count("select * from us_pbf.nodes") > 0);
        assertTrue(TestDatabase.count("select * from us_pbf.ways where tags @> 'iso=>USA'") > 0);
        assertTrue(TestDatabase.count("select * from us_pbf.relations") > 0);
        // The rows must land in the named schema only, so public.ways stays empty.
        assertEquals(0, TestDatabase.count("select * from public.ways"));
        assertEquals(1, TestDatabase.count("select * from information_schema.schemata where schema_name = 'ts_pbf'"));
    }

    @Test
    public void stopsWhenThePbfCanNotBeDownloadedOrLoaded() throws Exception {
        // The bad file goes under the configured PBF path in a folder named like the processor's
        // second argument; deleting the folder first drops anything an earlier run left there.
        File dir = new File(DBConfiguration.getInstance().getPBFPath(), "us_bad_pbf");
        FileUtils.deleteDirectory(dir);
        FileUtils.writeStringToFile(new File(dir, "unidb.pbf"), "not a pbf", "UTF-8");
        try {
            new TGDataPBFProcessor("", "us_bad_pbf", "ts_bad_pbf").process();
            fail("a PBF that osmosis can't read was taken as loaded");
        } catch (ProcessorInterruptionException e) {
            assertEquals("Loading PBF file failed.", e.getMessage());
        }

        // the configuration has no setter for download_pbf
        Properties props = (Properties) FieldUtils.readField(DBConfiguration.getInstance(), "props", true);
        // The old value is kept for the finally block, since the configuration is a shared
        // singleton that other tests read.
        String download = props.getProperty("download_pbf");
        props.setProperty("download_pbf", "true");
        try {
            // A file URL to a missing path makes the download itself fail, so the unreadable file
            // still in the folder must not be reached.
            new TGDataPBFProcessor("file:///nonexistent/unidb.pbf", "us_bad_pbf", "ts_bad_pbf").process();
            fail("a failed download went on to the PBF in the folder");
        } catch (ProcessorInterruptionException e) {
            assertEquals("Downloading PBF file failed.", e.getMessage());
        } finally {
            props.setProperty("download_pbf", download);
        }
    }
}
