/*
 * Contract for filters that return the record or a replacement.
 */
package com.fenvovel.search.geocoding.db.api.filter;

import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;

public interface IRecordFilter {
    TnGeoObject filtrate(TnGeoObject record);
}
