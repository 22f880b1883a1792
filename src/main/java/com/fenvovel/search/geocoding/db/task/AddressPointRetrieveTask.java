package com.fenvovel.search.geocoding.db.task;

import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBObject;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBWay;

import java.util.Collection;
import java.util.List;

/**
 * Get the ways related with the given addressPoint
 *
 *
 */
public class AddressPointRetrieveTask extends TGDBObjectTask
{
    protected AddressPointRetrieveTask(Collection<TGDBObject> targetWays)
    {
        super(targetWays);
    }

    /**
     * Retrieve ways according to the addressPoint collection
     *
     * @return a list of cc_ways related with cc_points
     */
    @Override
    public List<TGDBWay> call() throws Exception
    {
        return null;
    }
}
