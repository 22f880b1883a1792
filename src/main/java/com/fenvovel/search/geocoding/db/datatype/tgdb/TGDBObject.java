/*
 * Abstract base for records carrying a header, a country and official and alternative names.
 * toMD5String builds a delimited key from the country's ISO3 name and both name lists, each passed
 * through ObjectComparator's sort so that list order does not change the key; subclasses append
 * their own parts after it. toString lists every field, and compareTo orders objects by that text.
 * integer turns text fields into ints, using a sentinel for missing or bad values.
 */
package com.fenvovel.search.geocoding.db.datatype.tgdb;

import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoDataHeader;
import com.fenvovel.search.geocoding.db.utils.ObjectComparator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract  class TGDBObject implements Comparable<TGDBObject>, IMD5String {
    private static Logger logger = Logger.getLogger(TGDBObject.class);
    protected final static String COUNTRY_ISO = "iso";
    protected String status = "";

    private Long md5 = Long.MIN_VALUE;

    protected TnGeoDataHeader header;
    protected TnGeoCountry country;

    protected List<TGDBAttributeName> officialNames = new ArrayList<>();
    protected List<TGDBAttributeName> alternativeName = new ArrayList<>();

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns the names as ordered by ObjectComparator.sortAttributeNames rather than in insertion
     * order; toMD5String relies on this to get a stable key.
     */
    public List<TGDBAttributeName> getOfficialNames() {
        return ObjectComparator.sortAttributeNames(officialNames);
    }

    public List<TGDBAttributeName> getAlternativeName() {
        return ObjectComparator.sortAttributeNames(alternativeName);
    }

    public TnGeoCountry getCountry(){
        return country;
    }

    public TnGeoDataHeader getHeader(){
        return header;
    }
    
    @Override
    public String toString() {
        return "TGDBObject{" +
                "status='" + status + '\'' +
                ", md5=" + md5 +
                ", header=" + header +
                ", country=" + country +
                ", officialNames=" + officialNames +
                ", alternativeName=" + alternativeName +
                '}';
    }

    /**
     * Each part is followed by ";", so a country plus two official names gives
     * "<iso3>;<name1>;<name2>;"; a null country adds nothing, and an object with no country and no
     * names yields an empty string.
     */
    @Override
    public String toMD5String() {
        final StringBuilder sb = new StringBuilder();
        final String DELIMITER = ";";
        if (null != country) {
            sb.append(country.getIso3Name()).append(DELIMITER);
        }

        final List<TGDBAttributeName> sortedOfficialNames = getOfficialNames();
        for (TGDBAttributeName name : sortedOfficialNames) {
            sb.append(name.toMD5String()).append(DELIMITER);
        }

        final List<TGDBAttributeName> sortedAlternativeNames = getAlternativeName();
        for (TGDBAttributeName name : sortedAlternativeNames) {
            sb.append(name.toMD5String()).append(DELIMITER);

        }
        return sb.toString();
    }

    /**
     * Compares the full toString text, so the order is lexicographic over status, header, country
     * and names, not numeric.
     */
    @Override
    public int compareTo(TGDBObject o) {
        return toString().compareTo(o.toString());
    }

    /**
     * Returns Integer.MIN_VALUE for null, blank or unparsable text such as "12a", so callers must
     * treat that value as missing; "42" gives 42.
     */
    protected int integer(String data){
        if(StringUtils.isBlank(data)){
            return Integer.MIN_VALUE;
        }

        try{
            return Integer.parseInt(data);
        }
        catch (NumberFormatException e){
            return Integer.MIN_VALUE;
        }
    }

    public void setHeader(TnGeoDataHeader header) {
        this.header = header;
    }

    public void setCountry(TnGeoCountry country) {
        this.country = country;
    }

    public void setOfficialNames(List<TGDBAttributeName> officialNames) {
        this.officialNames = officialNames;
    }

    public void setAlternativeName(List<TGDBAttributeName> alternativeName) {
        this.alternativeName = alternativeName;
    }
}
