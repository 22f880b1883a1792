/*
 * Maps the side codes L, R and U to constants.
 */
package com.fenvovel.search.geocoding.db.datatype.tgdb;

import org.apache.commons.lang.StringUtils;

public enum TGDBSide {
    LEFT("L"),
    RIGHT("R"),
    UNKNOWN("U");

    private String side = "";
    private TGDBSide(String side){
        this.side = side;
    }

    /**
     * Matches the code ignoring case, so "l" gives LEFT; null or unmatched text gives UNKNOWN, as
     * "U" does.
     */
    public static TGDBSide parse(String val){
        for(TGDBSide s : TGDBSide.values()){
            if(StringUtils.equalsIgnoreCase(s.side, val)){
                return s;
            }
        }
        return TGDBSide.UNKNOWN;
    }

    public String toValue(){
        return side;
    }
}
