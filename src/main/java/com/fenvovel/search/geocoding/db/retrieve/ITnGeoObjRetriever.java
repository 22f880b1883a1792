/*
 * Contract for turning one ResultSet row into a TnGeoObject, reporting failures through
 * RecordParsingException or StumblingException.
 */
package com.fenvovel.search.geocoding.db.retrieve;

import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;
import com.fenvovel.search.geocoding.db.exception.RecordParsingException;
import com.fenvovel.search.geocoding.db.exception.StumblingException;

import java.sql.ResultSet;

public interface ITnGeoObjRetriever{
	public TnGeoObject retrieve(ResultSet record) throws RecordParsingException,StumblingException;
}
