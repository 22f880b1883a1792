/*
 * Checks the import of raw scout files. The first test runs the processor over the files under
 * src/test/resources/scout and reads back the street and admin centre tables it fills. The second
 * test writes a one-line street file by hand and parses it with RawDataReader directly. The
 * processor writes into the configuration's current schema, so that schema is created first in a
 * fresh database.
 */
package com.fenvovel.search.geocoding.db.processor;

import com.fenvovel.search.geocoding.db.TestDatabase;
import com.fenvovel.search.geocoding.db.adaptor.RawDataReader;
import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;

import java.io.File;
import java.sql.Statement;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import static com.fenvovel.search.geocoding.db.TestDatabase.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TGScoutDataProcessorTest {

    @Test
    public void importsTheStreetsAndCentersOfTheRawFiles() throws Exception {
        // the program writes into the configuration's current schema
        String schema = DBConfiguration.getInstance().getGeoCoderCurrentSchema();
        TestDatabase.create();
        try (Statement statement = TestDatabase.connection().createStatement()) {
            // A fresh database from create() lacks the schema, and the processor needs it to exist
            // before it runs.
            statement.execute("create schema " + schema);
        }

        new TGScoutDataProcessor("src/test/resources/scout").process();

        // two streets (a malformed line is skipped) that cross each other
        List<String> streets = column("select akeys(street_names)::text || door_range::text || intersected_way_ids from "
                + schema + ".usa_addr_compact order by 1");
        assertEquals(2, streets.size());
        // The expected range text holds the two numbers and the two letters in the order the
        // import writes them.
        assertTrue(streets.get(0), streets.get(0).startsWith("{\"Market Street\"}") && streets.get(0).contains("%ds=1|99|L|O"));
        assertTrue(streets.get(1), streets.get(1).startsWith("{\"Valencia Street\"}") && streets.get(1).contains("%ds=2|50|R|E"));
        String valencia = column("select id from " + schema + ".usa_addr_compact where exist(street_names, 'Valencia Street')").get(0);
        // Market Street's intersected ids must contain Valencia's id followed by '=', which shows
        // the cross street data linked the two streets.
        assertTrue(streets.get(0), streets.get(0).contains(valencia + "="));
        // One city centre and one postal code centre, sorted by type.
        assertEquals("[CITY:{\"San Francisco\"}, POSTAL_CODE:{94103}]", column("select type || ':' || akeys(names)::text from "
                + schema + ".usa_admin_center_compact order by 1").toString());
    }

    @Test
    public void keepsTheDoorRangesBesideAMalformedOne() throws Exception {
        // Both files are written under target, so the test never writes into the source resources.
        File street = new File("target/scout/SF_US_street");
        File crossStreet = new File("target/scout/SF_US_xstreet");
        // the first range's number part has no "-"
        FileUtils.writeStringToFile(street, "1|||eng|CA!San Francisco County!San Francisco!!!|94103|Market Street||"
                + "7;37.775,-122.42~0.0,0.004;;O;L;!1-99;37.775,-122.42~0.0,0.004;;O;L;\n", "UTF-8");
        // An empty cross street file gives the reader no crossings to attach.
        FileUtils.writeStringToFile(crossStreet, "", "UTF-8");

        // Of the two ranges split by '!', only '1-99' can be read; the record must be kept with
        // that one range rather than dropped whole.
        List<TnGeoAddressRecord> records = new RawDataReader().readAddressRecord(street, crossStreet);
        assertEquals(1, records.size());
        assertEquals(1, records.get(0).getDoorRangeList().size());
    }
}
