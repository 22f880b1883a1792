/*
 * Rejects an address record when any of its official streets has a street type on a fixed list,
 * returning TnGeoAddressRecord.EMPTY_RECORD instead; every other object passes through unchanged.
 * RecordFilterFactory applies it for China.
 */
package com.fenvovel.search.geocoding.db.api.filter;

import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoStreet;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ChinaInvalidStreetTypeFilter implements IRecordFilter {
    private static final List<String>  INVALID_STREET_TYPES = new ArrayList<String>();

    static {
        INVALID_STREET_TYPES.add("广场");
    }

    @Override
    public TnGeoObject filtrate(TnGeoObject record) {
        // instanceof is false for null, so a null record is also returned as is.
        if (!(record instanceof TnGeoAddressRecord)){
            return record;
        }

        TnGeoAddressRecord addr = (TnGeoAddressRecord) record;

        List<String> sts = new ArrayList<String>();
        if (CollectionUtils.isEmpty(addr.getOfficialTnGeoStreets())){
            return record;
        }

        // Streets with a null name or a blank type add nothing. The streets themselves are assumed
        // non-null.
        for (TnGeoStreet st : addr.getOfficialTnGeoStreets()) {
            if(st.getStreetName() != null && StringUtils.isNotBlank(st.getStreetName().getStreetType())) {
                sts.add(st.getStreetName().getStreetType());
            }
        }

        // One matching street is enough to reject the whole record. Matching uses exact,
        // case-sensitive equals.
        if(CollectionUtils.containsAny(sts, INVALID_STREET_TYPES)) {
            return TnGeoAddressRecord.EMPTY_RECORD;
        }

        return record;
    }
}
