/*
 * Classifies a door number string into one coarse shape by matching it against a fixed list of
 * regular expressions; getPattern returns the first constant whose expression matches the whole
 * string and falls back to OTHERS.
 */
package com.fenvovel.search.geocoding.db.statistics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public enum DoorNumberPattern
{
    START_WITH_ZERO("^0+[^0].*$"),
    ZERO_ONLY("^0+$"),
    NUMERIC("^\\d+$"),
    STRING("^\\w+$"),
    HAS_NON_WORD_CHARACTER(".*\\W+.*"),
    OTHERS("");

    private String patternString = "";

    private DoorNumberPattern(String patternString)
    {
        this.patternString = patternString;
    }
    
    public String getPatternString()
    {
        return this.patternString;
    }

    /**
     * Declaration order decides overlaps: "001" hits START_WITH_ZERO, "000" ZERO_ONLY, "12"
     * NUMERIC, "12A" STRING and "12-A" HAS_NON_WORD_CHARACTER. OTHERS is skipped because its
     * expression is blank, so it is reached only when nothing matches, as for an empty string.
     */
    public static DoorNumberPattern getPattern(String strDoorNumber)
    {
        for(DoorNumberPattern pattern : values())
        {
            if(StringUtils.isBlank(pattern.getPatternString()))
            {
                continue;
            }
            
            Pattern p = Pattern.compile(pattern.getPatternString());
            Matcher m = p.matcher(strDoorNumber);
            if(m.matches())
            {
                return pattern;
            }
        }
        
        return OTHERS;
    }
    
    public static void main(String[] args)
    {
        System.out.println(DoorNumberPattern.getPattern("0"));
        System.out.println(DoorNumberPattern.getPattern("001"));
        System.out.println(DoorNumberPattern.getPattern("000"));
    }
}
