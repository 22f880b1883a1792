/*
 * Bit flags for the parts of an address, with a way to build a mask from a geocoding record.
 * getRecordCode sets one bit for each part the record fills, getFullCode gives the mask of all
 * parts, and has tests one bit of a mask, so masks from records can be checked or compared against
 * the full set.
 */
package com.fenvovel.search.geocoding.db.tools.testcases;

import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRange;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRangeSegment;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRangeUnit;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;

import java.util.Iterator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Each constant holds a distinct power of two from 0x001 to 0x200, so the flags can be ORed
 * together with no overlap.
 */
public enum AddressElementCode
{
    DOOR (0x00000001),
    STREET (0x00000002),
    CROSS_STREET (0x00000004),
    COUNTY (0x00000008),
    CITY (0x00000010),
    LOCALITY (0x00000020),
    SUB_LOCALITY (0x00000040),
    NEIGHBOURHOOD (0x00000080),
    ZIP (0x00000100),
    STATE (0x00000200);

    private int code = 0;
    AddressElementCode(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return this.code;
    }

    /**
     * ORs every constant's code, giving 0x3FF (1023) for the ten flags.
     */
    public static int getFullCode()
    {
        int full = 0;
        AddressElementCode[] elements = AddressElementCode.values();
        for (AddressElementCode element : elements)
        {
            full = full | element.code;
        }
        return full;
    }

    /**
     * True when the bit of the given element is set in the mask. For example has(0x110, CITY)
     * tests 0x110 & 0x10 = 0x10, which is above zero, so it returns true.
     */
    public static boolean has(int lastCode, AddressElementCode code)
    {
        return (lastCode & code.code) > 0;
    }

    /**
     * Starts from 0 and ORs in a flag for each filled field: admin and zip fields for any record,
     * and street, cross street and door only for address records. A null record gives 0. For
     * example, a record with only city names and a postal code gives 0x10 | 0x100 = 0x110 (272).
     */
    public static int getRecordCode(TnGeoObject record)
    {
        int code = 0;
        if (record == null)
        {
            return code;
        }

        if (CollectionUtils.isNotEmpty(record.getCountyNames()))
        {
            code = code | AddressElementCode.COUNTY.code;
        }
        if (CollectionUtils.isNotEmpty(record.getCityNames()))
        {
            code = code | AddressElementCode.CITY.code;
        }
        if (CollectionUtils.isNotEmpty(record.getLocality()))
        {
            code = code | AddressElementCode.LOCALITY.code;
        }
        if (CollectionUtils.isNotEmpty(record.getSubLocality()))
        {
            code = code | AddressElementCode.SUB_LOCALITY.code;
        }
        if (CollectionUtils.isNotEmpty(record.getNeighbourhood()))
        {
            code = code | AddressElementCode.NEIGHBOURHOOD.code;
        }
        if (StringUtils.isNotBlank(record.getPostalCode()))
        {
            code = code | AddressElementCode.ZIP.code;
        }
        if (CollectionUtils.isNotEmpty(record.getStateNames()))
        {
            code = code | AddressElementCode.STATE.code;
        }

        // address record
        if (record instanceof TnGeoAddressRecord)
        {
            // STREET comes from a non-empty street list, and CROSS_STREET from a non-empty
            // intersection map.
            TnGeoAddressRecord addressRecord = (TnGeoAddressRecord)record;
            if (CollectionUtils.isNotEmpty(addressRecord.getTnGeoStreets()))
            {
                code = code | AddressElementCode.STREET.code;
            }
            if (MapUtils.isNotEmpty(addressRecord.getIntersectedPointsMap()))
            {
                code = code | AddressElementCode.CROSS_STREET.code;
            }

            // Address points alone are enough for DOOR, and door ranges are examined only when
            // there are no address points.
            if (CollectionUtils.isNotEmpty(addressRecord.getAddressPointList()))
            {
                code = code | AddressElementCode.DOOR.code;
            }
            else if (CollectionUtils.isNotEmpty(addressRecord.getDoorRangeList()))
            {
                for (TGDBDoorRange doorRange : addressRecord.getDoorRangeList())
                {
                    Iterator units = doorRange.getDoorRangeUnits().iterator();
                    while (units.hasNext())
                    {
                        TGDBDoorRangeUnit unit = (TGDBDoorRangeUnit) units.next();
                        for (TGDBDoorRangeSegment segment : unit.getSegments())
                        {
                            // A segment counts as a door only when its start is not the text
                            // "null", compared without regard to case. A single such segment in
                            // any unit of any range sets the flag.
                            if (!StringUtils.equalsIgnoreCase(segment.getStart(), "null"))
                            {
                                code = code | AddressElementCode.DOOR.code;
                            }
                        }
                    }
                }
            }
        }

        return code;
    }
}
