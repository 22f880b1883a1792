package com.fenvovel.search.geocoding.db.osc;

public enum ICUType {
    /**
     * For OSC add object
     */
    ADD,

    /**
     * For OSC delete object
     */
    DELETE,

    /**
     * For OSC modify object
     */
    MODIFY,

    /**
     * Unknown type
     */
    UNKNOWN;
}
