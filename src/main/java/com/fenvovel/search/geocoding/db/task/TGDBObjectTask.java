package com.fenvovel.search.geocoding.db.task;

import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBObject;

import java.util.Collection;
import java.util.concurrent.Callable;

/**
 * Interface for all task which try to get the related objects from current objects
 *
 *
 */
public abstract class TGDBObjectTask implements Callable<Collection<? extends TGDBObject>>
{
    private Collection<TGDBObject> objects;

    protected TGDBObjectTask(Collection<TGDBObject> objects)
    {
        super();

        this.objects = objects;
    }
}
