/*
 * Extends the shared base with administrative data: population, admin code, admin level, a geo
 * level that defaults to NULL, and a vendor key and logic level that both default to empty. It
 * adds no MD5 parts of its own, so its key comes only from country and names.
 */
package com.fenvovel.search.geocoding.db.datatype.tgdb;

import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminLevel;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoLevel;

public class TGDBRelation extends TGDBObject{
    private final static String LEVEL_KEY = "admin_level";
    private final static String ZONE_TYPE_KEY = "zone_type";

    private int population = 0;
    /**
     * Stays 0 until set, while adminLevel stays null until set.
     */
    private int adminCode;
    private TnGeoAdminLevel adminLevel;

    private TnGeoLevel tnGeoLevel = TnGeoLevel.NULL;
    private String vendorKey = "";
    private String logicLevel = "";

    public int getAdminCode() {
        return adminCode;
    }

    public TnGeoAdminLevel getAdminLevel() {
        return adminLevel;
    }

    public void setPopulation(int population) {
        this.population = population;
    }

    public void setAdminCode(int adminCode) {
        this.adminCode = adminCode;
    }

    public void setAdminLevel(TnGeoAdminLevel adminLevel) {
        this.adminLevel = adminLevel;
    }

    public String getLogicLevel() {
        return logicLevel;
    }

    public void setLogicLevel(String logicLevel) {
        this.logicLevel = logicLevel;
    }

    public String getVendorKey() {
        return vendorKey;
    }

    public void setVendorKey(String vendorKey) {
        this.vendorKey = vendorKey;
    }

    public TnGeoLevel getTnGeoLevel() {
        return tnGeoLevel;
    }

    public void setTnGeoLevel(TnGeoLevel tnGeoLevel) {
        this.tnGeoLevel = tnGeoLevel;
    }
}
