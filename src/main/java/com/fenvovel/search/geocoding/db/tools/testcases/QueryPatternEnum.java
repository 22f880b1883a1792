/*
 * Query templates are defined here as format strings built from placeholder tokens such as
 * <street>, <door>, <city> and <zip>, joined by literal separators. The static helpers split the
 * constants into two groups. Four constants count as admin-center patterns, and every other
 * constant is a street pattern.
 */
package com.fenvovel.search.geocoding.db.tools.testcases;

import java.util.ArrayList;
import java.util.List;

public enum QueryPatternEnum {
    
    /**
     * The two-box forms put a <br> token between the street part and the state and city part.
     */
    TWO_BOXES_STREET("<street> <br> <state><city>"),
    TWO_BOXES_STREET_DOOR("<street><door> <br> <state><city>"),
    TWO_BOXES_STREET_A_STREET_B("<street><cross> <br> <state><city>"),
    
    /**
     * These SZM variants have the same formats as the plain two-box ones, except the cross-street
     * form joins <street> and <cross> with " & ".
     */
    SZM_TWO_BOXES_STREET("<street> <br> <state><city>"),
    SZM_TWO_BOXES_STREET_DOOR("<street><door> <br> <state><city>"),
    SZM_TWO_BOXES_STREET_A_STREET_B("<street> & <cross> <br> <state><city>"),
    
    STREET("<street>"), 
    DOOR_STREET("<door> <street>"), 
    STREET_DOOR("<street> <door>"),
    
    STREET_CITY("<street>, <city>"), 
    STREET_CITY_COUNTY("<street>, <city> <county>"),
    DOOR_STREET_CITY("<door> <street>, <city>"),
    STREET_DOOR_CITY("<street> <door>, <city>"),
    STREET_DOOR_CITY_COUNTY("<street> <door>, <city> <county>"),
    DOOR_STREET_CITY_COUNTY("<door> <street>, <city> <county>"),
    
    STREET_CITY_STATE("<street>, <city> <state>"), 
    DOOR_STREET_CITY_STATE("<door> <street>, <city> <state>"),
    STREET_DOOR_CITY_STATE("<street> <door>, <city> <state>"),
    
    STREET_ZIP("<street>, <zip>"),
    DOOR_STREET_ZIP("<door> <street>, <zip>"),
    STREET_DOOR_ZIP_CITY("<street> <door>, <zip> <city>"), 
    
    DOOR_STREET_ZIP_CITY("<door> <street>, <zip> <city>"), 
    DOOR_STREET_CITY_ZIP("<door> <street>, <city> <zip>"),
    STREET_DOOR_CITY_ZIP("<street> <door>, <city> <zip>"),
    STREET_DOOR_ZIP("<street> <door>, <zip>"),
    
    STREET_A_STREET_B("<street> & <cross>"),
    ZIP_CITY_STREET_DOOR("<zip> <city>, <street> <door>"),
    STREET_A_STREET_B_CITY_STATE("<street> & <cross>, <city> <state>"),
    STREET_A_STREET_B_CITY_COUNTY("<street> & <cross>, <city> <county>"),
    
    CITY("<city>"), 
    LOCALITY("<locality>"),
    CITY_STATE("<city> <state>"),
    CITY_COUNTY("<city> <county>"),
    LOCALITY_CITY("<locality> <city>"),
    
    ZIP("<zip>"), 
    ZIP_CITY("<zip> <city>"), 
    CITY_ZIP("<city> <zip>"),
    
    CITY_STREET("<city> <street>"),
    CITY_STREET_DOOR("<city> <street> <door>");
    /**
     * Fixed per constant by the constructor and read only through getFormat.
     */
    private String format;
    
    private QueryPatternEnum(String format) {
        this.format = format;
    }
    
    public String getFormat() {
        return format;
    }
    
    /**
     * Calling equals on a constant makes a null argument simply return false.
     */
    public static boolean isAdminCenterPattern(QueryPatternEnum qpe) {
        if (CITY_STATE.equals(qpe) || CITY.equals(qpe) || ZIP_CITY.equals(qpe) || ZIP.equals(qpe)) {
            return true;
        }
        return false;
    }
    
    /**
     * Each call builds a new list in declaration order, giving [CITY, CITY_STATE, ZIP, ZIP_CITY].
     */
    public static List<QueryPatternEnum> getAdminCenterPattern() {
        List<QueryPatternEnum> list = new ArrayList<QueryPatternEnum>();
        for (QueryPatternEnum qpe : QueryPatternEnum.values()) {
            if (isAdminCenterPattern(qpe)) {
                list.add(qpe);
            }
        }
        return list;
    }
    
    /**
     * Returns the complement of getAdminCenterPattern, so each constant lands in exactly one of
     * the two lists; CITY_ZIP and LOCALITY therefore land here.
     */
    public static List<QueryPatternEnum> getStreetPattern() {
        List<QueryPatternEnum> list = new ArrayList<QueryPatternEnum>();
        for (QueryPatternEnum qpe : QueryPatternEnum.values()) {
            if (!isAdminCenterPattern(qpe)) {
                list.add(qpe);
            }
        }
        return list;
    }
}
