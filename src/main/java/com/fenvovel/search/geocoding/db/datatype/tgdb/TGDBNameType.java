/*
 * Classifies a name record by a two-letter code.
 */
package com.fenvovel.search.geocoding.db.datatype.tgdb;

import org.apache.commons.lang.StringUtils;

public enum TGDBNameType {
    ON, // Official Name
    AN, // Alternative Name
    RN, // Route Number
    UN; // Unknown Name Type

    /**
     * Matches ON, RN and AN ignoring case, so "rn" gives RN; null, blank or any other input, such
     * as "xx", falls back to UN.
     */
    public static TGDBNameType parse(String type){
        if(StringUtils.equalsIgnoreCase("ON", type)){
            return TGDBNameType.ON;
        }

        if(StringUtils.equalsIgnoreCase("RN", type)){
            return TGDBNameType.RN;
        }

        if(StringUtils.equalsIgnoreCase("AN", type)){
            return TGDBNameType.AN;
        }

        return TGDBNameType.UN;
    }
}
