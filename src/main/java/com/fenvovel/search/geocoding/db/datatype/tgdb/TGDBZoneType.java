/*
 * Fixed set of four zone type codes, each carrying its code string, with parse mapping a string
 * back to its constant.
 */
package com.fenvovel.search.geocoding.db.datatype.tgdb;

public enum TGDBZoneType {
    
    KA("KA"),
    KN("KN"),
    GC("GC"),
    PA("PA");
    
    private String type = "";
    
    private TGDBZoneType(String type) {
        this.type = type;
    }
    
    public String getValue() {
        return this.type;
    }
    
    /**
     * Matches exact, case-sensitive codes; any other input, including null, returns null rather
     * than throwing an exception.
     */
    public static TGDBZoneType parse(String value) {
        if ("KA".equals(value)) {
            return KA;
        } else if ("KN".equals(value)) {
            return KN;
        } else if ("GC".equals(value)) {
            return GC;
        } else if ("PA".equals(value)) {
            return PA;
        } else {
            return null;
        }
    }

}
