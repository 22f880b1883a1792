/*
 * Holds one attribute name: its text, the language parsed from a code, a name type, a form and any
 * translated names. Only name, language and type decide equality and hashing, so two names that
 * differ only in form, identification or translations are equal. toMD5String builds a
 * slash-separated key from type, form, language and name, and unlike equals it includes the form.
 */
package com.fenvovel.search.geocoding.db.datatype.tgdb;

import com.fenvovel.address.common.datatype.ACLanguage;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TGDBAttributeName implements IMD5String {
    protected String name = "";
    /**
     * Starts empty and is never replaced, so both setTransNames overloads add to this same list,
     * and getTransNames hands out the live list.
     */
    protected List<TGDBTransName> transNames = new ArrayList<TGDBTransName>();
    protected ACLanguage language;
    protected TGDBNameType type = null;
    protected String identification = "";
    /**
     * Stays UNKNOWN unless setForm is called, and that value goes into toMD5String.
     */
    protected Form form = Form.UNKNOWN;

    public TGDBAttributeName(String name, String languageCode, TGDBNameType type) {
        this.name = name;
        this.language = ACLanguage.parse(languageCode);
        this.type = type;
    }

    public String getName() {
        return this.name;
    }

    public ACLanguage getLanguage() {
        return this.language;
    }

    public TGDBNameType getType() {
        return this.type;
    }

    public void setForm(Form form) {
        this.form = form;
    }

    public Form getForm() {
        return this.form;
    }

    public List<TGDBTransName> getTransNames() {
        return this.transNames;
    }

    /**
     * Appends every element of the given list to the current translations and keeps the ones
     * already there, so calling it twice with the same list adds each entry twice.
     */
    public void setTransNames(List<TGDBTransName> list) {
        this.transNames.addAll(list);
    }

    public void setTransNames(TGDBTransName transName) {
        this.transNames.add(transName);
    }

    /**
     * Compares language, name and type, with null handled for each, and leaves out form,
     * identification and transNames, which matches the three fields hashed below.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TGDBAttributeName other = (TGDBAttributeName) obj;
        if (this.language != null ? !this.language.equals(other.language) : other.language != null) {
            return false;
        }
        if (this.name != null ? !this.name.equals(other.name) : other.name != null) {
            return false;
        }
        return this.type == other.type;
    }

    /**
     * Combines the same three fields as equals with the usual multiplier of 31, so equal objects
     * get equal hashes.
     */
    public int hashCode() {
        int hash = this.name != null ? this.name.hashCode() : 0;
        hash = 31 * hash + (this.language != null ? this.language.hashCode() : 0);
        hash = 31 * hash + (this.type != null ? this.type.hashCode() : 0);
        return hash;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.name).append(':').append(this.language.toString());
        return builder.toString();
    }

    /**
     * Yields "<type>/<form constant>/<language code>/<name>", with the form written as its
     * constant name, such as FULL, not its one-letter value.
     */
    public String toMD5String() {
        return this.type.toString() + "/" + this.form.name() + "/" + this.language.getLanguage() + "/" + this.name;
    }

    public String getIdentification() {
        return this.identification;
    }

    public void setIdentification(String identification) {
        this.identification = identification;
    }

    /**
     * Each form carries a one-letter code, and parse maps that code back to a constant.
     */
    public enum Form {
        FULL("b"),
        ABBR("a"),
        SYNO("s"),
        EXON("e"),
        ADEX("f"),
        UNKNOWN("u");

        /**
         * Compares case-insensitively against each code in declaration order, so "B" gives FULL,
         * while null or an unknown letter such as "x" gives UNKNOWN.
         */
        public static Form parse(String s) {
            Form forms[];
            int count = (forms = values()).length;
            for (int index = 0; index < count; index++) {
                Form form = forms[index];
                if (StringUtils.equalsIgnoreCase(s, form.getValue())) {
                    return form;
                }
            }
            return UNKNOWN;
        }

        public String getValue() {
            return this.value;
        }

        private String value;

        private Form(String value) {
            this.value = value;
        }
    }

}
