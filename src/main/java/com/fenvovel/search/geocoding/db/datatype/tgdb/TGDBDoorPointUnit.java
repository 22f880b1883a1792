/*
 * Holds one door value and an optional language on top of the side, parity and format kept by
 * TGDBDoorUnit. Its toMD5String builds its key from the door and language only, replacing the
 * parent's side-and-parity key.
 */
package com.fenvovel.search.geocoding.db.datatype.tgdb;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Parity;

public class TGDBDoorPointUnit
        extends TGDBDoorUnit implements IMD5String {
    public TGDBDoorPointUnit(TGDBSide side, String door, Parity parity, String format) {
        super(side, parity, format);
        this.door = door;
    }

    public TGDBDoorPointUnit(TGDBSide side, String door, Parity parity) {
        super(side, parity);
        this.door = door;
    }

    public String toString() {
        return "TGDBDoorPointUnit{door='" + this.door + '\'' + ", language=" + this.language + '}';
    }

    public String getDoor() {
        return this.door;
    }

    public ACLanguage getLanguage() {
        return this.language;
    }

    public void setLanguage(ACLanguage language) {
        this.language = language;
    }

    public String toMD5String() {
        // A null language gives an empty code, so door "12" with no language yields "12;".
        String languageCode = this.language == null ? "" : this.language.getLanguage();
        return this.door + ";" + languageCode;
    }

    private String door;
    private ACLanguage language;
}
