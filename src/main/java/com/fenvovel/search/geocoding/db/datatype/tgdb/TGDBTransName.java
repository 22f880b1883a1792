/*
 * Pairs a language code with a translated text. Its single constructor overwrites the UKN and
 * empty defaults, and there are no setters, so the values are fixed once the object is built.
 */
package com.fenvovel.search.geocoding.db.datatype.tgdb;

public class TGDBTransName {
    private TGDBTransLangCode langCode = TGDBTransLangCode.UKN;
    private String transName = "";

    public TGDBTransName(TGDBTransLangCode langCode, String transName) {
        this.langCode = langCode;
        this.transName = transName;
    }

    public TGDBTransLangCode getLangCode() {
        return langCode;
    }

    public String getTransName() {
        return transName;
    }
}
