/*
 * Enumerates product variants, each holding a lowercase name; parse maps a name back to its
 * constant and returns null when none matches.
 */
package com.fenvovel.search.geocoding.db.datatype.tngeo;

import org.apache.commons.lang.StringUtils;

public enum TnGeoProduct
{
    FORD("ford"), DENALI("denali");
    private String name = "";

    TnGeoProduct(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public static TnGeoProduct parse(String name)
    {
        for (TnGeoProduct product : TnGeoProduct.values())
        {
            // Null-safe and case-insensitive, so "FORD" matches FORD and a null name falls through
            // to return null.
            if (StringUtils.equalsIgnoreCase(product.getName(), name))
            {
                return product;
            }
        }
        return null;
    }
}
