/*
 * Street name split into prefix direction, body, street type and suffix direction, built on top of
 * the attribute name. Each setter ignores null or blank input, so a field keeps its previous
 * value, which is empty at first. Equality and hash add only body and street type to the parent's,
 * leaving both directions out.
 */
package com.fenvovel.search.geocoding.db.datatype.tgdb;

import org.apache.commons.lang.StringUtils;

public class TGDBStreetName extends TGDBAttributeName {
    private String prefixDir = "";
    private String suffixDir = "";
    private String body = "";
    private String streetType = "";

    public TGDBStreetName(String rawName, String language, TGDBNameType nameType) {
        super(rawName, language, nameType);
    }

    public String getBody() {
        return body;
    }

    /**
     * Passing "" or " " cannot clear a body that is already set; only a new object starts empty
     * again.
     */
    public void setBody(String body) {
        if (StringUtils.isNotBlank(body)) {
            this.body = body;
    }
    }

    public String getStreetType() {
        return streetType;
    }

    public void setStreetType(String streetType) {
        if (StringUtils.isNotBlank(streetType)) {
            this.streetType = streetType;
    }
    }

    public String getPrefixDir() {
        return prefixDir;
    }

    public void setPrefixDir(String prefixDir) {
        if (StringUtils.isNotBlank(prefixDir)) {
            this.prefixDir = prefixDir;
    }
    }

    public String getSuffixDir() {
        return suffixDir;
    }

    public void setSuffixDir(String suffixDir) {
        if (StringUtils.isNotBlank(suffixDir)) {
            this.suffixDir = suffixDir;
    }
    }

    /**
     * Two names that differ only in prefix or suffix direction are equal here, for example "N Main
     * St" and "S Main St" with the same body and type.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        TGDBStreetName that = (TGDBStreetName) o;

        if (body != null ? !body.equals(that.body) : that.body != null) return false;
        if (streetType != null ? !streetType.equals(that.streetType) : that.streetType != null) return false;

        return true;
    }

    /**
     * Stays consistent with equals by mixing the parent hash with body and type, using multiplier
     * 31.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (body != null ? body.hashCode() : 0);
        result = 31 * result + (streetType != null ? streetType.hashCode() : 0);
        return result;
    }
}
