package com.fenvovel.search.geocoding.db.osc;

import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBObject;

/**
 * @description OSC file resolver
 * 
 */
public interface IOSCResolver {

    TGDBObject resolve();

}
