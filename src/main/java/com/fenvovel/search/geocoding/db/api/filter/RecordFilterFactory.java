/*
 * Lazily creates one shared factory that builds a new list of record filters for a country. Only
 * China receives a filter, the invalid street type check; any other country, or null, gets an
 * empty list.
 */
package com.fenvovel.search.geocoding.db.api.filter;

import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;

import java.util.ArrayList;
import java.util.List;

public class RecordFilterFactory {
    private static RecordFilterFactory instance = null;

    private RecordFilterFactory() {
    }

    public static RecordFilterFactory getInstance() {
        if (instance == null) {
            instance = new RecordFilterFactory();
        }
        return instance;
    }

    /**
     * The list is new on each call, so callers may modify it without affecting other callers.
     */
    public List<IRecordFilter> getFilter(final TnGeoCountry country) {
        final List<IRecordFilter> filters = new ArrayList<IRecordFilter>();

        // China
        if (TnGeoCountry.CHINA.equals(country)) {
            filters.add(new ChinaInvalidStreetTypeFilter());
        }

        return filters;
    }
}
