/*
 * Declares an empty interface with no methods or constants.
 */
package com.fenvovel.search.geocoding.db.writer;

public interface ITnGeoDataWriter {

}
