/*
 * Holds one query pattern as four strings fixed at construction and compares patterns by value, so
 * patterns with equal type, language, traLanguage and format are equal and hash alike.
 */
package com.fenvovel.search.geocoding.db.tools.testcases;

import org.apache.commons.lang.StringUtils;

// one query pattern of config/query_patterns.xml; format is the tag template, e.g. "<door> <street>, <city>"
public class QueryPattern {
    /**
     * Has no getter; it is read only by equals, hashCode and toString.
     */
    private String type;
    private String language;
    private String traLanguage;
    private String format;

    public QueryPattern(String type, String language, String traLanguage, String format) {
        this.type = type;
        this.language = language;
        this.traLanguage = traLanguage;
        this.format = format;
    }

    public String getLanguage() {
        return language;
    }

    public String getTraLanguage() {
        return traLanguage;
    }

    public String getFormat() {
        return format;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Because of the getClass comparison, a subclass instance is never equal to a
        // QueryPattern, even when the fields match.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        QueryPattern other = (QueryPattern) obj;
        // StringUtils.equals treats two nulls as equal, which matches hashCode's use of 0 for a
        // null field.
        return StringUtils.equals(type, other.type) && StringUtils.equals(language, other.language)
                && StringUtils.equals(traLanguage, other.traLanguage) && StringUtils.equals(format, other.format);
    }

    @Override
    public int hashCode() {
        // Combines the fields in the same order as equals, using the multiplier 31; with all four
        // fields null the hash is 0.
        int hash = type != null ? type.hashCode() : 0;
        hash = 31 * hash + (language != null ? language.hashCode() : 0);
        hash = 31 * hash + (traLanguage != null ? traLanguage.hashCode() : 0);
        hash = 31 * hash + (format != null ? format.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return "QueryPattern{" + "type=" + type + ", lang=" + language + ", tra_lang=" + traLanguage + ", format="
                + format + '}';
    }
}
