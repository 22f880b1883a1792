/*
 * Holds the shared state of a geocoding record: its id, linked UniDB ids, update status, official
 * and alternative names, seven levels of admin records, a postal code, and lists of rich postal
 * codes with their lat/lon strings. The name and admin setters store the list returned by the
 * ObjectComparator sort helpers, and the rich postal code setters sort in place, so hashing sees a
 * fixed order. getIdHashCode lazily builds an MD5-based long from the names, the level-tagged
 * admin relation IDs and the postal data. Which of these it includes depends on the country held
 * by ProcessTracker. Subclasses supply generateCompareHashCode and can use getAdminMD5String, and
 * several getters create their value on first read.
 */
package com.fenvovel.search.geocoding.db.datatype.tngeo;

import com.fenvovel.address.common.utils.HashingUtil;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.tracker.ProcessTracker;
import com.fenvovel.search.geocoding.db.utils.ObjectComparator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public abstract class TnGeoObject
{
    /**
     * Null until setTngeoId is called, and getId requires it to be set.
     */
    private BigDecimal tngeoId;

    /**
     * setUniDBIDs can replace this with null, so both addUniDBID overloads first recreate an empty
     * set.
     */
    private Set<BigDecimal> uniDBIDs = new HashSet<>();
    private TnGeoUpdateStatus status = TnGeoUpdateStatus.UNKNOWN;
    private int updateCode = 0;
    @Deprecated
    private Set<TnGeoUpdateCode> updateCodes = new HashSet<>();
    private TnGeoUpdateDetails updateDetails;

    private TnGeoCountry country = null;
    /**
     * Long.MIN_VALUE marks the value as not yet computed, and getIdHashCode fills it in on first
     * call.
     */
    private long idHashCode = Long.MIN_VALUE;
    private long compareHashCode = Long.MIN_VALUE;
    /**
     * These are protected, so subclasses can read them directly. The setters store the list
     * returned by ObjectComparator.sortAttributeNames.
     */
    protected List<TGDBAttributeName> officialNames = new ArrayList<>();
    protected List<TGDBAttributeName> alternativeNames = new ArrayList<>();

    /**
     * Admin records for levels L1 to L7. Each level has a deprecated getAdminLn accessor and a
     * named alias (country, state, county, city, locality, sub-locality, neighbourhood), and both
     * return the same list.
     */
    private List<TnGeoAdminRecord> adminL1 = new ArrayList<>();
    private List<TnGeoAdminRecord> adminL2 = new ArrayList<>();
    private List<TnGeoAdminRecord> adminL3 = new ArrayList<>();
    private List<TnGeoAdminRecord> adminL4 = new ArrayList<>();
    private List<TnGeoAdminRecord> adminL5 = new ArrayList<>();
    private List<TnGeoAdminRecord> adminL6 = new ArrayList<>();
    private List<TnGeoAdminRecord> adminL7 = new ArrayList<>();

    /**
     * The empty default means hashing appends nothing here instead of the text null.
     */
    private String postalCode = "";
    private List<String> richPostalCodes = new ArrayList<>(); //address point + postal code
    private List<String> richPostalCodesLat = new ArrayList<>(); //address points lat lon

    public BigDecimal getTngeoId()
    {
        return tngeoId;
    }

    @Deprecated
    public int getId()
    {
        // BigDecimal.intValue drops any fraction and keeps only the low 32 bits, so ids above the
        // int range wrap around.
        return tngeoId.intValue();
    }

    public void setTngeoId(BigDecimal tngeoId)
    {
        this.tngeoId = tngeoId;
    }

    public TnGeoCountry getCountry()
    {
        // Parsed from the first country-level record's name and then cached. An explicit
        // setCountry value takes priority, and a null parse result is retried on the next call.
        if (country == null && CollectionUtils.isNotEmpty(getCountryNames()))
        {
            country = TnGeoCountry.parse(getCountryNames().get(0).getName().getName());
        }
        return country;
    }

    public void setCountry(TnGeoCountry country)
    {
        this.country = country;
    }

    @Deprecated
    public List<TnGeoAdminRecord> getAdminL1()
    {
        return adminL1;
    }

    public List<TnGeoAdminRecord> getCountryNames()
    {
        return adminL1;
    }

    public void setAdminL1(List<TnGeoAdminRecord> adminL1)
    {
        // All seven admin setters store the list returned by ObjectComparator.sortAdminRecords,
        // not the argument itself.
        this.adminL1 = ObjectComparator.sortAdminRecords(adminL1);
    }

    @Deprecated
    public List<TnGeoAdminRecord> getAdminL2()
    {
        return adminL2;
    }

    public List<TnGeoAdminRecord> getStateNames()
    {
        return adminL2;
    }

    public void setAdminL2(List<TnGeoAdminRecord> adminL2)
    {
        this.adminL2 = ObjectComparator.sortAdminRecords(adminL2);
    }

    @Deprecated
    public List<TnGeoAdminRecord> getAdminL3()
    {
        return adminL3;
    }

    public List<TnGeoAdminRecord> getCountyNames()
    {
        return adminL3;
    }

    public void setAdminL3(List<TnGeoAdminRecord> adminL3)
    {
        this.adminL3 = ObjectComparator.sortAdminRecords(adminL3);
    }

    @Deprecated
    public List<TnGeoAdminRecord> getAdminL4()
    {
        return adminL4;
    }

    public List<TnGeoAdminRecord> getCityNames()
    {
        return adminL4;
    }

    public void setAdminL4(List<TnGeoAdminRecord> adminL4)
    {
        this.adminL4 = ObjectComparator.sortAdminRecords(adminL4);
    }

    @Deprecated
    public List<TnGeoAdminRecord> getAdminL5()
    {
        return adminL5;
    }

    public List<TnGeoAdminRecord> getLocality()
    {
        return adminL5;
    }

    public void setAdminL5(List<TnGeoAdminRecord> adminL5)
    {
        this.adminL5 = ObjectComparator.sortAdminRecords(adminL5);
    }

    @Deprecated
    public List<TnGeoAdminRecord> getAdminL6()
    {
        return adminL6;
    }

    public List<TnGeoAdminRecord> getSubLocality()
    {
        return adminL6;
    }

    public void setAdminL6(List<TnGeoAdminRecord> adminL6)
    {
        this.adminL6 = ObjectComparator.sortAdminRecords(adminL6);
    }

    @Deprecated
    public List<TnGeoAdminRecord> getAdminL7()
    {
        return adminL7;
    }

    public List<TnGeoAdminRecord> getNeighbourhood()
    {
        return adminL7;
    }

    public void setAdminL7(List<TnGeoAdminRecord> adminL7)
    {
        this.adminL7 = ObjectComparator.sortAdminRecords(adminL7);
    }

    public String getPostalCode()
    {
        return postalCode;
    }

    public void setPostalCode(String postalCode)
    {
        this.postalCode = postalCode;
    }

    public List<TGDBAttributeName> getOfficialNames()
    {
        return officialNames;
    }

    public void setOfficialNames(List<TGDBAttributeName> officialNames)
    {
        this.officialNames = ObjectComparator.sortAttributeNames(officialNames);
    }

    public List<TGDBAttributeName> getAlternativeNames()
    {
        return alternativeNames;
    }

    public void setAlternativeNames(List<TGDBAttributeName> alternativeNames)
    {
        this.alternativeNames = ObjectComparator.sortAttributeNames(alternativeNames);
    }

    public Set<BigDecimal> getUniDBIDs()
    {
        return uniDBIDs;
    }

    public void setUniDBIDs(Set<BigDecimal> uniDBIDs)
    {
        this.uniDBIDs = uniDBIDs;
    }

    public void addUniDBID(BigDecimal uniDBID)
    {
        if (uniDBIDs == null)
        {
            uniDBIDs = new HashSet<>();
        }
        uniDBIDs.add(uniDBID);
    }

    public void addUniDBID(Set<BigDecimal> uniDBIDs)
    {
        if (this.uniDBIDs == null)
        {
            this.uniDBIDs = new HashSet<>();
        }
        // Passing a null set throws NullPointerException from HashSet.addAll.
        this.uniDBIDs.addAll(uniDBIDs);
    }

    public TnGeoUpdateStatus getStatus()
    {
        return status;
    }

    public void setStatus(TnGeoUpdateStatus status)
    {
        this.status = status;
    }

    public int getUpdateCode()
    {
        return updateCode;
    }

    public void setUpdateCode(int updateCode)
    {
        this.updateCode = updateCode;
    }

    public long getIdHashCode()
    {
        // The cached value is not cleared by later setters, so call this only after the names,
        // admin levels and postal data are final. setIdHashCode can overwrite the cache.
        if (Long.MIN_VALUE == this.idHashCode)
        {
            this.idHashCode = generateIdHashCode();
        }
        return idHashCode;
    }

    public void setIdHashCode(long idHashCode)
    {
        this.idHashCode = idHashCode;
    }

    public long getCompareHashCode()
    {
        // Delegates to the subclass hook on every call, with no caching.
        return generateCompareHashCode();
    }

    public List<String> getRichPostalCodes()
    {
        return richPostalCodes;
    }

    public void setRichPostalCodes(List<String> richPostalCodes)
    {
        this.richPostalCodes = richPostalCodes;
        // The field keeps the caller's reference, so the caller's own list is sorted in place, and
        // a null list is stored without sorting. Sorting makes the join in generateIdHashCode
        // independent of input order.
        if (CollectionUtils.isNotEmpty(richPostalCodes))
        {
            Collections.sort(this.richPostalCodes);
        }
    }

    /**
     * Each subclass defines how its compare hash is computed.
     */
    protected abstract long generateCompareHashCode();

    /**
     * Appends the MD5 string of each admin record from L1 through L7 in level order, then the
     * postal code, and trims the result. A null postal code would be appended as the text null.
     */
    protected String getAdminMD5String()
    {
        StringBuilder sb = new StringBuilder();
        for (TnGeoAdminRecord admin : this.getAdminL1())
        {
            sb.append(admin.toMD5String());
        }
        for (TnGeoAdminRecord admin : this.getAdminL2())
        {
            sb.append(admin.toMD5String());
        }
        for (TnGeoAdminRecord admin : this.getAdminL3())
        {
            sb.append(admin.toMD5String());
        }
        for (TnGeoAdminRecord admin : this.getAdminL4())
        {
            sb.append(admin.toMD5String());
        }
        for (TnGeoAdminRecord admin : this.getAdminL5())
        {
            sb.append(admin.toMD5String());
        }
        for (TnGeoAdminRecord admin : this.getAdminL6())
        {
            sb.append(admin.toMD5String());
        }
        for (TnGeoAdminRecord admin : this.getAdminL7())
        {
            sb.append(admin.toMD5String());
        }
        sb.append(this.postalCode);
        return sb.toString().trim();
    }

    public void setCompareHashCode(long compareHashCode)
    {
        this.compareHashCode = compareHashCode;
    }

    /**
     * Builds one string from each official name's MD5 string and then each alternative name's,
     * each followed by a semicolon. It then appends the optional postal data and the sorted,
     * semicolon-joined admin IDs, lowercases and trims the whole string, and passes it to
     * HashingUtil.encodeMD5.
     */
    protected long generateIdHashCode()
    {
        StringBuilder hash = new StringBuilder();
        for (TGDBAttributeName name : this.getOfficialNames())
        {
            hash.append(name.toMD5String()).append(";");
        }
        for (TGDBAttributeName name : this.getAlternativeNames())
        {
            hash.append(name.toMD5String()).append(";");
        }
        // The level prefix keeps the same relation ID at two levels distinct, and the set drops
        // repeats. Example: L1 relation 5 and L4 relation 12 become l15 and l412, and after
        // sorting they join as l15;l412.
        Set<String> allAdminIds = new HashSet<>();
        for (TnGeoAdminRecord admin : this.getAdminL1())
        {
            allAdminIds.add("l1" + admin.getRelationID());
        }
        for (TnGeoAdminRecord admin : this.getAdminL2())
        {
            allAdminIds.add("l2" + admin.getRelationID());
        }
        for (TnGeoAdminRecord admin : this.getAdminL3())
        {
            allAdminIds.add("l3" + admin.getRelationID());
        }
        for (TnGeoAdminRecord admin : this.getAdminL4())
        {
            allAdminIds.add("l4" + admin.getRelationID());
        }
        for (TnGeoAdminRecord admin : this.getAdminL5())
        {
            allAdminIds.add("l5" + admin.getRelationID());
        }
        // The country comes from the ProcessTracker singleton, not from this object's getCountry.
        // For China nothing inside this block is added. For Taiwan the L6 and L7 IDs are skipped
        // but the postal data is still hashed, and every other country gets both.
        if (!ProcessTracker.getInstance().getCurrentCountry().equals(TnGeoCountry.CHINA))
        {
            if (!ProcessTracker.getInstance().getCurrentCountry().equals(TnGeoCountry.TAIWAN))
            {
                for (TnGeoAdminRecord admin : this.getAdminL6())
                {
                    allAdminIds.add("l6" + admin.getRelationID());
                }
                for (TnGeoAdminRecord admin : this.getAdminL7())
                {
                    allAdminIds.add("l7" + admin.getRelationID());
                }
            }
            // Both lists were sorted by their setters. If either was set to null, StringUtils.join
            // returns null and the text null is appended.
            hash.append(StringUtils.join(this.richPostalCodes, ";"));
            hash.append(StringUtils.join(this.richPostalCodesLat, ";"));
            hash.append(this.getPostalCode());
        }
        // Sorting removes any dependence on HashSet iteration order.
        List<String> allIds = new ArrayList<>(allAdminIds);
        Collections.sort(allIds);
        hash.append(StringUtils.join(allIds, ";"));
        // Lowercasing before hashing means case differences in names or postal codes do not change
        // the id hash.
        return HashingUtil.encodeMD5(hash.toString().toLowerCase().trim());
    }

    public List<String> getRichPostalCodesLat()
    {
        return richPostalCodesLat;
    }

    public void setRichPostalCodesLat(List<String> richPostalCodesLat)
    {
        this.richPostalCodesLat = richPostalCodesLat;
        if (CollectionUtils.isNotEmpty(richPostalCodesLat))
        {
            Collections.sort(this.richPostalCodesLat);
        }
    }

    @Deprecated
    public Set<TnGeoUpdateCode> getUpdateCodes()
    {
        return updateCodes;
    }

    @Deprecated
    public void setUpdateCodes(Set<TnGeoUpdateCode> updateCodes)
    {
        this.updateCodes = updateCodes;
    }

    /**
     * Scans L1 to L7 in order and returns on the first match, checking L6 and L7 for every
     * country, unlike generateIdHashCode. BigDecimal.equals also compares scale, so 5 and 5.0 do
     * not match, and a null relationID throws NullPointerException.
     */
    public boolean containAdminRelationID(BigDecimal relationID)
    {
        for (TnGeoAdminRecord admin : this.getAdminL1())
        {
            if (relationID.equals(admin.getRelationID()))
            {
                return true;
            }
        }
        for (TnGeoAdminRecord admin : this.getAdminL2())
        {
            if (relationID.equals(admin.getRelationID()))
            {
                return true;
            }
        }
        for (TnGeoAdminRecord admin : this.getAdminL3())
        {
            if (relationID.equals(admin.getRelationID()))
            {
                return true;
            }
        }
        for (TnGeoAdminRecord admin : this.getAdminL4())
        {
            if (relationID.equals(admin.getRelationID()))
            {
                return true;
            }
        }
        for (TnGeoAdminRecord admin : this.getAdminL5())
        {
            if (relationID.equals(admin.getRelationID()))
            {
                return true;
            }
        }
        for (TnGeoAdminRecord admin : this.getAdminL6())
        {
            if (relationID.equals(admin.getRelationID()))
            {
                return true;
            }
        }
        for (TnGeoAdminRecord admin : this.getAdminL7())
        {
            if (relationID.equals(admin.getRelationID()))
            {
                return true;
            }
        }
        return false;
    }

    public TnGeoUpdateDetails getUpdateDetails()
    {
        // Never returns null: a null passed to setUpdateDetails is replaced by a fresh instance on
        // the next read.
        if (updateDetails == null)
        {
            updateDetails = new TnGeoUpdateDetails();
        }
        return updateDetails;
    }

    public void setUpdateDetails(TnGeoUpdateDetails updateDetails)
    {
        this.updateDetails = updateDetails;
    }
}
