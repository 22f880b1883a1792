/*
 * Links a way id and a node id to the ids connected at that point, with index preset to
 * Integer.MIN_VALUE.
 */
package com.fenvovel.search.geocoding.db.datatype.tgdb;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class TGDBConnectivity {
    private BigDecimal wayId;
    private int index = Integer.MIN_VALUE;
    private List<BigDecimal> connectedIDs = new ArrayList<BigDecimal>();
    private BigDecimal nodeId;

    /**
     * Stores the caller's list itself, which replaces the empty default, so later changes the
     * caller makes to that list show through getConnectedIDs.
     */
    public TGDBConnectivity(BigDecimal wayId, List<BigDecimal> connectedIDs, BigDecimal nodeId) {
        this.wayId = wayId;
        this.connectedIDs = connectedIDs;
        this.nodeId = nodeId;
    }

    public BigDecimal getWayId() {
        return this.wayId;
    }

    public List<BigDecimal> getConnectedIDs() {
        return this.connectedIDs;
    }

    public BigDecimal getNodeId() {
        return this.nodeId;
    }

    public int getIndex() {
        return this.index;
    }
}
