package com.fenvovel.search.geocoding.db.datatype.tngeo;

import com.fenvovel.search.geocoding.db.datatype.tgdb.IMD5String;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

public class TnGeoAdminRecord implements IMD5String
{
    private TGDBAttributeName name = null;

    private TnGeoAdminLevel adminLevel = null;

    private String vendorKey = "";

    /**
     * Defaults to zero, so a parent whose id was never set contributes "lN0" to the center
     * record's id.
     */
    private BigDecimal relationID = BigDecimal.ZERO;
    
    private TnGeoLevel tnGeoLevel = TnGeoLevel.NULL;
    
    private Set<Integer> pcAdminIndices = new HashSet<Integer>();

    public TnGeoAdminRecord()
    {

    }

    public TnGeoAdminRecord(TGDBAttributeName name, TnGeoAdminLevel adminLevel)
    {
        this.name = name;
        this.adminLevel = adminLevel;
    }

    public TGDBAttributeName getName()
    {
        return name;
    }

    public String getVendorKey()
    {
        return vendorKey;
    }

    public void setVendorKey(String vendorKey)
    {
        this.vendorKey = vendorKey;
    }

    public void setName(TGDBAttributeName name)
    {
        this.name = name;
    }

    public TnGeoAdminLevel getAdminLevel()
    {
        return adminLevel;
    }

    public void setAdminLevel(TnGeoAdminLevel adminLevel)
    {
        this.adminLevel = adminLevel;
    }

    public BigDecimal getRelationID()
    {
        return relationID;
    }

    public void setRelationID(BigDecimal relationID)
    {
        this.relationID = relationID;
    }
    
    public Set<Integer> getPcAdminIndices()
    {
        return pcAdminIndices;
    }

    public void setPcAdminIndices(Set<Integer> pcAdminIndices)
    {
        this.pcAdminIndices = pcAdminIndices;
    }
    
    /**
     * Maps a null set through the setter back to TnGeoLevel.NULL, so callers never receive null.
     */
    public TnGeoLevel getTnGeoLevel()
    {
    	if(tnGeoLevel == null)
    	{
    		return TnGeoLevel.NULL;
    	}
        return tnGeoLevel;
    }

    public void setTnGeoLevel(TnGeoLevel tnGeoLevel)
    {
        this.tnGeoLevel = tnGeoLevel;
    }
    
    /**
     * Requires name and adminLevel to be non-null, which the no-argument constructor leaves unset.
     * The relation id and postal-code indices are not part of this string.
     */
    @Override
    public String toMD5String()
    {
        return name.toMD5String() + "/" + adminLevel.getValue() + "/" + vendorKey + "/" + TnGeoLevel.NULL;
    }

    @Override
    public String toString()
    {
        return "TnGeoAdminRecord{" + "name=" + name + ", adminLevel=" + adminLevel + ", relationID=" + relationID + '}';
    }
}
