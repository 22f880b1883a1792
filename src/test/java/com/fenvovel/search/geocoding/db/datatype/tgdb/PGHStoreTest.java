/*
 * Checks the hstore text parser on quoted pairs with escaped quotes and backslashes, a NULL value
 * kept as a present key and an unquoted pair. It also checks that re-parsing getValue gives an
 * equal store, and that a pair missing its separator throws SQLException.
 */
package com.fenvovel.search.geocoding.db.datatype.tgdb;

import java.sql.SQLException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PGHStoreTest {

    @Test
    public void parsesAndWritesQuotedValues() throws Exception {
        PGHStore store = new PGHStore("\"O\\\"Farrell St\"=>\"a,b\\\\c\", \"name:eng\"=>NULL, x=>y");
        assertEquals("a,b\\c", store.get("O\"Farrell St"));
        assertTrue(store.containsKey("name:eng"));
        assertNull(store.get("name:eng"));
        assertEquals("y", store.get("x"));
        assertEquals(store, new PGHStore(store.getValue()));
    }

    @Test(expected = SQLException.class)
    public void refusesAMalformedValue() throws Exception {
        new PGHStore("\"a\"=>\"b\" \"c\"");
    }
}
