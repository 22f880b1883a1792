/*
 * TnGeo levels, parsed from their string values.
 */
package com.fenvovel.search.geocoding.db.datatype.tngeo;

import org.apache.commons.lang.StringUtils;

public enum TnGeoLevel
{
	POSTAL_AREA("postal_area"),
	NULL("n");
	
    private String value = "";

    private TnGeoLevel(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * Compares the input with each value ignoring case, so "POSTAL_AREA" still matches
     * "postal_area". Null, blank or unmatched input, as well as "n", yields NULL.
     */
    public static TnGeoLevel parse(String levelVal)
    {
        if (StringUtils.isBlank(levelVal))
        {
        }
        for (TnGeoLevel level : TnGeoLevel.values())
        {
            if (StringUtils.equalsIgnoreCase(levelVal, level.getValue()))
            {
                return level;
            }
        }
        return NULL;
    }
}
