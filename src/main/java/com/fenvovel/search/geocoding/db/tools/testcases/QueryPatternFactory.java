/*
 * Picks which query shapes to generate as geocoding test cases, given a continent, a country and a
 * case type (street, city centre or postal-code centre). The answer is one of the fixed static
 * arrays of QueryPatternEnum values declared here, or an empty array when no rule applies.
 * getQueryPatterns does all the lookup, and getQueryPatternsSec wraps it to add city-first street
 * shapes for European street cases. No state changes between calls, so the result depends only on
 * the three arguments.
 */
package com.fenvovel.search.geocoding.db.tools.testcases;

import com.fenvovel.address.common.datatype.Continent;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.tools.testcases.TestCaseResult.CaseType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryPatternFactory {
    
    private Map<TnGeoCountry, List<String>> addressPatternMaps = new HashMap<TnGeoCountry, List<String>>();
    private Map<TnGeoCountry, List<String>> adminPatternMaps = new HashMap<TnGeoCountry, List<String>>();


    /**
     * Street shapes for North America, South America and Oceania: ten entries where a door number
     * only ever comes before the street, with city, state and ZIP qualifiers and two-street
     * intersections.
     */
    private static final QueryPatternEnum[] STREET_PATTERN_1 = new QueryPatternEnum[] {
        QueryPatternEnum.STREET,
        QueryPatternEnum.DOOR_STREET,
        QueryPatternEnum.STREET_CITY,
        QueryPatternEnum.DOOR_STREET_CITY,
        QueryPatternEnum.STREET_CITY_STATE,
        QueryPatternEnum.DOOR_STREET_CITY_STATE,
        QueryPatternEnum.STREET_ZIP,
        QueryPatternEnum.DOOR_STREET_ZIP,
        QueryPatternEnum.STREET_A_STREET_B,
        QueryPatternEnum.STREET_A_STREET_B_CITY_STATE
        };

    /**
     * Default European street set, returned for Germany, the GB, Isle of Man and Malta group, and
     * any European country with no branch of its own. It has eighteen entries, adding
     * street-then-door orders and combined ZIP and city forms to the shapes in STREET_PATTERN_1.
     */
    public static final QueryPatternEnum[] STREET_PATTERN_2 = new QueryPatternEnum[] {
        QueryPatternEnum.STREET,
        QueryPatternEnum.DOOR_STREET,
        QueryPatternEnum.STREET_DOOR,
        
        QueryPatternEnum.STREET_CITY,
        QueryPatternEnum.DOOR_STREET_CITY,
        QueryPatternEnum.STREET_DOOR_CITY,
                
        QueryPatternEnum.STREET_DOOR_ZIP_CITY,
        QueryPatternEnum.DOOR_STREET_ZIP_CITY,
        
        QueryPatternEnum.DOOR_STREET_CITY_ZIP,
        QueryPatternEnum.STREET_DOOR_CITY_ZIP,
        
        QueryPatternEnum.STREET_CITY_STATE,
        QueryPatternEnum.DOOR_STREET_CITY_STATE,
        QueryPatternEnum.STREET_DOOR_CITY_STATE,
                
        QueryPatternEnum.STREET_ZIP,
        QueryPatternEnum.DOOR_STREET_ZIP,
        QueryPatternEnum.STREET_DOOR_ZIP,
        
        QueryPatternEnum.STREET_A_STREET_B,
        QueryPatternEnum.STREET_A_STREET_B_CITY_STATE
        };
    
    /**
     * City-centre shapes for Germany, Hungary, Belarus, the generic European branch, the Americas,
     * Oceania and Asia.
     */
    private static final QueryPatternEnum[] CITY_CENTER_PATTERN_1 = new QueryPatternEnum[] {
        QueryPatternEnum.CITY,
        QueryPatternEnum.CITY_STATE
        };
    
    /**
     * City-centre set with no state qualifier, returned for North Macedonia and Slovenia.
     */
    private static final QueryPatternEnum[] CITY_CENTER_PATTERN_1_WITHOUT_STATE = new QueryPatternEnum[] {
        QueryPatternEnum.CITY,
    };
    
    /**
     * City-centre set for GB, Isle of Man and Malta; CITY_ZIP sits between the bare city and the
     * city-with-state forms.
     */
    private static final QueryPatternEnum[] CITY_CENTER_PATTERN_1_WITH_ZIP = new QueryPatternEnum[] {
        QueryPatternEnum.CITY,                      
        QueryPatternEnum.CITY_ZIP,
        QueryPatternEnum.CITY_STATE
    };
    
    /**
     * City-centre set for Latvia, which keeps the ZIP form but has no state form.
     */
    private static final QueryPatternEnum[] CITY_CENTER_PATTERN_1_WITH_ZIP_WITHOUT_STATE = new QueryPatternEnum[] {
        QueryPatternEnum.CITY,                      // Latvia
        QueryPatternEnum.CITY_ZIP
    };
    
    /**
     * City-centre set that qualifies by county rather than state, returned for Russia and for the
     * Ireland, Gibraltar and Ukraine group.
     */
    private static final QueryPatternEnum[] CITY_CENTER_PATTERN_2 = new QueryPatternEnum[] {
        QueryPatternEnum.CITY,
        QueryPatternEnum.CITY_COUNTY
        };
    
    /**
     * Postal-code-centre set shared by every branch that returns a non-empty result for
     * ZIP_CENTER; Ireland, Gibraltar, Ukraine and all of Asia get an empty array instead.
     */
    private static final QueryPatternEnum[] POSTAL_CODE_PATTERN_1 = new QueryPatternEnum[] {
        QueryPatternEnum.ZIP,
        QueryPatternEnum.ZIP_CITY,
        QueryPatternEnum.CITY_ZIP
        };
    
    /**
     * STREET_PATTERN_2 without its three state forms and without STREET_A_STREET_B_CITY_STATE,
     * leaving fourteen entries; returned for Latvia, North Macedonia and Slovenia.
     */
    public static final QueryPatternEnum[] STREET_PATTERN_2_WITHOUT_STATE = new QueryPatternEnum[] {
        QueryPatternEnum.STREET,
        QueryPatternEnum.DOOR_STREET,
        QueryPatternEnum.STREET_DOOR,
        
        QueryPatternEnum.STREET_CITY,
        QueryPatternEnum.DOOR_STREET_CITY,
        QueryPatternEnum.STREET_DOOR_CITY,
                
        QueryPatternEnum.STREET_DOOR_ZIP_CITY,
        QueryPatternEnum.DOOR_STREET_ZIP_CITY,
        
        QueryPatternEnum.DOOR_STREET_CITY_ZIP,
        QueryPatternEnum.STREET_DOOR_CITY_ZIP,
        
        QueryPatternEnum.STREET_ZIP,
        QueryPatternEnum.DOOR_STREET_ZIP,
        QueryPatternEnum.STREET_DOOR_ZIP,
        
        QueryPatternEnum.STREET_A_STREET_B,
        };
    
    /**
     * STREET_PATTERN_2 with ZIP_CITY_STREET_DOOR added after STREET_ZIP, giving nineteen entries;
     * returned for Hungary and Belarus street cases.
     */
    private static final QueryPatternEnum[] STREET_PATTERN_4 = new QueryPatternEnum[] {
        QueryPatternEnum.STREET,                    
        QueryPatternEnum.DOOR_STREET,               
        QueryPatternEnum.STREET_DOOR,               
        
        QueryPatternEnum.STREET_CITY,               
        QueryPatternEnum.DOOR_STREET_CITY,          
        QueryPatternEnum.STREET_DOOR_CITY,          
                
        QueryPatternEnum.STREET_DOOR_ZIP_CITY,
        QueryPatternEnum.DOOR_STREET_ZIP_CITY,
        
        QueryPatternEnum.DOOR_STREET_CITY_ZIP,
        QueryPatternEnum.STREET_DOOR_CITY_ZIP,
        
        QueryPatternEnum.STREET_CITY_STATE,
        QueryPatternEnum.DOOR_STREET_CITY_STATE,
        QueryPatternEnum.STREET_DOOR_CITY_STATE,
                
        QueryPatternEnum.STREET_ZIP,
        QueryPatternEnum.ZIP_CITY_STREET_DOOR,
        QueryPatternEnum.DOOR_STREET_ZIP,           
        QueryPatternEnum.STREET_DOOR_ZIP,           
        
        QueryPatternEnum.STREET_A_STREET_B,
        QueryPatternEnum.STREET_A_STREET_B_CITY_STATE
        };
    
    /**
     * Street set that uses county instead of state qualifiers, including a county-qualified
     * intersection; returned for Russia and keeps the three ZIP forms.
     */
    private static final QueryPatternEnum[] STREET_PATTERN_3 = new QueryPatternEnum[] {
        QueryPatternEnum.STREET,                    
        QueryPatternEnum.DOOR_STREET,               
        QueryPatternEnum.STREET_DOOR,               
        
        QueryPatternEnum.STREET_CITY,               
        QueryPatternEnum.DOOR_STREET_CITY,          
        QueryPatternEnum.STREET_DOOR_CITY,          
                
        QueryPatternEnum.STREET_CITY_COUNTY,
        QueryPatternEnum.STREET_DOOR_CITY_COUNTY,
        QueryPatternEnum.DOOR_STREET_CITY_COUNTY,
        QueryPatternEnum.STREET_A_STREET_B_CITY_COUNTY,
        
        QueryPatternEnum.STREET_ZIP,
        QueryPatternEnum.DOOR_STREET_ZIP,
        QueryPatternEnum.STREET_DOOR_ZIP,
        
        QueryPatternEnum.STREET_A_STREET_B,
        };
    
    /**
     * STREET_PATTERN_3 without its three ZIP forms (eleven entries), used for Ireland, Gibraltar
     * and Ukraine, where ZIP_CENTER also returns an empty array.
     */
    private static final QueryPatternEnum[] STREET_PATTERN_3_WITHOUT_ZIP = new QueryPatternEnum[] {
        QueryPatternEnum.STREET,                    
        QueryPatternEnum.DOOR_STREET,               
        QueryPatternEnum.STREET_DOOR,               
        
        QueryPatternEnum.STREET_CITY,               
        QueryPatternEnum.DOOR_STREET_CITY,          
        QueryPatternEnum.STREET_DOOR_CITY,          
                
        QueryPatternEnum.STREET_CITY_COUNTY,
        QueryPatternEnum.STREET_DOOR_CITY_COUNTY,
        QueryPatternEnum.DOOR_STREET_CITY_COUNTY,
        QueryPatternEnum.STREET_A_STREET_B_CITY_COUNTY,
        
        QueryPatternEnum.STREET_A_STREET_B,
        };
    
    /**
     * Street set for every Asian country: only the three TWO_BOXES shapes, with no city, state or
     * ZIP variants.
     */
    private static final QueryPatternEnum[] STREET_PATTERN_CN = new QueryPatternEnum[] {
        QueryPatternEnum.TWO_BOXES_STREET,
        QueryPatternEnum.TWO_BOXES_STREET_DOOR,
        QueryPatternEnum.TWO_BOXES_STREET_A_STREET_B,
        };
    
    public static final  QueryPatternEnum[] STREET_PATTERN_SZM_CN = new QueryPatternEnum[] {
        QueryPatternEnum.SZM_TWO_BOXES_STREET,
        QueryPatternEnum.SZM_TWO_BOXES_STREET_DOOR,
        QueryPatternEnum.SZM_TWO_BOXES_STREET_A_STREET_B,
        };
        
    private static final QueryPatternEnum[] ADMIN_CENTER_PATTERN_2 = new QueryPatternEnum[] {   
        QueryPatternEnum.CITY,
        QueryPatternEnum.CITY_STATE,
        QueryPatternEnum.ZIP,
        QueryPatternEnum.ZIP_CITY,
        };
      
    private static final TnGeoCountry[] PATTERN_1_COUNTRIES = new TnGeoCountry[] {
        TnGeoCountry.US, TnGeoCountry.VIRGIN_ISLANDS, TnGeoCountry.CANADA
    };
    
    private static final QueryPatternEnum[] PATTERN_2 = new QueryPatternEnum[] {
        QueryPatternEnum.STREET,
        QueryPatternEnum.DOOR_STREET,
        QueryPatternEnum.STREET_DOOR,
        
        QueryPatternEnum.STREET_CITY,
        QueryPatternEnum.DOOR_STREET_CITY,
        QueryPatternEnum.STREET_DOOR_CITY,
        
        QueryPatternEnum.STREET_CITY_STATE,
        QueryPatternEnum.DOOR_STREET_CITY_STATE,
        QueryPatternEnum.STREET_DOOR_CITY_STATE,
        
        QueryPatternEnum.STREET_ZIP,
        QueryPatternEnum.DOOR_STREET_ZIP,
        QueryPatternEnum.STREET_DOOR_ZIP,
        
        QueryPatternEnum.CITY,
        QueryPatternEnum.CITY_STATE,
        
        QueryPatternEnum.ZIP,
        QueryPatternEnum.ZIP_CITY,
        
        QueryPatternEnum.STREET_A_STREET_B,
        QueryPatternEnum.STREET_A_STREET_B_CITY_STATE,
    };
    
    private static final TnGeoCountry[] PATTERN_2_COUNTRIES = new TnGeoCountry[] {
        TnGeoCountry.MEXICO, TnGeoCountry.GERMANY,
        TnGeoCountry.AUSTRALIA,
        TnGeoCountry.SWITZERLAND, TnGeoCountry.LIECHTENSTEIN, TnGeoCountry.NETHERLANDS, TnGeoCountry.BELGIUM,
        TnGeoCountry.PORTUGAL, TnGeoCountry.DENMARK, TnGeoCountry.NORWAY, TnGeoCountry.DENMARK, TnGeoCountry.SWEDEN, TnGeoCountry.FINDLAND,
        TnGeoCountry.ESTONIA, TnGeoCountry.LITHUANIA,
        TnGeoCountry.RUSSIA, TnGeoCountry.BELARUS, TnGeoCountry.UKRAINE, TnGeoCountry.POLAND, TnGeoCountry.BULGARIA, TnGeoCountry.ROMANIA,
        TnGeoCountry.HUNGARY, TnGeoCountry.SLOVAKIA, 
        TnGeoCountry.ALBANIA, TnGeoCountry.BOSNIA_HERZEGOVINA, TnGeoCountry.CROATIA, TnGeoCountry.MONTENEGRO, TnGeoCountry.SERBIA, TnGeoCountry.SLOVENIA,
        TnGeoCountry.GREECE, TnGeoCountry.TURKEY,
        
        TnGeoCountry.URUGUAY, TnGeoCountry.VENEZUELA, TnGeoCountry.PERU,
        
        TnGeoCountry.CHILE, TnGeoCountry.ARGENTINA,TnGeoCountry.BRAZIL,
        TnGeoCountry.CHILE,
        //middle east
        TnGeoCountry.BAHRAIN, TnGeoCountry.ISRAEL, TnGeoCountry.JORDAN, TnGeoCountry.KUWAIT, TnGeoCountry.OMAN, TnGeoCountry.LEBANON,
        TnGeoCountry.CZECH_REPUBLIC
    };
    

    
    // Same as getQueryPatterns, plus city-first street patterns for most European countries
    public static QueryPatternEnum[] getQueryPatternsSec(Continent continent, TnGeoCountry country,
            CaseType type) {
        // The entries are copied into a new list instead of being appended to the returned array,
        // because getQueryPatterns hands back the shared static arrays and those must stay
        // unchanged for later callers.
        List<QueryPatternEnum> list = new ArrayList<QueryPatternEnum>();
        QueryPatternEnum[] qpes = getQueryPatterns(continent, country, type);
        for (QueryPatternEnum qpe : qpes) {
            list.add(qpe);
        }
        
        // Only street cases in Europe gain the two city-first shapes; Ukraine, Ireland and France
        // are excluded. For example, Germany with LOCAL_WAY gets the eighteen entries of
        // STREET_PATTERN_2 plus these two, giving twenty. Gibraltar is not excluded, so its eleven
        // entries become thirteen. A null type or continent fails these equals checks, and no
        // shapes are added.
        if (CaseType.LOCAL_WAY.equals(type) && Continent.EU.equals(continent) && !TnGeoCountry.UKRAINE.equals(country) && !TnGeoCountry.IRELAND.equals(country) && !TnGeoCountry.FRANCE.equals(country)) {
            list.add(QueryPatternEnum.CITY_STREET);
            list.add(QueryPatternEnum.CITY_STREET_DOOR);
        }
        // The result is a fresh array each time, so callers of this method may modify it without
        // affecting the static pattern arrays.
        return list.toArray(new QueryPatternEnum[list.size()]);
    }
    
    /**
     * Returns the static arrays themselves, not copies, so a caller that writes into the result
     * changes what every later call returns. Each check calls equals on a constant, so a null
     * country or type does not throw. A null type matches no case and yields an empty array, and a
     * null country within Europe falls to the generic European branch.
     */
    public static QueryPatternEnum[] getQueryPatterns(Continent continent, TnGeoCountry country,
            CaseType type) {
        // Switching on an enum calls ordinal on it, so a null continent throws
        // NullPointerException before any country check runs.
        switch (continent) {
            // The country checks run top to bottom and the first match wins. Each branch returns
            // only for LOCAL_WAY, CITY_CENTER or ZIP_CENTER; any other type reaches the break and
            // ends with an empty array.
            case EU:
                // Germany gets the same three arrays as the generic branch at the end of this
                // chain.
                if (TnGeoCountry.GERMANY.equals(country)) {
                    if(CaseType.LOCAL_WAY.equals(type)) {
                        return STREET_PATTERN_2;
                    }
                    else if(CaseType.CITY_CENTER.equals(type)) {
                        return CITY_CENTER_PATTERN_1;
                    }
                    else if(CaseType.ZIP_CENTER.equals(type)) {
                        return POSTAL_CODE_PATTERN_1;
                    }
                } else if (TnGeoCountry.RUSSIA.equals(country)) {
                    if(CaseType.LOCAL_WAY.equals(type)) {
                        return STREET_PATTERN_3;
                    }
                    else if(CaseType.CITY_CENTER.equals(type)) {
                        return CITY_CENTER_PATTERN_2;
                    }
                    else if(CaseType.ZIP_CENTER.equals(type)) {
                        return POSTAL_CODE_PATTERN_1;
                    }
                } else if(TnGeoCountry.IRELAND.equals(country) || TnGeoCountry.GIBRALTAR.equals(country) || TnGeoCountry.UKRAINE.equals(country)) {
                    if(CaseType.LOCAL_WAY.equals(type)) {
                        return STREET_PATTERN_3_WITHOUT_ZIP;
                    }
                    else if(CaseType.CITY_CENTER.equals(type)) {
                        return CITY_CENTER_PATTERN_2;
                    }
                    else if(CaseType.ZIP_CENTER.equals(type)) {
                        return new QueryPatternEnum[0];
                    }
                }
                else if(TnGeoCountry.GB.equals(country) || TnGeoCountry.ISLE_OF_MAN.equals(country) || TnGeoCountry.MALTA.equals(country))
                {
                    if(CaseType.LOCAL_WAY.equals(type)) {
                        return STREET_PATTERN_2;
                    }
                    else if(CaseType.CITY_CENTER.equals(type)) {
                        return CITY_CENTER_PATTERN_1_WITH_ZIP;
                    }
                    else if(CaseType.ZIP_CENTER.equals(type)) {        
                        return POSTAL_CODE_PATTERN_1;
                    }
                }
                else if(TnGeoCountry.LATVIA.equals(country)) {
                    if(CaseType.LOCAL_WAY.equals(type)) {
                        return STREET_PATTERN_2_WITHOUT_STATE;
                    }
                    else if(CaseType.CITY_CENTER.equals(type)) {
                        return CITY_CENTER_PATTERN_1_WITH_ZIP_WITHOUT_STATE;
                    }
                    else if(CaseType.ZIP_CENTER.equals(type)) {
                        return POSTAL_CODE_PATTERN_1;
                    }
                }
                else if(TnGeoCountry.FORMER_YUGOSLAV_REPUBLIC_OF_MACEDONIA.equals(country) || TnGeoCountry.SLOVENIA.equals(country)) {
                    if(CaseType.LOCAL_WAY.equals(type)) {
                        return STREET_PATTERN_2_WITHOUT_STATE;
                    }
                    else if(CaseType.CITY_CENTER.equals(type)) {
                        return CITY_CENTER_PATTERN_1_WITHOUT_STATE;
                    }
                    else if(CaseType.ZIP_CENTER.equals(type)) {
                        return POSTAL_CODE_PATTERN_1;
                    }
                }
                else if(TnGeoCountry.HUNGARY.equals(country) || TnGeoCountry.BELARUS.equals(country)) {
                    if(CaseType.LOCAL_WAY.equals(type)) {
                        return STREET_PATTERN_4;
                    }
                    else if(CaseType.CITY_CENTER.equals(type)) {
                        return CITY_CENTER_PATTERN_1;
                    }
                    else if(CaseType.ZIP_CENTER.equals(type)) {
                        return POSTAL_CODE_PATTERN_1;
                    }
               }
                else {
                    if(CaseType.LOCAL_WAY.equals(type)) {
                        return STREET_PATTERN_2;
                    }
                    else if(CaseType.CITY_CENTER.equals(type)) {
                        return CITY_CENTER_PATTERN_1;
                    }
                    else if(CaseType.ZIP_CENTER.equals(type)) {
                        return POSTAL_CODE_PATTERN_1;
                    } 
                }
                // Reached only for a type other than the three handled ones. It leaves the switch
                // so the final return supplies the empty array.
                break;
            // North America, South America and Oceania share one rule set with no per-country
            // branches. For example, (NA, any country, LOCAL_WAY) returns the ten-entry
            // STREET_PATTERN_1.
            case NA:
            case SA:
            case OCEANIA:
                if(CaseType.LOCAL_WAY.equals(type)) {
                    return STREET_PATTERN_1;
                }
                else if(CaseType.CITY_CENTER.equals(type)) {
                    return CITY_CENTER_PATTERN_1;
                }
                else if(CaseType.ZIP_CENTER.equals(type)) {
                    return POSTAL_CODE_PATTERN_1;
                } 
                break;
            // Every Asian country gets the two-box street shapes and has no postal-code cases:
            // ZIP_CENTER returns an empty array.
            case ASIA:
                if(CaseType.LOCAL_WAY.equals(type)) {
                    return STREET_PATTERN_CN;
                }
                else if(CaseType.CITY_CENTER.equals(type)) {
                    return CITY_CENTER_PATTERN_1;
                }
                else if(CaseType.ZIP_CENTER.equals(type)) {
                    return new QueryPatternEnum[0];
                }  
                break;
            // Any continent not listed above gets no patterns for any type.
            default:
                return  new QueryPatternEnum[0];
        }
        // Shared exit for an unhandled case type in the EU, the Americas, Oceania and Asia
        // branches; callers always get a non-null array, possibly empty.
        return new QueryPatternEnum[0];
    }

}
