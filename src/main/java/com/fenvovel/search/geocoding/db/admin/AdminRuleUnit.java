/*
 * Translates administrative level names between vendor, display and tnGeo forms for one group of
 * countries and a data set. Each lookup scans the ordered AdminRuleItem list, compares names
 * without regard to case and stops at the first match.
 */
package com.fenvovel.search.geocoding.db.admin;

import com.fenvovel.address.common.datatype.DataSet;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class AdminRuleUnit {
    private List<TnGeoCountry> countryList = new ArrayList<TnGeoCountry>();
    private DataSet dataSet;
    private List<AdminRuleItem> units = new ArrayList<AdminRuleItem>();

    /**
     * The lists are stored as given, not copied, so later changes made by the caller through them
     * are seen by the lookups.
     */
    public AdminRuleUnit(List<TnGeoCountry> countries, DataSet dataSet, List<AdminRuleItem> units) {
        this.countryList = countries;
        this.dataSet = dataSet;
        this.units = units;
    }

    /**
     * Duplicate vendor levels resolve to the earliest row. A miss returns "", and a null key
     * matches only a row whose vendor level is also null.
     */
    public String getDisplayKey(String vendorKey) {
        for (AdminRuleItem item : units) {
            if (StringUtils.equalsIgnoreCase(item.getVendorLevel(), vendorKey)) {
                return item.getDisplayLevel();
            }
        }

        return "";
    }

    public String getVendorKey(String inParam) {
        for (AdminRuleItem item : units) {
            if (StringUtils.equalsIgnoreCase(inParam, item.getDisplayLevel())) {
                return item.getVendorLevel();
            }
        }

        return "";
    }

    /**
     * "" here can mean either that no display level matched or that the matching row was built
     * without a tnGeo level.
     */
    public String getTnGeoKey(String inParam) {
        for (AdminRuleItem item : units) {
            if (StringUtils.equalsIgnoreCase(inParam, item.getDisplayLevel())) {
                return item.getTnGeoLevel();
            }
        }

        return "";
    }

    /**
     * Swaps keys and values. If two keys share a value, only one survives, and which one depends
     * on HashMap iteration order.
     */
    private Map<String, String> reverse(Map<String, String> map) {
        Map<String, String> newMap = new HashMap<String, String>();
        for (String key : map.keySet()) {
            newMap.put(map.get(key), key);
        }
        return newMap;
    }
}
