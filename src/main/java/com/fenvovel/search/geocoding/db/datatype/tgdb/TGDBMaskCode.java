/*
 * Bit flags for capital and salvage markers packed into one int mask. setCode ORs a flag in and
 * contain tests for it. For example, mask 5 holds the state and county capital flags, but
 * contain(5, CAPITAL_OF_COUNTRY) is false because 5 & 2 = 0.
 */
package com.fenvovel.search.geocoding.db.datatype.tgdb;

public enum TGDBMaskCode {
    CAPITAL_OF_STATE(1),
    CAPITAL_OF_COUNTRY(2),
    CAPITAL_OF_COUNTY(4),

    SALVAGE_CITY_FROM_ADDR(16),
    SALVAGE_CITY_FROM_ADMIN(32),

    SALVAGE_LOCALITY_FROM_ADDR(64),
    SALVAGE_LOCALITY_FROM_ADMIN(128);

    private int code = 0;

    TGDBMaskCode(int code){
        this.code = code;
    }

    public int getCode(){
        return code;
    }

    public static int setCode(int mask, TGDBMaskCode capitalMask){
        return(mask | capitalMask.code);
    }

    public static boolean contain(int mask, TGDBMaskCode capitalMask){
        return(mask & capitalMask.code) == capitalMask.code;
    }
}
