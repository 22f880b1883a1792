/*
 * Tests a TnGeo object's admin records at one level against a configured name list. Its parameters
 * take the same two-slot form as in the TGDB conditioner. CONTAIN passes when any record name is
 * listed. EQUAL with an empty list passes when the level has no records; otherwise it compares the
 * record names with the list through TnGeoCollectionUtils.equalsOrderless.
 */
package com.fenvovel.search.geocoding.db.localization.conditioner;

import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminLevel;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;
import com.fenvovel.search.geocoding.db.localization.LocConditionType;
import com.fenvovel.search.geocoding.db.localization.LocParameter;
import com.fenvovel.search.geocoding.db.utils.TnGeoCollectionUtils;
import com.fenvovel.search.geocoding.db.utils.TnGeoObjUtils;
import com.fenvovel.search.geocoding.db.utils.TnGeoStringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class TnGeoAdminCompConditioner extends AbstractConditioner<TnGeoObject> {

    private String levelString;
    private List<String> values;

    @Override
    public boolean satisfied(final TnGeoObject poi) {
        // The level is parsed on every call, and a level that does not parse is passed to
        // getAdminRecord as null.
        TnGeoAdminLevel level = TnGeoAdminLevel.parse(levelString);
        List<TnGeoAdminRecord> adminRecords = TnGeoObjUtils.getAdminRecord(poi, level);

        if (LocConditionType.CONTAIN.equals(conditionType)) {
            //with this admin, doesn't include means not match
            if (CollectionUtils.isEmpty(adminRecords)) {
                // No records at the level leaves nothing to match, so CONTAIN fails.
                return false;
            }

            for (TnGeoAdminRecord record : adminRecords) {
                if (TnGeoStringUtils.contain(values, record.getName().getName())) {
                    return true;
                }
            }
        } else if (LocConditionType.EQUAL.equals(conditionType)) {
            //with this admin and the values
            if (CollectionUtils.isEmpty(values)) {
                // With an empty list, EQUAL means the level must be absent: true only when
                // getAdminRecord finds no records there.
                return (CollectionUtils.isEmpty(TnGeoObjUtils.getAdminRecord(poi, level)) ? true : false);
            } else {
                // Only each record's primary name is gathered for the comparison, in record order.
                List<String> names = new ArrayList<String>(adminRecords.size());
                for (TnGeoAdminRecord record : adminRecords) {
                    names.add(record.getName().getName());
                }

                return TnGeoCollectionUtils.equalsOrderless(names, values);
            }
        }

        // Reached when CONTAIN finds no listed name, or when conditionType is neither CONTAIN nor
        // EQUAL, including null.
        return false;
    }

    @Override
    public boolean buildParameters(final List<LocParameter> parameters) {
        // A level string comes first, then an array or a single name. A blank name returns true
        // and leaves values unchanged.
        if (!TnGeoCollectionUtils.isSpecifiedLengthCollection(parameters, 2)) {
            return false;
        }

        if (!LocParameter.Type.STRING.equals(parameters.get(0).getType())) {
            return false;
        }

        levelString = parameters.get(0).getStrValue();

        if (LocParameter.Type.ARRAY.equals(parameters.get(1).getType())) {
            values = parameters.get(1).getArrayValue();
        } else if (LocParameter.Type.STRING.equals(parameters.get(1).getType())) {
            if (StringUtils.isNotBlank(parameters.get(1).getStrValue())) {
                values = new ArrayList<String>();
                values.add(parameters.get(1).getStrValue());
            }
        } else {
            return false;
        }

        return true;
    }

}
