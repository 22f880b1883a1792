package com.fenvovel.search.geocoding.db.task;

import java.math.BigDecimal;

/**
 * This abstract class is base class for the data retrieve task which is state based
 *
 */
public abstract class DBStateBasedTask implements IDBTask
{
    private BigDecimal stateID;

    protected DBStateBasedTask(BigDecimal id)
    {
        this.stateID = id;
    }
}
