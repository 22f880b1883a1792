/*
 * Versioning metadata for a stored object: head id, timestamp, version, user id and changeset id,
 * plus a separate TnGeo id.
 */
package com.fenvovel.search.geocoding.db.datatype.tngeo;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class TnGeoDataHeader
{
    /**
     * These two ids are protected so subclasses can reach them directly, and both start at zero.
     */
    protected BigDecimal headId = BigDecimal.ZERO;
    protected BigDecimal tnGeoID = BigDecimal.ZERO;
    /**
     * Has no default and stays null until set.
     */
    private Timestamp headTimestamp;
    private int headVersion = 0;
    private int headUserId = 0;
    private BigDecimal headChangesetId = BigDecimal.ZERO;

    public TnGeoDataHeader()
    {

    }

    /**
     * Leaves tnGeoID at zero and stores every argument as given, nulls included.
     */
    public TnGeoDataHeader(BigDecimal headId, Timestamp headTimestamp, int headVersion, int headUserId,
            BigDecimal headChangesetId)
    {
        this.headId = headId;
        this.headTimestamp = headTimestamp;
        this.headVersion = headVersion;
        this.headUserId = headUserId;
        this.headChangesetId = headChangesetId;
    }

    /**
     * Copies the five head fields but not tnGeoID, which stays zero. A null header leaves all
     * defaults in place. The Timestamp reference is shared rather than cloned, so changing it
     * through one header also shows in the other.
     */
    public TnGeoDataHeader(TnGeoDataHeader header)
    {
        if (header != null)
        {
            this.headId = header.getHeadId();
            this.headTimestamp = header.getHeadTimestamp();
            this.headVersion = header.getHeadVersion();
            this.headUserId = header.getHeadUserId();
            this.headChangesetId = header.getHeadChangesetId();
        }

    }

    public BigDecimal getHeadId()
    {
        return headId;
    }

    public void setHeadId(BigDecimal headId)
    {
        this.headId = headId;
    }

    public Timestamp getHeadTimestamp()
    {
        return headTimestamp;
    }

    public void setHeadTimestamp(Timestamp headTimestamp)
    {
        this.headTimestamp = headTimestamp;
    }

    public int getHeadVersion()
    {
        return headVersion;
    }

    public void setHeadVersion(int headVersion)
    {
        this.headVersion = headVersion;
    }

    public int getHeadUserId()
    {
        return headUserId;
    }

    public void setHeadUserId(int headUserId)
    {
        this.headUserId = headUserId;
    }

    public BigDecimal getHeadChangesetId()
    {
        return headChangesetId;
    }

    public void setHeadChangesetId(BigDecimal headChangesetId)
    {
        this.headChangesetId = headChangesetId;
    }

    public BigDecimal getTnGeoID()
    {
        return tnGeoID;
    }

    public void setTnGeoID(BigDecimal tnGeoID)
    {
        this.tnGeoID = tnGeoID;
    }
}
