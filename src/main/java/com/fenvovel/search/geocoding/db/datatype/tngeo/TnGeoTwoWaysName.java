/*
 * Holds names and IDs for a left and a right side, and its setters store the lists returned by
 * ObjectComparator.sortAttributeNames. getRightId falls back to the left ID when no right ID is
 * set. toMD5String builds its MD5 input from one side's names only.
 */
package com.fenvovel.search.geocoding.db.datatype.tngeo;

import com.fenvovel.search.geocoding.db.datatype.tgdb.IMD5String;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.utils.ObjectComparator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class TnGeoTwoWaysName implements IMD5String
{
    protected List<TGDBAttributeName> leftNames = new ArrayList<>();
    protected List<TGDBAttributeName> rightNames = new ArrayList<>();
    protected BigDecimal leftId = null;
    protected BigDecimal rightId = null;
    protected boolean isSingleName = false;

    public List<TGDBAttributeName> getLeftNames()
    {
        return leftNames;
    }

    public void setLeftNames(List<TGDBAttributeName> leftNames)
    {
        this.leftNames = ObjectComparator.sortAttributeNames(leftNames);
    }

    public List<TGDBAttributeName> getRightNames()
    {
        return rightNames;
    }

    /**
     * Returns a new list with the left names first, so adding to or removing from it does not
     * change this object's lists.
     */
    public List<TGDBAttributeName> getAllNames()
    {
        List<TGDBAttributeName> allNames = new ArrayList<>();
        allNames.addAll(leftNames);
        allNames.addAll(rightNames);
        return allNames;
    }

    public void setRightNames(List<TGDBAttributeName> rightNames)
    {
        this.rightNames = ObjectComparator.sortAttributeNames(rightNames);
    }

    public BigDecimal getLeftId()
    {
        return leftId;
    }

    public void setLeftId(BigDecimal leftId)
    {
        this.leftId = leftId;
    }

    public BigDecimal getRightId()
    {
        // When rightId is null the left ID is returned, so a one-sided name reports the same ID
        // for both sides. Both IDs may still be null.
        if (rightId == null)
        {
            return leftId;
        }
        return rightId;
    }

    public void setRightId(BigDecimal rightId)
    {
        this.rightId = rightId;
    }

    @Override
    public String toMD5String()
    {
        StringBuilder s = new StringBuilder();
        // Uses the left names when that list is non-empty, and the right names otherwise, so the
        // right side never contributes while the left side has names.
        List<TGDBAttributeName> names = this.leftNames;
        if (CollectionUtils.isNotEmpty(names))
        {
            names = this.leftNames;
        }
        else
        {
            names = this.rightNames;
        }
        // Sorting again here also orders lists that were assigned directly to the protected fields
        // without going through the setters.
        names = ObjectComparator.sortAttributeNames(names);
        for (TGDBAttributeName name : names)
        {
            s.append(name.toMD5String());
        }
        return s.toString();
    }
}
