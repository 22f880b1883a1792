/*
 * Admin-area name record that adds a bit-packed admin code, population, level, vendor key and a
 * set of integer indices to the two-way name it extends. toMD5String builds on the parent's string
 * by appending population and the level key.
 */
package com.fenvovel.search.geocoding.db.datatype.tngeo;

import java.util.HashSet;
import java.util.Set;

public class TnGeoAdminName extends TnGeoTwoWaysName
{
    /**
     * Starts at INVALID's code, 0, so no TnGeoAdminCode flag is set until setCode stores one.
     */
    private int code = TnGeoAdminCode.INVALID.getCode();

    private int population = 0;

    private TnGeoAdminLevel adminLevel;

    private String vendorKey = "";
    
    private TnGeoLevel tnGeoLevel;
    
    private Set<Integer> pcAdminIndices = new HashSet<Integer>();

    public int getCode()
    {
        return code;
    }

    public void setCode(int code)
    {
        this.code = code;
    }

    public TnGeoAdminLevel getAdminLevel()
    {
        return adminLevel;
    }

    public void setAdminLevel(TnGeoAdminLevel adminLevel)
    {
        this.adminLevel = adminLevel;
    }

    public String getVendorKey()
    {
        return vendorKey;
    }

    public void setVendorKey(String vendorKey)
    {
        this.vendorKey = vendorKey;
    }

    @Override
    public String toString()
    {
        return "TnGeoAdminName{" + "code=" + code + ", population=" + population + ", adminLevel=" + adminLevel + '}';
    }

    public TnGeoLevel getTnGeoLevel()
    {
        return tnGeoLevel;
    }

    public void setTnGeoLevel(TnGeoLevel tnGeoLevel)
    {
        this.tnGeoLevel = tnGeoLevel;
    }

    public Set<Integer> getPcAdminIndices()
    {
        // Returns the live set, so changes a caller makes to it show up in this object.
        return pcAdminIndices;
    }

    public void setPcAdminIndices(Set<Integer> pcAdminIndices)
    {
        this.pcAdminIndices = pcAdminIndices;
    }

    @Override
    public String toMD5String()
    {
        // adminLevel must be set first, since getValue is called on it without a null check; for
        // example, population 500 with L4 appends "500;L4".
        StringBuilder builder = new StringBuilder().append(super.toMD5String());
        builder.append(population).append(";").append(adminLevel.getValue());
        return builder.toString();
    }
}
