/*
 * Holds process-wide lookup maps of relations keyed by BigDecimal ids, plus connectivity lists and
 * an id-to-Integer mapping, behind one lazily created shared instance. Callers fill the maps
 * through the returned references or setters, and release empties them.
 */
package com.fenvovel.search.geocoding.db.common;

import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBConnectivity;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBRelation;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data in memory, such as relations, and ways.
 *
 */
public class GlobalMemoryData {
    /**
     * Keyed by state id.
     */
    private Map<BigDecimal, TGDBRelation> stateIDMap =
            new HashMap<BigDecimal, TGDBRelation>();

    /**
     * Keyed by job area id.
     */
    private Map<BigDecimal, TGDBRelation> unitJobArea =
            new HashMap<BigDecimal, TGDBRelation>();

    /**
     * Key is the relation id, value is the TGDBRelation.
     */
    private Map<BigDecimal, TGDBRelation> relationMap =
            new HashMap<BigDecimal, TGDBRelation>();

    /**
     * The map between the UniDB admin area ids and the TNGeo scheme ids.
     */
    private Map<BigDecimal, Integer> uniDBAdminIdTnGeoMap =
            new HashMap<BigDecimal, Integer>();

    /**
     * Connectivity lists keyed by id; with no setter, callers add entries through the map that
     * getConnectivities returns.
     */
    private Map<BigDecimal, List<TGDBConnectivity>> connectivities =
            new HashMap<BigDecimal, List<TGDBConnectivity>>();

    private static GlobalMemoryData instance = null;

    private GlobalMemoryData() {
    }

    /**
     * Creates the instance on the first call; each later call returns that same object, so all
     * callers share one set of maps.
     */
    public static GlobalMemoryData getInstance() {
        if (instance == null) {
            instance = new GlobalMemoryData();
        }
        return instance;
    }

    public Map<BigDecimal, TGDBRelation> getRelationMap() {
        return relationMap;
    }

    /**
     * Replaces the map reference rather than copying into the old map, so a map fetched earlier
     * through getRelationMap no longer reflects this object.
     */
    public void setRelationMap(Map<BigDecimal, TGDBRelation> relationMap) {
        this.relationMap = relationMap;
    }

    public Map<BigDecimal, List<TGDBConnectivity>> getConnectivities() {
        return connectivities;
    }

    /**
     * Clears four maps in place, so references fetched earlier see them empty; connectivities is
     * left as it is.
     */
    public void release() {
        stateIDMap.clear();
        unitJobArea.clear();
        relationMap.clear();
        uniDBAdminIdTnGeoMap.clear();
    }

    public Map<BigDecimal, TGDBRelation> getUnitJobArea() {
        return unitJobArea;
    }

    public void setUnitJobArea(Map<BigDecimal, TGDBRelation> unitJobArea) {
        this.unitJobArea = unitJobArea;
    }

    public Map<BigDecimal, Integer> getUniDBAdminIdTnGeoMap() {
        return uniDBAdminIdTnGeoMap;
    }
}
