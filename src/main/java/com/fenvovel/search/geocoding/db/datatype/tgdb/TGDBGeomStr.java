/*
 * Holds geometry text as a list of mutable buffers plus a geometry type string; both start empty,
 * and the two-argument constructor and the setters keep the caller's list by reference.
 */
package com.fenvovel.search.geocoding.db.datatype.tgdb;

import java.util.ArrayList;
import java.util.List;

public class TGDBGeomStr {
    private List<StringBuffer> geom = new ArrayList<>();
    private String type = "";

    public TGDBGeomStr() {
    }

    public TGDBGeomStr(List<StringBuffer> geom, String type) {
        this.geom = geom;
        this.type = type;
    }

    public List<StringBuffer> getGeom() {
        return geom;
    }

    public void setGeom(List<StringBuffer> geom) {
        this.geom = geom;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
