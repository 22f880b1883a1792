/*
 * Wraps a single TnGeoCountry field, which starts as null.
 */
package com.fenvovel.search.geocoding.db.datatype.tngeo;

import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;

public class TnGeoTableInfo
{
    private TnGeoCountry country = null;
}
