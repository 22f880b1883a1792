/*
 * Implements IDBProcessor with a process step that does nothing and throws nothing, leaving all
 * state unchanged.
 */
package com.fenvovel.search.geocoding.db.processor;

import com.fenvovel.search.geocoding.db.exception.ProcessorInterruptionException;

public class ReportProcessor implements IDBProcessor
{

    /**
     * @see com.fenvovel.search.geocoding.db.processor.IDBProcessor#process()
     */
    @Override
    public void process() throws ProcessorInterruptionException
    {
    }

}
