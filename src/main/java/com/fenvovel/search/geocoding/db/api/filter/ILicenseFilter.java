/*
 * Declares a filter that judges a record against a list of address data sources.
 */
package com.fenvovel.search.geocoding.db.api.filter;

import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;
import com.fenvovel.search.policy.datatypes.AddressDataSource;

import java.util.List;

public interface ILicenseFilter {
    TnGeoObject filtrate(TnGeoObject record, List<AddressDataSource> licenseList);
}
