/*
 * Pairs one street name with its list of door ranges. Both are set only by the constructor and are
 * returned as the same references, since there are no setters, and toString renders both.
 */
package com.fenvovel.search.geocoding.db.datatype.tngeo;

import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRange;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBStreetName;

import java.util.List;

public class TnGeoStreet //Used for tngeo record set
{
    private TGDBStreetName streetName;
    private List<TGDBDoorRange> doorRanges;

    public TnGeoStreet(TGDBStreetName streetName, List<TGDBDoorRange> doorRanges)
    {
        this.streetName = streetName;
        this.doorRanges = doorRanges;
    }

    public TGDBStreetName getStreetName()
    {
        return streetName;
    }

    public List<TGDBDoorRange> getDoorRanges()
    {
        return doorRanges;
    }

    @Override
    public String toString()
    {
        return "TnGeoStreet{" + "streetName=" + streetName + ", doorRanges=" + doorRanges + '}';
    }
}
