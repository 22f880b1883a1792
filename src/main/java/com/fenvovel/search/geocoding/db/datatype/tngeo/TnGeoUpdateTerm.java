/*
 * One row of change detection. It links a TnGeo id, a UniDB id and a space id to a status, an
 * update code, the previous and current text, and a numeric difference that is stored as a float.
 */
package com.fenvovel.search.geocoding.db.datatype.tngeo;

import java.math.BigDecimal;

public class TnGeoUpdateTerm
{
    private BigDecimal tnGeoId;
    private BigDecimal uniDBId;
    private BigDecimal spaceId;
    private TnGeoUpdateStatus updateStatus;
    private TnGeoUpdateCode updateCode;
    private String previous;
    private String current;
    /**
     * Stays 0 unless setDiff is called.
     */
    private float diff = 0f;

    public BigDecimal getTnGeoId()
    {
        return tnGeoId;
    }

    public void setTnGeoId(BigDecimal tnGeoId)
    {
        this.tnGeoId = tnGeoId;
    }

    public BigDecimal getUniDBId()
    {
        return uniDBId;
    }

    public void setUniDBId(BigDecimal uniDBId)
    {
        this.uniDBId = uniDBId;
    }

    public BigDecimal getSpaceId()
    {
        return spaceId;
    }

    public void setSpaceId(BigDecimal spaceId)
    {
        this.spaceId = spaceId;
    }

    public TnGeoUpdateStatus getUpdateStatus()
    {
        return updateStatus;
    }

    public void setUpdateStatus(TnGeoUpdateStatus updateStatus)
    {
        this.updateStatus = updateStatus;
    }

    public TnGeoUpdateCode getUpdateCode()
    {
        return updateCode;
    }

    public void setUpdateCode(TnGeoUpdateCode updateCode)
    {
        this.updateCode = updateCode;
    }

    public String getPrevious()
    {
        return previous;
    }

    public void setPrevious(String previous)
    {
        this.previous = previous;
    }

    public String getCurrent()
    {
        return current;
    }

    public void setCurrent(String current)
    {
        this.current = current;
    }

    public float getDiff()
    {
        return diff;
    }

    // callers pass float, int and double (distance) values; the column is a float
    public void setDiff(double diff)
    {
        // Narrowing keeps about 7 significant digits: 123456789.0 is stored as 123456792.0. Values
        // beyond the float range become infinity.
        this.diff = (float) diff;
    }

    @Override
    public String toString()
    {
        return "TnGeoUpdateTerm{" + "tnGeoId=" + tnGeoId + ", uniDBId=" + uniDBId + ", spaceId=" + spaceId
                + ", updateStatus=" + updateStatus + ", updateCode=" + updateCode + ", previous=" + previous
                + ", current=" + current + ", diff=" + diff + '}';
    }
}
