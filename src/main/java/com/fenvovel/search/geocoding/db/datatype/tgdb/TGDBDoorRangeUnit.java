/*
 * Parses one address range value of the form "type=N/left/right" into a range type and a sorted
 * list of door range segments for each side. For Thailand the three parts come from regular
 * expressions rather than a plain split on "/". Each side holds "|"-separated items, and every
 * item becomes a segment built from its start, end, schema, format and level values. setSegments
 * also sorts segments into actual and logic lists by level, and equality and toMD5String both rely
 * on the resulting segment list.
 */
package com.fenvovel.search.geocoding.db.datatype.tgdb;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.exception.RecordParsingException;
import com.fenvovel.search.geocoding.db.tracker.ProcessTracker;
import com.fenvovel.search.geocoding.db.utils.ObjectComparator;
import com.fenvovel.search.geocoding.db.utils.TnGeoCollectionUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class TGDBDoorRangeUnit
        implements IMD5String {
    private ACLanguage language;
    private TGDBDoorRangeType rangeType;
    private String identification;
    private List<TGDBDoorRangeSegment> segments;
    /**
     * Filled only by setSegments, which adds here the segments at level L; actualSegments gets
     * those at level A in the same way.
     */
    private List<TGDBDoorRangeSegment> logicSegments;
    private List<TGDBDoorRangeSegment> actualSegments;
    private TGDBNameType nameType;
    /**
     * The left-level group is greedy, so if it contains "/" it runs up to the last "/R_level="
     * that still lets the whole string match.
     */
    private static final String regExBoth = "^(type=[0-9]{1})/(L_level=.{0,})/(R_level=.{0,})";
    private static final String regExRight = "^(type=[0-9]{1})/()/(R_level=.{0,})";
    private static final String regExLeft = "^(type=[0-9]{1})/(L_level=.{0,})/()$";
    private static final String regExEmpty = "^(type=[0-9]{1})/()/()$";
    /**
     * Tried in this order by getSidePairsForThai: both sides, right only, left only, then neither.
     */
    private static final String regs[] = {
            regExBoth, regExRight, regExLeft, regExEmpty
    };

    public TGDBDoorRangeUnit() {
        rangeType = TGDBDoorRangeType.UNKNOWN;
        identification = "";
        segments = new ArrayList();
        logicSegments = new ArrayList();
        actualSegments = new ArrayList();
        nameType = TGDBNameType.ON;
    }

    public ACLanguage getLanguage() {
        return language;
    }

    public void setLanguage(ACLanguage language) {
        this.language = language;
    }

    public List<TGDBDoorRangeSegment> getSegments() {
        return segments;
    }

    /**
     * Each call adds to logicSegments and actualSegments without clearing them, so segments from
     * an earlier call stay there, while segments is replaced by the sorted result.
     */
    public void setSegments(List<TGDBDoorRangeSegment> list) {
        segments = ObjectComparator.sortRangeSegments(list);
        TGDBDoorRangeSegment segment;
        for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
            segment = (TGDBDoorRangeSegment) iterator.next();
            if (TGDBDoorRangeSegment.Level.A.equals(segment.getLevel())) {
                actualSegments.add(segment);
            } else if (TGDBDoorRangeSegment.Level.L.equals(segment.getLevel())) {
                logicSegments.add(segment);
            }
        }

    }

    public List<TGDBDoorRangeSegment> getLogicSegments() {
        return logicSegments;
    }

    public List<TGDBDoorRangeSegment> getActualSegments() {
        return actualSegments;
    }

    public TGDBNameType getNameType() {
        return nameType;
    }

    public void setNameType(TGDBNameType nameType) {
        this.nameType = nameType;
    }

    // Splits the value into type / left level / right level by matching the first fitting pattern
    private String[] getSidePairsForThai(String s) {
        String parts[] = new String[3];
        String patterns[] = regs;
        int count = patterns.length;
        for (int index = 0; index < count; index++) {
            String pattern = patterns[index];
            Matcher matcher = Pattern.compile(pattern).matcher(s);
            // matches() must cover the whole input, so text after the right level that is not part
            // of it makes a pattern fail.
            if (matcher.matches()) {
                parts[0] = matcher.group(1);
                parts[1] = matcher.group(2);
                parts[2] = matcher.group(3);
                break;
            }
        }

        // If no pattern matches, all three entries stay null, and parse then rejects the value
        // because parts[0] is null.
        return parts;
    }

    /**
     * Returns false for a blank value and true once segments are set; a malformed value throws
     * RecordParsingException.
     */
    public boolean parse(String s)
            throws RecordParsingException {
        if (StringUtils.isBlank(s)) {
            return false;
        }
        // Keeps empty tokens, so "type=1//" gives three parts, while "type=1/a/b/c" gives four and
        // is rejected below.
        String parts[] = StringUtils.splitPreserveAllTokens(s, "/");
        // For Thailand the regex split replaces the plain split entirely, which lets a level value
        // contain "/".
        if (TnGeoCountry.THAILAND.equals(ProcessTracker.getInstance().getCurrentCountry())) {
            parts = getSidePairsForThai(s);
        }
        if (ArrayUtils.isEmpty(parts) || parts.length != 3 || parts[0] == null) {
            throw new RecordParsingException("Exception: Unrecognized name:eng:addr value: " + s);
        }
        // rangeType changes only when this split passes the two-element check; otherwise it keeps
        // its earlier value, which is UNKNOWN after construction.
        String typePair[] = StringUtils.split(parts[0], "=");
        if (TnGeoCollectionUtils.isSpecifiedLengthArray(typePair, 2)) {
            rangeType = TGDBDoorRangeType.parse(typePair[1]);
        }
        String left = parts[1];
        String right = parts[2];
        // Both sides blank still counts as success, with an empty segment list.
        if (StringUtils.isBlank(left) && StringUtils.isBlank(right)) {
            setSegments(new ArrayList());
            return true;
        }
        List list = new ArrayList();
        String items[];
        if (StringUtils.isNotBlank(left)) {
            items = StringUtils.split(left, "|");
            // Can only happen when the side is made of "|" characters alone, such as "||", because
            // split drops empty tokens.
            if (ArrayUtils.isEmpty(items)) {
                throw new RecordParsingException("Exception: Unrecognized string in left of name:eng:addr: " + left);
            }
            String leftItems[] = items;
            int count = leftItems.length;
            for (int index = 0; index < count; index++) {
                String item = leftItems[index];
                // Reads the LS, LE, L_schema, L_format and L_level keys; the right side below uses
                // the matching R keys.
                TGDBPairObj pairObj = new TGDBPairObj(item);
                TGDBDoorRangeSegment segment = new TGDBDoorRangeSegment(TGDBSide.LEFT, pairObj.getValue("LS"), pairObj.getValue("LE"), Parity
                        .parse(pairObj.getValue("L_schema")));
                segment.setFormat(pairObj.getValue("L_format"));
                segment.setLevel(TGDBDoorRangeSegment.Level.parse(pairObj.getValue("L_level")));
                list.add(segment);
            }

        }
        if (StringUtils.isNotBlank(right)) {
            items = StringUtils.split(right, "|");
            if (ArrayUtils.isEmpty(items)) {
                throw new RecordParsingException("Exception: Unrecognized string in right of name:eng:addr: " + right);
            }
            String rightItems[] = items;
            int count = rightItems.length;
            for (int index = 0; index < count; index++) {
                String item = rightItems[index];
                TGDBPairObj pairObj = new TGDBPairObj(item);
                TGDBDoorRangeSegment segment = new TGDBDoorRangeSegment(TGDBSide.RIGHT, pairObj.getValue("RS"), pairObj.getValue("RE"), Parity
                        .parse(pairObj.getValue("R_schema")));
                segment.setFormat(pairObj.getValue("R_format"));
                segment.setLevel(TGDBDoorRangeSegment.Level.parse(pairObj.getValue("R_level")));
                list.add(segment);
            }

        }
        // Left segments come before right ones in the list handed over, and setSegments then sorts
        // them.
        setSegments(list);
        return true;
    }

    /**
     * Writes the name type constant, then ":", the numeric range type, ";", the language code or
     * nothing, ";", and each segment key followed by ";"; for example, ON with BASE, no language
     * and no segments gives "ON:1;;".
     */
    public String toMD5String() {
        StringBuilder builder = new StringBuilder();
        builder.append(nameType.name()).append(":").append(rangeType.getValue()).append(";").append(language == null ? "" : language.getLanguage()).append(";");
        TGDBDoorRangeSegment segment;
        for (Iterator iterator = segments.iterator(); iterator.hasNext(); builder.append(segment.toMD5String()).append(";")) {
            segment = (TGDBDoorRangeSegment) iterator.next();
        }

        return builder.toString();
    }

    /**
     * Compares language, name type and segment list, but not range type, identification or the
     * logic and actual lists, and hashCode uses the same three fields.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TGDBDoorRangeUnit other = (TGDBDoorRangeUnit) obj;
        if (language != null ? !language.equals(other.language) : other.language != null) {
            return false;
        }
        if (nameType != other.nameType) {
            return false;
        }
        return segments != null ? segments.equals(other.segments) : other.segments == null;
    }

    public int hashCode() {
        int hash = language != null ? language.hashCode() : 0;
        hash = 31 * hash + (segments != null ? segments.hashCode() : 0);
        hash = 31 * hash + (nameType != null ? nameType.hashCode() : 0);
        return hash;
    }

    public TGDBDoorRangeType getRangeType() {
        return rangeType;
    }

    public void setRangeType(TGDBDoorRangeType rangeType) {
        this.rangeType = rangeType;
    }

    public String getIdentification() {
        return identification;
    }

    public void setIdentification(String identification) {
        this.identification = identification;
    }

}
