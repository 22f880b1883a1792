/*
 * Tests whether a way or admin center carries names at one admin level that match a configured
 * list of names. buildParameters must run first, storing a level string and either a name array or
 * a single non-blank name. satisfied takes the object's flat admin list, runs the level match in
 * doAdminName, and inverts the outcome unless occur is MUST. CONTAIN passes when any name at the
 * level is listed. EQUAL passes when every name at the level is listed; with an empty list, it
 * passes only when the level is absent.
 */
package com.fenvovel.search.geocoding.db.localization.conditioner;

import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAdminCenter;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBFlatAdmins;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBObject;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBWay;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminLevel;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminName;
import com.fenvovel.search.geocoding.db.localization.LocConditionOccur;
import com.fenvovel.search.geocoding.db.localization.LocConditionType;
import com.fenvovel.search.geocoding.db.localization.LocParameter;
import com.fenvovel.search.geocoding.db.utils.TnGeoCollectionUtils;
import com.fenvovel.search.geocoding.db.utils.TnGeoStringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class TGDBAdminCompConditioner extends AbstractConditioner<TGDBObject> {

    /**
     * Both fields are set by buildParameters; values keeps its previous content, null on a fresh
     * instance, when the second parameter is a blank string.
     */
    private String levelString;
    private List<String> values;

    @Override
    public boolean satisfied(final TGDBObject object) {
        if (object == null) {
            return false;
        }

        TGDBFlatAdmins flatAdmins = null;

        if (object instanceof TGDBWay) {
            flatAdmins = ((TGDBWay) object).getFlatAdmins();
        } else if (object instanceof TGDBAdminCenter) {
            flatAdmins = ((TGDBAdminCenter) object).getFlatAdmins();
        } else {
            return false;
        }

        boolean result = doAdminName(flatAdmins);

        // Any occur other than MUST, including null, negates the match. For example, under EQUAL
        // with an empty list, an object with no name at the level yields true, so with a non-MUST
        // occur the call returns false.
        return LocConditionOccur.MUST.equals(occur) ? result : !result;
    }

    private boolean doAdminName(final TGDBFlatAdmins flatAdmins) {
        // The level is parsed on every call; when it does not parse, the false returned here
        // becomes true in satisfied unless occur is MUST.
        TnGeoAdminLevel level = TnGeoAdminLevel.parse(levelString);
        if (level == null) {
            return false;
        }

        // EQUAL with no values means the level must be absent, so any admin name at that level
        // fails the test.
        if (LocConditionType.EQUAL.equals(conditionType) && CollectionUtils.isEmpty(values)) {
            //the way has the admin name, so return false
            for (TnGeoAdminName adminName : flatAdmins.getAdminName()) {
                if (adminName.getAdminLevel().equals(level)) {
                    return false;
                }
            }
        }

        for (TnGeoAdminName adminName : flatAdmins.getAdminName()) {
            if (!adminName.getAdminLevel().equals(level)) {
                continue;
            }

            // Each attribute name of a matching admin is checked, so every variant must pass under
            // EQUAL.
            for (TGDBAttributeName attributeName : adminName.getAllNames()) {
                if (LocConditionType.CONTAIN.equals(conditionType)) {
                    //if the way has the admin name, so return true
                    if (TnGeoStringUtils.contain(values, attributeName.getName())) {
                        return true;
                    }
                } else if (LocConditionType.EQUAL.equals(conditionType)) {
                    // Under EQUAL, a single unlisted name is enough to fail: with values [A] and
                    // names A and B, the call returns false at B.
                    if (!TnGeoStringUtils.contain(values, attributeName.getName())) {
                        return false;
                    }
                }
            }
        }

        // Reached when no early return fired: CONTAIN found no listed name, so false; EQUAL or any
        // other type found no mismatch, so true, including when the level is absent.
        return LocConditionType.CONTAIN.equals(conditionType) ? false : true;
    }

    @Override
    public boolean buildParameters(final List<LocParameter> parameters) {
        // Exactly two parameters are required: the admin level as a string, then the expected
        // names.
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
            // A blank name leaves values unchanged yet still returns true, so on a fresh instance
            // the condition acts as an empty list.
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
