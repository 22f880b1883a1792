/*
 * Contract for turning one ResultSet row into a TGDBObject, reporting failures through
 * RecordParsingException or StumblingException.
 */
package com.fenvovel.search.geocoding.db.retrieve;

import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBObject;
import com.fenvovel.search.geocoding.db.exception.RecordParsingException;
import com.fenvovel.search.geocoding.db.exception.StumblingException;

import java.sql.ResultSet;

public interface ITGDBObjRetriever {
	public TGDBObject retrieve(ResultSet record) throws RecordParsingException,StumblingException;
}
