/*
 * Holds the official and alternative TGDBStreetName lists of a single cross street.
 */
package com.fenvovel.search.geocoding.db.datatype.tngeo;

import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBStreetName;

import java.util.ArrayList;
import java.util.List;

public class TnGeoXStreetRecord //names of one cross street of an address record
{
    /**
     * Both lists start empty, so the getters return null only after a setter was passed null.
     */
    private List<TGDBStreetName> officialNames = new ArrayList<>();
    private List<TGDBStreetName> alternativeNames = new ArrayList<>();

    public List<TGDBStreetName> getOfficialNames()
    {
        return officialNames;
    }

    public void setOfficialNames(List<TGDBStreetName> officialNames)
    {
        // The given list is stored by reference; no copy is made.
        this.officialNames = officialNames;
    }

    public List<TGDBStreetName> getAlternativeNames()
    {
        return alternativeNames;
    }

    public void setAlternativeNames(List<TGDBStreetName> alternativeNames)
    {
        this.alternativeNames = alternativeNames;
    }
}
