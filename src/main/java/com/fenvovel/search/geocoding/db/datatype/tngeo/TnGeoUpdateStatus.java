/*
 * Names the kind of change an update term records and maps status text back to a constant.
 */
package com.fenvovel.search.geocoding.db.datatype.tngeo;

import org.apache.commons.lang.StringUtils;

public enum TnGeoUpdateStatus
{
    ADDED("Added"),
    DELETED("Deleted"),
    MODIFIED("Modified"),
    UNKNOWN("Unknown");

    // text stored in the status column of the incremental tables
    private String value = "";

    private TnGeoUpdateStatus(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * parse never returns null: "added" or "ADDED" gives ADDED, while null or "changed" gives
     * UNKNOWN.
     */
    public static TnGeoUpdateStatus parse(String status)
    {
        for (TnGeoUpdateStatus s : TnGeoUpdateStatus.values())
        {
            if (StringUtils.equalsIgnoreCase(s.getValue(), status) || StringUtils.equalsIgnoreCase(s.name(), status))
            {
                return s;
            }
        }
        return UNKNOWN;
    }
}
