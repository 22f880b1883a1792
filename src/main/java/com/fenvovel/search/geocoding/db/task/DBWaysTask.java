package com.fenvovel.search.geocoding.db.task;

import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBWay;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Wrap all the task which need ways as the input
 *
 *
 */
public abstract class DBWaysTask implements IDBTask
{

    protected Map<BigDecimal, TGDBWay> wayMap;

    protected DBWaysTask(Map<BigDecimal, TGDBWay> wayMap)
    {
        super();
        this.wayMap = wayMap;
    }
}
