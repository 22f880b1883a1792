package com.fenvovel.search.geocoding.db.tools.testcases;

import com.fenvovel.search.geocoding.db.TestDatabase;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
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

        Method generate = com.fenvovel.search.geocoding.db.tools.testcases.Test.class.getDeclaredMethod(
                "generateRandomStreetInRandomCity", TnGeoCountry.class, String.class, int.class, String.class, boolean.class);
        generate.setAccessible(true);
        generate.invoke(null, TnGeoCountry.US, TNGEO, 50, OUT.getPath(), true);
        List<String> rows = new ArrayList<>();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new File(OUT, "USA_top_city.xlsx"))) {
            for (Row row : workbook.getSheet("test_cases")) {
                rows.add(row.getCell(0).getStringCellValue() + ": " + row.getCell(3).getStringCellValue());
            }
        }
        assertTrue(rows.toString(), rows.contains("CITY_STATE: San Francisco, California"));
        assertTrue(rows.toString(), rows.toString().contains(" Market Street, San Francisco, California 94103"));
    }

    @Test
    public void encodesTheAddressIdOfItsNonBlankFields() throws Exception {
        StringBuilder raw = new StringBuilder();
        String id = Base64KeyValueAddressIdCoder.generateKeyValueString("", "Main St", null, "New York", "NY", "11355", "USA", raw);
        assertEquals("sfn=main st;c=new york;s=ny;z=11355;co=usa;", new String(Base64.decodeBase64(id), "UTF-8"));
        assertEquals("Main St;New York;NY;11355;USA;", raw.toString());
        assertEquals("h=12b;id=7;sid=3;", new String(Base64.decodeBase64(
                Base64KeyValueAddressIdCoder.generateKeyValueString("12B", 7, 3, new StringBuilder())), "UTF-8"));
    }
}
