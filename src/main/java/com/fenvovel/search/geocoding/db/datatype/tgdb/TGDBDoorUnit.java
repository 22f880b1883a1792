/*
 * Abstract base for door units that keeps a side, a parity and a format string, and derives
 * ordering, equality and hashing from those three. Ordering compares the side:parity:format text
 * built by toString character by character, not field by field. Subclasses add their own data and
 * may replace the key string from toMD5String.
 */
package com.fenvovel.search.geocoding.db.datatype.tgdb;

import com.fenvovel.address.common.datatype.address.Parity;

public abstract class TGDBDoorUnit
        implements Comparable<TGDBDoorUnit>, IMD5String {
    public TGDBDoorUnit(TGDBSide side, Parity parity) {
        // These defaults are overwritten by the arguments right after, so a null side or parity
        // still ends up null.
        this.side = TGDBSide.UNKNOWN;
        this.parity = Parity.U;
        format = "";
        this.side = side;
        this.parity = parity;
    }

    public TGDBDoorUnit(TGDBSide side, Parity parity, String format) {
        this.side = TGDBSide.UNKNOWN;
        this.parity = Parity.U;
        this.format = "";
        this.side = side;
        this.parity = parity;
        this.format = format;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public TGDBSide getSide() {
        return side;
    }

    public Parity getParity() {
        return parity;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        // A null part is skipped together with its separator, while an empty format still appends
        // a trailing colon.
        if (null != side) {
            builder.append(side.toValue()).append(":");
        }
        if (null != parity) {
            builder.append(parity.toString());
        }
        if (null != format) {
            builder.append(":").append(format);
        }
        return builder.toString();
    }

    public int compareTo(TGDBDoorUnit unit) {
        return toString().compareTo(unit.toString());
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requiring the exact same class means instances of two different subclasses are never
        // equal, even with the same side, parity and format.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TGDBDoorUnit other = (TGDBDoorUnit) obj;
        if (format != null ? !format.equals(other.format) : other.format != null) {
            return false;
        }
        if (parity != other.parity) {
            return false;
        }
        return side == other.side;
    }

    public int hashCode() {
        int hash = side != null ? side.hashCode() : 0;
        hash = 31 * hash + (parity != null ? parity.hashCode() : 0);
        hash = 31 * hash + (format != null ? format.hashCode() : 0);
        return hash;
    }

    public String toMD5String() {
        return side.toValue() + ";" + parity.name() + ";";
    }

    private TGDBSide side;
    private Parity parity;
    private String format;
}
