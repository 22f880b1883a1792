/*
 * Generic two-way conversion between a value of type T and a PGHStore.
 */
package com.fenvovel.search.geocoding.db.datatype.tngeo;

import com.fenvovel.search.geocoding.db.datatype.tgdb.PGHStore;

public interface ITnGeoHStore<T> {
    
    public PGHStore toHStore(T o);
    
    public T retrieve(PGHStore hstore);

}
