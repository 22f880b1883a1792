package com.fenvovel.search.geocoding.db.processor;

import com.fenvovel.search.geocoding.db.exception.ProcessorInterruptionException;

/**
 *<p><code>IDBProcessor</code> is the basic interface for all data processors.</p>
 *
 */
public interface IDBProcessor
{
    public void process() throws ProcessorInterruptionException;

}
