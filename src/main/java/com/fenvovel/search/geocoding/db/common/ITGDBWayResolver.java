package com.fenvovel.search.geocoding.db.common;

import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBWay;

import java.sql.ResultSet;

/**
 * A resolver that builds a way from a result set.
 *
 */
public interface ITGDBWayResolver {
    TGDBWay resolve(ResultSet rs);
}
