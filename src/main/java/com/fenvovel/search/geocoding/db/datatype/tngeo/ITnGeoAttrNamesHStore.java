/*
 * Specializes the generic hstore converter for lists of attribute names, turning a name list into
 * a PGHStore and back again.
 */
package com.fenvovel.search.geocoding.db.datatype.tngeo;

import com.fenvovel.search.geocoding.db.datatype.tgdb.PGHStore;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;

import java.util.List;

public interface ITnGeoAttrNamesHStore extends ITnGeoHStore<List<TGDBAttributeName>> {
    
    public PGHStore toHStore(List<TGDBAttributeName> names);
    
    public List<TGDBAttributeName> retrieve(PGHStore hstore);

}
