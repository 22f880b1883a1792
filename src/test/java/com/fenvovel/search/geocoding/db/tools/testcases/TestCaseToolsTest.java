/*
 * Checks the generators that turn a built schema into geocoding test queries and workbooks. The
 * class setup builds the first OSM file once and empties target/test-cases for the workbooks. The
 * tests cover the Test program's output, both through its main and through its private USA
 * generator reached by reflection. They also cover generators over a schema that holds admin
 * centres only, query pattern filling on records read back from the database, the pattern list for
 * city centre cases in Germany, and the Base64 key-value address id coder. The read helper loads
 * one street through the v2 address reader and empties its door range list, so its cases come from
 * its names and address points.
 */
package com.fenvovel.search.geocoding.db.tools.testcases;

import com.fenvovel.address.common.datatype.Continent;
import com.fenvovel.search.geocoding.db.TestDatabase;
import com.fenvovel.search.geocoding.db.api.TnGeoProduct;
import com.fenvovel.search.geocoding.db.api.v2.reader.TnGeoAddressReader;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRange;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;

import java.io.File;
import java.lang.reflect.Method;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TestCaseToolsTest {

    static final String TNGEO = "uber_na_geocoder_16q1_v1";
    static final File OUT = new File("target/test-cases");

    @BeforeClass
    public static void build() throws Exception {
        TestDatabase.create();
        TestDatabase.build("unidb_v1.osm", "uber_na_unidb_16q1_v1", TNGEO, "-ctr", "USA");
        FileUtils.deleteDirectory(OUT);
        OUT.mkdirs();
    }

    @Test
    public void writesTheTopCityQueriesOfACountry() throws Exception {
        // the program runs its fixed country list (Taiwan, not in the test data): an empty workbook
        com.fenvovel.search.geocoding.db.tools.testcases.Test.main(new String[] {"-s", TNGEO, "-p", OUT.getPath()});
        assertTrue(new File(OUT, "TWN_top_city.xlsx").exists());

        // The USA generator is private and static, so reflection reaches it and invoke gets a null
        // target; it is given the country, the schema, 50, the output folder and true.
        Method generate = com.fenvovel.search.geocoding.db.tools.testcases.Test.class.getDeclaredMethod(
                "generateRandomStreetInRandomCity", TnGeoCountry.class, String.class, int.class, String.class, boolean.class);
        generate.setAccessible(true);
        generate.invoke(null, TnGeoCountry.US, TNGEO, 50, OUT.getPath(), true);
        List<String> rows = new ArrayList<>();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new File(OUT, "USA_top_city.xlsx"))) {
            // Column 0 holds the pattern name, such as CITY_STATE, and column 3 the query; they
            // are joined so the list can be searched as text.
            for (Row row : workbook.getSheet("test_cases")) {
                rows.add(row.getCell(0).getStringCellValue() + ": " + row.getCell(3).getStringCellValue());
            }
        }
        assertTrue(rows.toString(), rows.contains("CITY_STATE: San Francisco, California"));
        assertTrue(rows.toString(), rows.toString().contains(" Market Street, San Francisco, California 94103"));

        // a workbook that can't be written is reported
        assertFalse(ResultWriter.write(new File(OUT, "missing/USA_top_city.xlsx"), new ArrayList<TestCaseResult>(), TnGeoCountry.US));
    }

    @Test
    public void makesTheCenterCasesOfASchemaWithoutAddresses() throws Exception {
        // a schema with the admin centres only (its address tables deleted): there are no streets to read
        String centers = "uber_na_geocoder_16q1_v3";
        // Copying only the admin centre table gives a schema that has no address table at all.
        execute("create schema " + centers + "; create table " + centers + ".usa_admin_center_compact as select * from "
                + TNGEO + ".usa_admin_center_compact");
        // Both generators must still give the city and state query from the centres alone.
        for (AbstractTestCaseGenerator generator : Arrays.asList(new PopularStreetAndTopCity(centers, 10, TnGeoCountry.US),
                new RandomStreetAndRandomCity(centers, 10, TnGeoCountry.US))) {
            List<String> queries = new ArrayList<>();
            for (TestCaseResult result : generator.getResults()) {
                queries.add(result.getQuery());
            }
            assertTrue(queries.toString(), queries.contains("San Francisco, California"));
        }
    }

    @Test
    public void makesTheStreetCasesOfAStreetWithoutDoorRanges() throws Exception {
        // Mission Street (no address points) and Market Street (address points 5 and 6), read without door ranges
        TnGeoAddressRecord mission = read("Mission Street");
        final TnGeoAddressRecord market = read("Market Street");
        // The pattern's placeholders are filled from the record: <street> with its street name and
        // <city> with its city.
        assertEquals("Mission Street, San Francisco", QueryGenerator.generateByPattern(mission, null,
                new QueryPattern("address", "def", "", "<street>, <city>"), TnGeoCountry.US).getQuery());
        TestCaseResult szm = QueryGenerator.generateByPattern(mission, null,
                new QueryPattern("address", "def", "", "<szm_street>, <city>"), TnGeoCountry.US);
        // <szm_street> gives the short form of Mission Street, and a case built without a door
        // range has no anchor point.
        assertEquals("MS, San Francisco", szm.getQuery());
        assertNull(szm.getAnchorPoint());

        List<String> queries = new ArrayList<>();
        // Overriding getTnGeoObj hands the generator the Market Street record directly, so its
        // address point 5 must yield a query although the record has no door ranges.
        for (TestCaseResult result : new RandomAddressCases("San Francisco", "CA", "USA", "en_US", TNGEO + ".usa_addr_compact") {
            @Override
            protected List<TnGeoAddressRecord> getTnGeoObj() {
                return Collections.singletonList(market);
            }
        }.getResult()) {
            queries.add(result.getQuery());
        }
        assertTrue(queries.toString(), queries.contains("5 Market Street, San Francisco"));
    }

    @Test
    public void addsTheCityStreetPatternsToTheStreetCasesOnly() {
        // For a city centre case in Germany, the list holds only CITY and CITY_STATE, in that
        // order.
        assertEquals(Arrays.asList(QueryPatternEnum.CITY, QueryPatternEnum.CITY_STATE), Arrays.asList(
                QueryPatternFactory.getQueryPatternsSec(Continent.EU, TnGeoCountry.GERMANY, TestCaseResult.CaseType.CITY_CENTER)));
    }

    @Test
    public void encodesTheAddressIdOfItsNonBlankFields() throws Exception {
        StringBuilder raw = new StringBuilder();
        // The empty house number and the null field are left out; the rest become lowercased
        // key=value; pairs encoded as Base64, while raw gets each kept value as given followed by
        // ';'.
        String id = Base64KeyValueAddressIdCoder.generateKeyValueString("", "Main St", null, "New York", "NY", "11355", "USA", raw);
        assertEquals("sfn=main st;c=new york;s=ny;z=11355;co=usa;", new String(Base64.decodeBase64(id), "UTF-8"));
        assertEquals("Main St;New York;NY;11355;USA;", raw.toString());
        // The overload that takes a house number and two ints encodes them under the keys h, id
        // and sid.
        assertEquals("h=12b;id=7;sid=3;", new String(Base64.decodeBase64(
                Base64KeyValueAddressIdCoder.generateKeyValueString("12B", 7, 3, new StringBuilder())), "UTF-8"));
    }

    /** The street's record with its address points (the read API's product without limits), its door ranges left out. */
    private static TnGeoAddressRecord read(String street) throws Exception {
        // The street name is pasted into the SQL, so a name passed here must not contain a quote.
        TnGeoAddressReader reader = new TnGeoAddressReader("select * from " + TNGEO + ".usa_addr_compact where exist(street_names, '"
                + street + "')", TestDatabase.connection(), TnGeoProduct.NON_LIMITATION_PROD, TnGeoCountry.US);
        // prepareReader must succeed before next is called; a street that is not found fails here
        // instead of yielding a null record later.
        assertTrue(reader.prepareReader());
        TnGeoAddressRecord record = (TnGeoAddressRecord) reader.next();
        reader.close();
        record.setDoorRangeList(new ArrayList<TGDBDoorRange>());
        return record;
    }

    private static void execute(String sql) throws Exception {
        try (Statement s = TestDatabase.connection().createStatement()) {
            s.execute(sql);
        }
    }
}
