/*
 * Checks that LocaleUtils.officialLocales builds an address record's locales from its official
 * names alone when the record has no city: one street name tagged "eng" yields just the locale
 * "en".
 */
package com.fenvovel.search.geocoding.db.utils;

import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBNameType;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBStreetName;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LocaleUtilsTest {

    @Test
    public void officialLocalesOfAStreetWithoutCity() {
        TnGeoAddressRecord record = new TnGeoAddressRecord();
        List<TGDBAttributeName> names = new ArrayList<>();
        names.add(new TGDBStreetName("Main St", "eng", TGDBNameType.ON));
        record.setOfficialNames(names);
        // The three-letter code "eng" must come out as the two-letter Locale "en", and nothing
        // else.
        assertEquals(Collections.singletonList(new Locale("en")), LocaleUtils.officialLocales(record));
    }
}
