/*
 * Writes the process trackers recorded so far into the geocoder's current schema, as one
 * IDBProcessor step.
 */
package com.fenvovel.search.geocoding.db.processor;

import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.exception.ProcessorInterruptionException;
import com.fenvovel.search.geocoding.db.tracker.ProcessTracker;
import com.fenvovel.search.geocoding.db.writer.TnGeoInfoWriter;

public class TGDataEndProcessor implements IDBProcessor
{

    /**
     * @see com.fenvovel.search.geocoding.db.processor.IDBProcessor#process()
     */
    @Override
    public void process() throws ProcessorInterruptionException
    {
        TnGeoInfoWriter tnGeoInfoWriter = new TnGeoInfoWriter(DBConfiguration.getInstance().getGeoCoderCurrentSchema());
        // Passes the trackers held by the shared tracker singleton, so steps that record into it
        // must run before this one.
        tnGeoInfoWriter.write(ProcessTracker.getInstance().getTrackers());
    }

}
