/*
 * Builds country-scoped IDs by adding a local ID to a per-country start value taken from the
 * AddressIDConfiguration singleton. Address and admin IDs use separate start values but the same
 * rule. Integer.MIN_VALUE from the configuration marks a country with no start value; it is logged
 * and handed back to the caller as is.
 */
package com.fenvovel.search.geocoding.db.common;

import com.fenvovel.search.geocoding.db.configuration.AddressIDConfiguration;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;

import org.apache.log4j.Logger;

public final class TnGeoIDGenerator
{
    private static Logger logger = Logger.getLogger(TnGeoIDGenerator.class);

    public static int generateAddressID(int id, TnGeoCountry country)
    {
        int startID = AddressIDConfiguration.getInstance().getAddressID(country);
        if (startID == Integer.MIN_VALUE)
        {
            logger.error("The specified country is not initialized.");
            return Integer.MIN_VALUE;
        }
        // With a start of 1000000 and id 42 the result is 1000042. This is plain int addition, so
        // a sum past Integer.MAX_VALUE wraps around with no check.
        return startID + id;
    }

    public static int generateAdminID(int id, TnGeoCountry country)
    {
        int startID = AddressIDConfiguration.getInstance().getAdminID(country);
        if (startID == Integer.MIN_VALUE)
        {
            logger.error("The specified country is not initialized.");
            return Integer.MIN_VALUE;
        }
        return startID + id;
    }
}
