/*
 * Maps geocoder level keys such as "L4_2" to readable names such as "CITY_2", and splits either
 * form into a main level and a numeric sub-level. Lookups scan values() in declaration order and
 * return the first constant that matches, or null when none does.
 */
package com.fenvovel.search.geocoding.db.datatype.tngeo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public enum TnGeoAdminLevel
{
    L1("L1", "COUNTRY"), L1_1("L1_1", "COUNTRY_1"),

    L2("L2", "STATE"), L2_1("L2_1", "STATE_1"),

    L3("L3", "COUNTY"), L3_1("L3_1", "COUNTY_1"),

    L4("L4", "CITY"), L4_1("L4_1", "CITY_1"), L4_2("L4_2", "CITY_2"), L4_3("L4_3",
            "CITY_3"), L4_4("L4_4", "CITY_4"), L4_50("L4_50", "CITY_50"), L4_60("L4_60", "CITY_60"),

    L5("L5", "LOCALITY"), L5_1("L5_1", "LOCALITY_1"), L5_2("L5_2", "LOCALITY_2"), L5_3("L5_3",
            "LOCALITY_3"), L5_4("L5_4", "LOCALITY_4"), L5_5("L5_5", "LOCALITY_5"), L5_60("L5_60", "LOCALITY_60"),

    L6("L6", "SUB_LOCALITY"), L6_1("L6_1", "SUB_LOCALITY_1"), L6_2("L6_2", "SUB_LOCALITY_2"),

    L7("L7", "NEIGHBOURHOOD"), L7_1("L7_1", "NEIGHBOURHOOD_1"),

    L10("L10", "GREATER_CITY");

    /**
     * indexLevel is "L" plus the main number and an optional "_" sub number; displayLevel is the
     * readable name with the same suffix.
     */
    private String indexLevel = "";
    private String displayLevel = "";

    private TnGeoAdminLevel(String indexLevel, String displayLevel)
    {
        this.indexLevel = indexLevel;
        this.displayLevel = displayLevel;
    }

    public String getValue()
    {
        return indexLevel;
    }

    public String getDisplayLevel()
    {
        return displayLevel;
    }

    private static final Pattern MAIN_LEVEL = Pattern.compile("^L(\\d+).*$");
    private static final Pattern MAIN_DISPLAY_LEVEL = Pattern.compile("^([a-zA-Z_]*[a-zA-Z]).*$");
    private static final Pattern SUB_LEVEL = Pattern.compile("^L\\d+_(\\d+)$");

    public static TnGeoAdminLevel parse(String adminLevel)
    {
        if (StringUtils.isNotBlank(adminLevel))
        {
            for (TnGeoAdminLevel level : TnGeoAdminLevel.values())
            {
                // Accepts either form case-insensitively, so "l4_2" and "city_2" both return L4_2;
                // blank input skips the scan.
                if (StringUtils.equalsIgnoreCase(level.getValue(), adminLevel)
                        || StringUtils.equalsIgnoreCase(level.getDisplayLevel(), adminLevel))
                {
                    return level;
                }
            }
        }

        return null;
    }

    public static TnGeoAdminLevel parse(String mainDisplayLevel, String subLevel)
    {
        // A blank sub-level means the plain main level, and text that is not an integer makes
        // parseInt throw NumberFormatException. For example ("CITY", "50") returns L4_50 and
        // ("CITY", null) returns L4.
        int iSubLevel = StringUtils.isBlank(subLevel) ? 0 : Integer.parseInt(subLevel);
        for (TnGeoAdminLevel level : TnGeoAdminLevel.values())
        {
            if (StringUtils.equalsIgnoreCase(mainDisplayLevel, level.getMainDisplayLevel())
                    && level.getSubLevel() == iSubLevel)
            {
                return level;
            }
        }

        return null;
    }

    public int getMainIndexLevel()
    {
        if (StringUtils.isBlank(indexLevel))
        {
            return 0;
        }
        // Takes the digits after "L" up to the first non-digit: "L4_50" gives 4 and "L10" gives
        // 10.
        Matcher matcher = MAIN_LEVEL.matcher(indexLevel);
        if (matcher.matches())
        {
            return Integer.parseInt(matcher.group(1));
        }
        return 0;
    }

    public String getMainDisplayLevel()
    {
        if (StringUtils.isBlank(displayLevel))
        {
            return "";
        }
        // The captured group must end on a letter, so the trailing "_2" of "CITY_2" is dropped,
        // giving "CITY", while "SUB_LOCALITY_1" gives "SUB_LOCALITY".
        Matcher matcher = MAIN_DISPLAY_LEVEL.matcher(displayLevel);
        if (matcher.matches())
        {
            return matcher.group(1);
        }
        return "";
    }

    public int getSubLevel()
    {
        if (StringUtils.isBlank(indexLevel))
        {
            return Integer.MIN_VALUE;
        }
        // Keys with no "_" suffix, such as "L4", return 0, which is how parse(String, String)
        // finds the plain level for a blank sub-level.
        Matcher matcher = SUB_LEVEL.matcher(indexLevel);
        if (matcher.matches())
        {
            return Integer.parseInt(matcher.group(1));
        }
        return 0;
    }

}
