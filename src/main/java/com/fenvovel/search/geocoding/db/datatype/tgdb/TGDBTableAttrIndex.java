/*
 * Groups column positions for table rows. Common lists positions 1 to 6, Ways lists 7 to 9 and
 * Nodes lists 7, so the Ways and Nodes columns start right after the common ones.
 */
package com.fenvovel.search.geocoding.db.datatype.tgdb;

public final class TGDBTableAttrIndex{

    public enum Ways {
        NODES(7),
        BBOX_GEOM(8),
        LINE_STRING_GEOM(9)
        ;
        private int index = 0;

        Ways(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    public enum Nodes {
        GEOM(7),;

        private int index = 0;

        Nodes(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    public enum Common {
        ID(1),
        VERSION(2),
        USER_ID(3),
        TSTAMP(4),
        CHANGESET_ID(5),
        TAG(6),
        ;

        private int index = 0;

        Common(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }
}
