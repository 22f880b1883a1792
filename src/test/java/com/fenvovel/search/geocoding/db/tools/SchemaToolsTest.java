/*
 * Runs the schema tools through their command-line mains against one build of the first OSM file,
 * made once for the class, and checks the database afterwards with information_schema queries and
 * row counts. The table deleter test works on its own copy schema, and the two zip centre tests
 * undo their changes to the shared build, or add rows they remove in a finally block, so the other
 * tests still see the build. The archive test moves five UniDB tables into a schema with _archived
 * appended and leaves them there. The views test writes into two new schemas of its own. Every SQL
 * change goes through the execute helper, which takes several statements split by semicolons in
 * one string.
 */
package com.fenvovel.search.geocoding.db.tools;

import com.fenvovel.search.geocoding.db.TestDatabase;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.patchs.PostalCodeCenterOrderPatch;
import com.fenvovel.search.geocoding.db.patchs.tools.TablesOperation;

import java.sql.Statement;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.fenvovel.search.geocoding.db.TestDatabase.column;
import static com.fenvovel.search.geocoding.db.TestDatabase.count;
import static org.junit.Assert.assertEquals;

/** The tools that work on a built schema (they live in tools, patchs and patchs.tools; one build serves them all). */
public class SchemaToolsTest {

    static final String UNIDB = "uber_na_unidb_16q1_v1";
    static final String TNGEO = "uber_na_geocoder_16q1_v1";

    @BeforeClass
    public static void build() throws Exception {
        TestDatabase.create();
        TestDatabase.build("unidb_v1.osm", UNIDB, TNGEO, "-ctr", "USA");
    }

    @Test
    public void archivesTheUniDBTables() throws Exception {
        // -us names the UniDB schema; the second query counts the five names left in the source
        // schema, so any table not moved fails the test.
        UnidbSchemaArchive.main(new String[] {"-us", UNIDB});
        assertEquals(Arrays.asList("address_point", "nodes", "relations", "way_nodes", "ways"), column("select table_name "
                + "from information_schema.tables where table_schema = '" + UNIDB + "_archived' order by 1"));
        assertEquals(0, count("select * from information_schema.tables where table_schema = '" + UNIDB + "' "
                + "and table_name in ('address_point', 'nodes', 'relations', 'way_nodes', 'ways')"));
    }

    @Test
    public void deletesTheCompactTablesOfEachCountry() throws Exception {
        // A copy schema with three tables keeps the shared build intact for the other tests.
        String copy = "uber_na_geocoder_16q1_v2";
        execute("create schema " + copy + "; create table " + copy + ".info as select * from " + TNGEO + ".info; "
                + "create table " + copy + ".usa_admin_center_compact as select * from " + TNGEO + ".usa_admin_center_compact; "
                + "create table " + copy + ".usa_addr_compact as select * from " + TNGEO + ".usa_addr_compact");
        // With COMPACT mode and "admin", only the admin centre compact table goes, while info and
        // the address table stay.
        TableDeleter.deleteBySchema(copy, TnGeoAddressTableMode.COMPACT, "admin");
        assertEquals(Arrays.asList("info", "usa_addr_compact"), column("select table_name from information_schema.tables "
                + "where table_schema = '" + copy + "' order by 1"));
    }

    @Test
    public void makesViewsAndCopiesOfTheTablesWithTheSuffix() throws Exception {
        execute("create schema views; create schema copies");
        // -t view makes views over the origin tables whose names end with the -s suffix, and -t
        // copy makes tables; the table_type column tells the two apart.
        TablesOperation.main(new String[] {"-os", TNGEO, "-ds", "views", "-t", "view", "-s", "_addr_compact"});
        TablesOperation.main(new String[] {"-os", TNGEO, "-ds", "copies", "-t", "copy", "-s", "_admin_center_compact"});
        assertEquals(Arrays.asList("copies.usa_admin_center_compact:BASE TABLE", "views.usa_addr_compact:VIEW"),
                column("select table_schema || '.' || table_name || ':' || table_type from information_schema.tables "
                        + "where table_schema in ('views', 'copies') order by 1"));
        // Equal counts show each view or copy sees the same rows as its source.
        assertEquals(count("select * from " + TNGEO + ".usa_addr_compact"), count("select * from views.usa_addr_compact"));
        assertEquals(count("select * from " + TNGEO + ".usa_admin_center_compact"),
                count("select * from copies.usa_admin_center_compact"));
    }

    @Test
    public void keepsOnlyTheZipCentersOwnAdmins() throws Exception {
        // Zip centre 304 lies in city 4 (pc_admin:l4) and city 5 (pc_admin_1:l4), which the test data lacks:
        // the build would give the zip centre both cities, so city 5 is put into its row here.
        String zip = TNGEO + ".usa_admin_center_compact where type = 'POSTAL_CODE'";
        // The replace turns the select's where clause into an update that adds key '5' and a Daly
        // City entry to the city hstore of the postal code rows.
        execute("update " + zip.replace(" where", " set city = city || hstore('5', 'uid') || hstore('Daly City', "
                + "'%t=ON$%l=eng$%fm=u$%al=0$%uid=5$%pai=1$%vk=8$%tk=n') where"));
        // The patch must drop city 5 again, leaving only city 4 and county 3 on zip centre 304.
        PostalCodeCenterOrderPatch.main(new String[] {"-us", UNIDB, "-ts", TNGEO, "-ctr", "USA"});
        assertEquals(Arrays.asList("304:{4,\"San Francisco\"}:{3,\"San Francisco County\"}"), column(
                "select unidb_ids || ':' || akeys(city)::text || ':' || akeys(county)::text from " + zip));
    }

    @Test
    public void keepsAllZipCentersWhenADeleteBatchFails() throws Exception {
        // 150 more zip centres like 304 make two delete batches of 100; the database fails the second one
        String zip = TNGEO + ".usa_admin_center_compact";
        // Each copy of centre 304 gets id 304 + n, with n from 1 to 150, in admin_centers, and a
        // matching compact row with unidb_ids 305 to 454; jsonb_populate_record lays the new
        // values over the copied row. With no FOR EACH ROW the trigger fires once per delete
        // statement, so the sequence counts statements: the first passes and the second raises.
        execute("insert into " + UNIDB + ".admin_centers select (jsonb_populate_record(a, jsonb_build_object('id', a.id + n))).* "
                + "from " + UNIDB + ".admin_centers a, generate_series(1, 150) n where a.id = 304; "
                + "insert into " + zip + " select (jsonb_populate_record(c, jsonb_build_object('id', c.id + n, 'unidb_ids', "
                + "(304 + n)::text))).* from " + zip + " c, generate_series(1, 150) n where c.unidb_ids = '304'; "
                + "create sequence deletes; create function fail_second_delete() returns trigger language plpgsql as $$ begin "
                + "if nextval('deletes') = 2 then raise exception 'the second delete fails'; end if; return null; end $$; "
                + "create trigger fail_second_delete before delete on " + zip + " execute function fail_second_delete()");
        try {
            PostalCodeCenterOrderPatch.main(new String[] {"-us", UNIDB, "-ts", TNGEO, "-ctr", "USA"});
            // 151 is centre 304 plus its 150 copies, so the count shows that no zip centre is lost
            // when the second batch fails.
            assertEquals(151, count("select * from " + zip + " where type = 'POSTAL_CODE'"));
        } finally {
            // Cleanup drops the trigger and removes the copies by their id range 305 to 454, so
            // the other tests see the build as it was.
            execute("drop trigger fail_second_delete on " + zip + "; delete from " + zip + " where unidb_ids::bigint between 305 and 454; "
                    + "delete from " + UNIDB + ".admin_centers where id between 305 and 454");
        }
    }

    /**
     * The string may hold several statements split by semicolons, as the tests pass them.
     */
    private static void execute(String sql) throws Exception {
        try (Statement s = TestDatabase.connection().createStatement()) {
            s.execute(sql);
        }
    }
}
