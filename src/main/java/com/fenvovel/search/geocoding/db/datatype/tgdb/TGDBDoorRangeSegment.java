/*
 * A door-number range on one side of a way, from start to end, with the parity held by
 * TGDBDoorUnit. It is tagged with a Level that defaults to actual. equals, hashCode and
 * toMD5String each extend the superclass result with start, end and level.
 */
package com.fenvovel.search.geocoding.db.datatype.tgdb;

import com.fenvovel.address.common.datatype.address.Parity;

import org.apache.commons.lang.StringUtils;

public class TGDBDoorRangeSegment
        extends TGDBDoorUnit implements IMD5String {
    // A: actual range, L: logic range
    public enum Level {
        A("actual"),
        L("logic");

        private String description;

        private Level(String description) {
            this.description = description;
        }

        // Vendor L_level/R_level value; a range without a known level is an actual one
        public static Level parse(String val) {
            // The match ignores case: "L", "logic" and "LOGIC" all give L.
            for (Level level : Level.values()) {
                if (StringUtils.equalsIgnoreCase(level.name(), val)
                        || StringUtils.equalsIgnoreCase(level.description, val)) {
                    return level;
                }
            }
            // Null, "" or any other text such as "x" falls back to A.
            return A;
        }
    }

    private String start;
    private String end;
    /**
     * The constructor takes no level, so every segment starts as A until setLevel changes it.
     */
    private Level level = Level.A;

    public TGDBDoorRangeSegment(TGDBSide side, String start, String end, Parity parity) {
        super(side, parity);
        this.start = start;
        this.end = end;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    // True when the start or the end is a real door number
    public boolean hasValidDoor() {
        return isDoor(start) || isDoor(end);
    }

    private static boolean isDoor(String door) {
        // The text "null", in any case, counts as no door, like blank. start "NULL" with end "12"
        // is valid; both blank is not.
        return StringUtils.isNotBlank(door) && !StringUtils.equalsIgnoreCase(door, "null");
    }

    public String toString() {
        return "TGDBDoorRangeSegment{start='" + start + '\'' + ", end='" + end + '\'' + ", level=" + level
                + ", " + super.toString() + '}';
    }

    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        // The cast assumes super.equals returned true only for another TGDBDoorRangeSegment.
        TGDBDoorRangeSegment other = (TGDBDoorRangeSegment) obj;
        return StringUtils.equals(start, other.start) && StringUtils.equals(end, other.end) && level == other.level;
    }

    public int hashCode() {
        int hash = super.hashCode();
        hash = 31 * hash + (start != null ? start.hashCode() : 0);
        hash = 31 * hash + (end != null ? end.hashCode() : 0);
        hash = 31 * hash + (level != null ? level.hashCode() : 0);
        return hash;
    }

    public String toMD5String() {
        // With start "1", end "99" and level A the result is "1;99;" plus the superclass string
        // plus "A;". A null start appears as "null".
        return start + ";" + end + ";" + super.toMD5String() + level + ";";
    }
}
