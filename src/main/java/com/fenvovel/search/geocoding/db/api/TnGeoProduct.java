/*
 * Lists product identifiers, each paired with a lowercase string value (some hyphenated) that
 * getValue returns unchanged.
 */
package com.fenvovel.search.geocoding.db.api;

public enum TnGeoProduct {
    DENALI("denali"), DENALI_P1("denali-p1"), DENALI_P2("denali-p2"), YANGZI("yangzi"), NEWBERRY("newberry"),
    FORD("ford" ), FACTUAL("factual" ), NON_LIMITATION_PROD("non_limitation_prod");

    private final String value;

    TnGeoProduct(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
