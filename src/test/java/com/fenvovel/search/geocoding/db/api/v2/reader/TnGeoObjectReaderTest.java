/*
 * Builds the v1 test data once into a geocoder schema for USA, KOR and CHN, then patches it. The
 * Market Street row gains rich postal codes and a neighbourhood, and postal-code centres become
 * full postal codes. Every test shares the static connection and the Market Street id. read drives
 * a reader through prepareReader, next until null, and close, and most assertions compare sorted
 * official names, door-range digest strings, address point doors and admin types.
 */
package com.fenvovel.search.geocoding.db.api.v2.reader;

import com.fenvovel.search.geocoding.db.TestDatabase;
import com.fenvovel.search.geocoding.db.api.TnGeoAPIUtils;
import com.fenvovel.search.geocoding.db.api.TnGeoProduct;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAddressPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRange;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminType;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoStreetAccessory;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.fenvovel.search.geocoding.db.api.TnGeoProduct.DENALI_P1;
import static com.fenvovel.search.geocoding.db.api.TnGeoProduct.NON_LIMITATION_PROD;
import static com.fenvovel.search.geocoding.db.datatype.TnGeoCountry.US;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The v2 readers, the China filter, the licence check, and the v1 readers and TnGeoAPIUtils on one built schema. */
public class TnGeoObjectReaderTest {

    /**
     * A versioned geocoder schema name; the build creates its tables.
     */
    static final String TNGEO = "uber_na_geocoder_16q1_v1";
    static Connection conn;
    static BigDecimal market;

    @BeforeClass
    public static void build() throws Exception {
        TestDatabase.create();
        // Countries are separated by semicolons in a single -ctr value.
        TestDatabase.build("unidb_v1.osm", "uber_na_unidb_16q1_v1", TNGEO, "-ctr", "USA;KOR;CHN");
        conn = TestDatabase.connection();
        // the test data has no HERE rich postal codes, neighbourhoods or full postal codes: Market Street gets them,
        // the zip centre becomes a full postal code
        conn.createStatement().execute("update " + TNGEO + ".usa_addr_compact set rich_postal_code = '{94103-1234}', "
                + "rich_postal_code_lat = '{94103-1234}', neighbourhood = city where exist(street_names, 'Market Street');"
                + "update " + TNGEO + ".usa_admin_center_compact set type = 'FULL_POSTAL_CODE' where type = 'POSTAL_CODE'");
        // The first row whose street_names hstore has the key Market Street; the id-list reads
        // below rely on it.
        market = new BigDecimal(TestDatabase.column("select id from " + TNGEO
                + ".usa_addr_compact where exist(street_names, 'Market Street')").get(0));
    }

    @Test
    public void readsTheAddressesWithNamesDoorRangesAndPoints() throws Exception {
        List<TnGeoObject> all = read(new TnGeoAddressReader(TNGEO, US, conn, NON_LIMITATION_PROD));
        // names flattens every official name of every record and sorts them, so five names need
        // not mean five records.
        assertEquals(Arrays.asList("Central Freeway", "Market Street", "Mission Street", "US 101", "Valencia Street"), names(all));
        // Reading by an id list in COMPACT mode yields only the Market Street record.
        TnGeoAddressRecord rec = (TnGeoAddressRecord) read(new TnGeoAddressReader(TNGEO, US, conn,
                TnGeoAddressTableMode.COMPACT, Collections.singletonList(market), NON_LIMITATION_PROD)).get(0);
        assertEquals(Collections.singletonList("Market Street"), names(Collections.<TnGeoObject>singletonList(rec)));
        List<String> doors = new ArrayList<>();
        for (TGDBDoorRange range : rec.getDoorRangeList()) {
            doors.add(range.toMD5String());
        }
        // Substring checks on the joined digest strings require both ranges without fixing their
        // order or the rest of each string.
        assertTrue(doors.toString(), doors.toString().contains("eng;1;99;L;O") && doors.toString().contains("101;199;L;O"));
        doors.clear();
        for (TGDBAddressPoint point : rec.getAddressPointList()) {
            doors.add(point.getPointUnit().getDoor());
        }
        // The two points are expected in the order the record lists them.
        assertEquals(Arrays.asList("5", "6"), doors);

        // The states list gives four rows and NV alone gives none, so every counted row is in CA.
        assertEquals(4, read(new TnGeoAddressReader(TNGEO, US, conn, Arrays.asList("NV", "CA"), NON_LIMITATION_PROD)).size());
        assertEquals(0, read(new TnGeoAddressReader(TNGEO, US, conn, "NV", NON_LIMITATION_PROD)).size());
        assertEquals(4, read(new TnGeoAddressReader(TNGEO, US, conn, new BigDecimal(4),
                TnGeoObjectReader.TnGeoSpaceCodeLevel.CITY, TnGeoAddressTableMode.COMPACT, NON_LIMITATION_PROD)).size());
        // This constructor takes a whole SQL statement, with the product before the country.
        assertEquals(Collections.singletonList("Valencia Street"), names(read(new TnGeoAddressReader("select * from " + TNGEO
                + ".usa_addr_compact where exist(street_names, 'Valencia Street')", conn, NON_LIMITATION_PROD, US))));
    }

    @Test
    public void aBadStatementFailsThePreparation() {
        // A missing table makes prepareReader return false rather than throw.
        assertFalse(new TnGeoAddressReader("select * from " + TNGEO + ".nowhere", conn, NON_LIMITATION_PROD, US).prepareReader());
    }

    @Test(expected = IllegalStateException.class)
    public void aRowThatFailsToParseIsAnErrorNotTheEndOfTheData() {
        // The #= operator replaces intersected_way_ids in each row with a value that can't be
        // parsed, so next must throw instead of returning null as if the data had ended.
        read(new TnGeoAddressReader("select (c #= hstore('intersected_way_ids', 'bad')).* from " + TNGEO + ".usa_addr_compact c",
                conn, NON_LIMITATION_PROD, US));
    }

    @Test
    public void aRowWithoutRichPostalCodesReadsThemAsEmpty() {
        // Both array columns are set to null on the Market Street row only; the record must report
        // them as empty lists, not null.
        List<TnGeoObject> rows = read(new TnGeoAddressReader("select (c #= hstore(array['rich_postal_code', 'rich_postal_code_lat'], "
                + "array[null, null]::text[])).* from " + TNGEO + ".usa_addr_compact c where id = " + market, conn, NON_LIMITATION_PROD, US));
        assertEquals(1, rows.size());
        assertTrue(((TnGeoAddressRecord) rows.get(0)).getRichPostalCodes().isEmpty());
        assertTrue(((TnGeoAddressRecord) rows.get(0)).getRichPostalCodesLat().isEmpty());
    }

    @Test
    public void readsTheAdminCentresOfOneType() {
        // With the build's update, the postal-code group returns the FULL_POSTAL_CODE centre; a
        // null type returns all four centres.
        assertEquals(Arrays.asList(TnGeoAdminType.CITY), types(TnGeoAdminType.ALL_CITY, NON_LIMITATION_PROD));
        assertEquals(Arrays.asList(TnGeoAdminType.STATE), types(TnGeoAdminType.ALL_STATE, NON_LIMITATION_PROD));
        assertEquals(Arrays.asList(TnGeoAdminType.FULL_POSTAL_CODE), types(TnGeoAdminType.ALL_POSTAL_CODE, NON_LIMITATION_PROD));
        assertEquals(4, types(null, NON_LIMITATION_PROD).size());
    }

    @Test
    public void readsTheCrossStreetsName() {
        // Scans the CA cross-street records for Valencia Street and stops at the first; reaching
        // the end fails the test.
        for (TnGeoObject obj : read(new TnGeoXStreetReader(TNGEO, US, conn, "CA", NON_LIMITATION_PROD))) {
            if (names(Collections.singletonList(obj)).contains("Valencia Street")) {
                TnGeoAddressRecord rec = (TnGeoAddressRecord) obj;
                assertEquals(1, rec.getxStreetRecords().size());
                assertEquals("Market Street", rec.getxStreetRecords().get(0).getOfficialNames().get(0).getName());
                return;
            }
        }
        throw new AssertionError("no Valencia Street");
    }

    @Test
    public void readsTheKoreanOldAddress() throws Exception {
        // The Korean old-address table holds a single row, and the record's id must equal that
        // row's id.
        List<TnGeoObject> old = read(new TnGeoOldAddressReader(TNGEO, TnGeoCountry.SOUTH_KOREA, conn, NON_LIMITATION_PROD));
        assertEquals(1, old.size());
        assertEquals(TestDatabase.column("select id from " + TNGEO + ".kor2_addr_compact").get(0), old.get(0).getTngeoId().toString());
        assertEquals("04524", old.get(0).getPostalCode());
        assertEquals("서울특별시", old.get(0).getAdminL2().get(0).getName().getName());
    }

    @Test
    public void aRestrictedProductLosesTheHereFields() throws Exception {
        // The unrestricted product sees the patched postal codes, a level 7 admin and both address
        // points of Market Street.
        TnGeoAddressRecord free = (TnGeoAddressRecord) read(new TnGeoAddressReader(TNGEO, US, conn,
                TnGeoAddressTableMode.COMPACT, Collections.singletonList(market), NON_LIMITATION_PROD)).get(0);
        assertEquals(Arrays.asList("94103-1234"), free.getRichPostalCodes());
        assertEquals(Arrays.asList("94103-1234"), free.getRichPostalCodesLat());
        assertFalse(free.getAdminL7().isEmpty());
        assertEquals(2, free.getAddressPointList().size());

        // The same row read for the restricted product loses those fields, and the postal-code
        // centres disappear entirely.
        TnGeoAddressRecord restricted = (TnGeoAddressRecord) read(new TnGeoAddressReader(TNGEO, US, conn,
                TnGeoAddressTableMode.COMPACT, Collections.singletonList(market), DENALI_P1)).get(0);
        assertTrue(restricted.getRichPostalCodes().isEmpty());
        assertTrue(restricted.getRichPostalCodesLat().isEmpty());
        assertTrue(restricted.getAdminL7().isEmpty());
        assertTrue(restricted.getAddressPointList().isEmpty());
        assertEquals(Collections.emptyList(), types(TnGeoAdminType.ALL_POSTAL_CODE, DENALI_P1));
    }

    @Test
    public void dropsTheChineseSquareStreetAndKeepsChinasHereFields() throws Exception {
        // The table holds two rows but the reader yields one record, so the reader drops a row;
        // under the restricted product that record still keeps its single address point.
        assertEquals(2, TestDatabase.count("select * from " + TNGEO + ".chn_addr_compact"));
        List<TnGeoObject> streets = read(new TnGeoAddressReader(TNGEO, TnGeoCountry.CHINA, conn, DENALI_P1));
        assertEquals(Collections.singletonList("东长安街"), names(streets));
        assertEquals(1, ((TnGeoAddressRecord) streets.get(0)).getAddressPointList().size());
    }

    @Test
    public void v1ReadersAndAPIUtilsReadTheSchema() {
        // The v1 reader is an Iterator: prepareReader first, then hasNext and next, giving four CA
        // rows that each carry official names.
        Iterator<TnGeoObject> addresses = new com.fenvovel.search.geocoding.db.api.reader.TnGeoAddressReader(TNGEO, US, conn, "CA");
        assertTrue(((com.fenvovel.search.geocoding.db.api.reader.TnGeoAddressReader) addresses).prepareReader());
        int count = 0;
        for (; addresses.hasNext(); count++) {
            assertFalse(addresses.next().getOfficialNames().isEmpty());
        }
        assertEquals(4, count);
        com.fenvovel.search.geocoding.db.api.reader.TnGeoAdminCenterReader cities =
                new com.fenvovel.search.geocoding.db.api.reader.TnGeoAdminCenterReader(TNGEO, US, conn, TnGeoAdminType.CITY);
        // hasNext is called twice to show it doesn't move past the only CITY centre.
        assertTrue(cities.prepareReader() && cities.hasNext() && cities.hasNext());
        assertEquals(TnGeoAdminType.CITY, ((TnGeoAdminCenterRecord) cities.next()).getAdminType());
        assertFalse(cities.hasNext());

        // Compared as sets, so the order getCountries returns doesn't matter.
        assertEquals(new HashSet<>(Arrays.asList(US, TnGeoCountry.SOUTH_KOREA, TnGeoCountry.CHINA)),
                new HashSet<>(TnGeoAPIUtils.getCountries(conn, TNGEO)));
        assertTrue(TnGeoAPIUtils.getStreetAccessory(conn, TNGEO, US, TnGeoStreetAccessory.TYPE).containsAll(Arrays.asList("Street", "Freeway")));
        // The output order of the name parts differs from the argument order, and the brand is
        // lowercased.
        assertEquals("ford_geocoder_na_16q1_v1", TnGeoAPIUtils.generateSchemaName("NA", "Ford", "16q1", "v1"));
    }

    private static List<TnGeoAdminType> types(TnGeoAdminType type, TnGeoProduct product) {
        List<TnGeoAdminType> types = new ArrayList<>();
        for (TnGeoObject obj : read(new TnGeoAdminCenterReader(TNGEO, US, conn, type, product))) {
            types.add(((TnGeoAdminCenterRecord) obj).getAdminType());
        }
        return types;
    }

    private static List<TnGeoObject> read(TnGeoObjectReader reader) {
        // A fetch size smaller than some result sets; the reader must still return every row.
        reader.setFetchSize(10);
        assertTrue(reader.prepareReader());
        List<TnGeoObject> records = new ArrayList<>();
        // next returns null at the end of the data, which ends the loop.
        for (TnGeoObject obj = reader.next(); obj != null; obj = reader.next()) {
            records.add(obj);
        }
        reader.close();
        return records;
    }

    private static List<String> names(List<TnGeoObject> records) {
        List<String> names = new ArrayList<>();
        for (TnGeoObject obj : records) {
            for (TGDBAttributeName name : obj.getOfficialNames()) {
                names.add(name.getName());
            }
        }
        Collections.sort(names);
        return names;
    }
}
