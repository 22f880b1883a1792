/*
 * Holds one rule row that links a vendor level name to a display level name and, optionally, a
 * tnGeo level name; it has no setters, and AdminRuleUnit searches these rows.
 */
package com.fenvovel.search.geocoding.db.admin;

public class AdminRuleItem {

    private String vendorLevel = "";
    private String displayLevel = "";
    private String tnGeoLevel = "";

    /**
     * The tnGeo level keeps its empty-string default here, so getTnGeoLevel returns "" for rows
     * built this way.
     */
    public AdminRuleItem(String vendorLevel, String displayLevel) {
        this.vendorLevel = vendorLevel;
        this.displayLevel = displayLevel;
    }

    public AdminRuleItem(String vendorLevel, String displayLevel, String tnGeoLevel) {
        this.vendorLevel = vendorLevel;
        this.displayLevel = displayLevel;
        this.tnGeoLevel = tnGeoLevel;
    }

    public String getVendorLevel() {
        return vendorLevel;
    }

    public String getDisplayLevel() {
        return displayLevel;
    }

    public String getTnGeoLevel() {
        return tnGeoLevel;
    }
}
