/*
 * Supplies an ILicenseFilter implementation whose filtrate method receives a TnGeoObject record
 * together with a list of AddressDataSource licenses.
 */
package com.fenvovel.search.geocoding.db.api.filter;

import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;
import com.fenvovel.search.policy.datatypes.AddressDataSource;

import java.util.List;

public class HereLicenseFilter implements ILicenseFilter {
    @Override
    public TnGeoObject filtrate(TnGeoObject record, List<AddressDataSource> licenseList) {
        return null;
    }
}
