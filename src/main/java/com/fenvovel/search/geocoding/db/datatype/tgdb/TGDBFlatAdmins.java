/*
 * Groups a set of administrative area names by their main index level and answers questions over
 * that grouping. A flat name list is kept beside the map. The list constructor and reCalAdminMaps
 * build the map from that list through process, which puts each name in a bucket for its level and
 * sorts every bucket. addAdminNames instead passes a list, with a level chosen by the caller, to
 * TnGeoMapUtils.put and appends it to the flat list. toMD5String builds its key from the sorted
 * flat list, while toString walks the map buckets.
 */
package com.fenvovel.search.geocoding.db.datatype.tgdb;

import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminName;
import com.fenvovel.search.geocoding.db.utils.BigDecimalUtils;
import com.fenvovel.search.geocoding.db.utils.ObjectComparator;
import com.fenvovel.search.geocoding.db.utils.TnGeoMapUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.log4j.Logger;

public class TGDBFlatAdmins implements IMD5String{
    private static Logger logger = Logger.getLogger(TGDBFlatAdmins.class);
    /**
     * Buckets keyed by main index level. They are filled by process or addAdminNames and are
     * cleared only by reCalAdminMaps.
     */
    private Map<Integer, List<TnGeoAdminName>> adminMap = new HashMap<Integer, List<TnGeoAdminName>>();
    /**
     * The flat list that reCalAdminMaps rebuilds the map from. The list constructor stores the
     * caller's own list here, so later addAll calls add to that same list.
     */
    private List<TnGeoAdminName> adminNames = new ArrayList<TnGeoAdminName>();

    public TGDBFlatAdmins(List<TnGeoAdminName> adminNames) {
        this.adminNames = adminNames;
        process(adminNames);
    }

    public TGDBFlatAdmins() {
    }

    /**
     * This does not call process, so the added names are not regrouped by their own levels or
     * re-sorted. Call reCalAdminMaps to rebuild the map from the whole flat list.
     */
    public void addAdminNames(List<TnGeoAdminName> adminNames, int level){
        TnGeoMapUtils.put(adminMap, level, adminNames);
        this.adminNames.addAll(adminNames);
    }

    public List<TnGeoAdminName> getAdminName() {
        return ObjectComparator.sortAdminNames(adminNames);
    }

    /**
     * 
     * @return True Represents left equals to right
     */
    public boolean isSameAdminOnTwoSides() {
        // With no grouped names there is nothing to compare, so the answer is true.
        if (MapUtils.isEmpty(adminMap)) {
            return true;
        }

        // Only names held in the map are checked, so names that process skipped for a null admin
        // level are not compared.
        for (List<TnGeoAdminName> adminNames : adminMap.values()) {
            for (TnGeoAdminName adminName : adminNames) {
                if (!BigDecimalUtils.equals(adminName.getLeftId(), adminName.getRightId())) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        for (List<TnGeoAdminName> adminNames : adminMap.values()) {
            for (TnGeoAdminName adminName : adminNames) {
                sb.append(adminName.toString());
            }
        }
        return sb.toString();
    }

    private void process(List<TnGeoAdminName> adminNames) {
        // Null or empty input leaves the map unchanged.
        if (CollectionUtils.isEmpty(adminNames)) {
            return;
        }
        for (TnGeoAdminName adminName: adminNames) {
            // Names without a level are logged by their left id and kept out of the map. This also
            // stops the comparator below from reading a null level.
            if(adminName.getAdminLevel() == null) {
                logger.error("Admin Level is null." + adminName.getLeftId());
                continue;
            }
                int level = adminName.getAdminLevel().getMainIndexLevel();

            if (adminMap.containsKey(level)) {
                List tempAdminNames = adminMap.get(level);
                tempAdminNames.add(adminName);
                adminMap.put(level, tempAdminNames);
            } else {
                List tempAdminNames = new ArrayList();
                tempAdminNames.add(adminName);
                adminMap.put(level, tempAdminNames);
            }
        }

        // Each bucket is sorted only after all names are grouped. Main levels within a bucket are
        // equal, so the order comes from sub level and then the MD5 string.
        for (final Map.Entry<Integer, List<TnGeoAdminName>> entry : adminMap.entrySet()) {
            List<TnGeoAdminName> adminNames1 = entry.getValue();
            Collections.sort(adminNames1, new AdminLevelComparator());
        }
    }

    public void reCalAdminMaps(){
        // The map is cleared first because process appends to existing buckets, and without this
        // every name would be counted twice.
        adminMap.clear();
        process(this.adminNames);
    }

    public List<TnGeoAdminName> getAdminNames(int level) {
        if (adminMap.containsKey(level)) {
            return adminMap.get(level);
        }
        // A missing level yields an immutable empty list rather than null.
        return Collections.emptyList();
    }

    public Map<Integer, List<TnGeoAdminName>> getAdminMap() {
        return adminMap;
            }

    @Override
    public String toMD5String() {
        final StringBuilder sb = new StringBuilder();
        List<TnGeoAdminName> sortedAdminNames = getAdminName();
        for (TnGeoAdminName adminName: sortedAdminNames) {
            sb.append(adminName.toMD5String());
        }
        // The trailing semicolon ends the key, so an empty set gives ";".
        return sb.append(";").toString();
    }

    private static final class AdminLevelComparator implements Comparator<TnGeoAdminName> {

        /**
         * Sorts ascending by main index level, then sub level, then MD5 string. For example, sub
         * levels 2 and 1 at the same main level sort as 1 then 2.
         */
        public int compare(TnGeoAdminName o1, TnGeoAdminName o2) {
            int o1MainLevel = o1.getAdminLevel().getMainIndexLevel();
            int o1SubLevel = o1.getAdminLevel().getSubLevel();

            int o2MainLevel = o2.getAdminLevel().getMainIndexLevel();
            int o2SubLevel = o2.getAdminLevel().getSubLevel();

            if(o1MainLevel < o2MainLevel) {
                return -1;
            }

            if(o1MainLevel > o2MainLevel) {
                return 1;
            }

            if(o1SubLevel < o2SubLevel) {
                return -1;
            }

            if(o1SubLevel > o2SubLevel) {
                return 1;
            }

            return o1.toMD5String().compareTo(o2.toMD5String());
        }
    }

}
