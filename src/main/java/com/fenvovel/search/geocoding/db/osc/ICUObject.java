/*
 * Bundles one change unit from an OSC change file: the change kind, the TGDB object affected, and
 * that object's type. A new instance starts with no object and both kinds UNKNOWN until the
 * setters run.
 */
package com.fenvovel.search.geocoding.db.osc;

import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBObject;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBObjectType;

/**
 * @description ICU object unit
 * 
 */
public class ICUObject {

    /**
     * Null until setTgdbObject is called.
     */
    private TGDBObject tgdbObject;
    private ICUType icuType;
    private TGDBObjectType tgdbObjectType;

    public ICUObject() {
        tgdbObject = null;
        icuType = ICUType.UNKNOWN;
        tgdbObjectType = TGDBObjectType.UNKNOWN;
    }

    public ICUType getIcuType() {
        return icuType;
    }

    public void setIcuType(final ICUType icuType) {
        this.icuType = icuType;
    }

    public TGDBObject getTgdbObject() {
        return tgdbObject;
    }

    public void setTgdbObject(final TGDBObject object) {
        this.tgdbObject = object;
    }

    public TGDBObjectType getTgdbObjectType() {
        return tgdbObjectType;
    }

    public void setTgdbObjectType(final TGDBObjectType tgdbObjectType) {
        this.tgdbObjectType = tgdbObjectType;
    }

}
