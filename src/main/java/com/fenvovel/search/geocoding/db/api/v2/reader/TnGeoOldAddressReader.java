/*
 * Address reader that differs from its parent only by returning true from isOld. Each constructor
 * forwards schema or statement, country, connection, product and optional table mode to the
 * parent. Some then store ids, states, or a space ID with its code level in inherited fields.
 */
package com.fenvovel.search.geocoding.db.api.v2.reader;

import com.fenvovel.search.geocoding.db.api.TnGeoProduct;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.List;

public class TnGeoOldAddressReader extends TnGeoAddressReader {

	public TnGeoOldAddressReader(String schema,TnGeoCountry country,Connection conn,TnGeoProduct product) {
		super(schema,country,conn,product);
	}
	
	/**
	 * This overload is picked by argument order alone: the leading string goes to the parent as a
	 * statement, not a schema.
	 */
	public TnGeoOldAddressReader(String staticStmt,Connection conn,TnGeoProduct product, TnGeoCountry country){
		super(staticStmt,conn,product,country);
	}
	
	public TnGeoOldAddressReader(String statement, Connection conn ,TnGeoProduct product,
			TnGeoAddressTableMode tableMode, TnGeoCountry country) {
		super(statement, conn,product,tableMode, country);
	}
	
	public TnGeoOldAddressReader(String schema,TnGeoCountry country,Connection conn 
			,TnGeoAddressTableMode tableMode,TnGeoProduct product) {
		super(schema,country,conn,tableMode,product);
	}
	
	public TnGeoOldAddressReader(String schema,TnGeoCountry country,Connection conn ,
			TnGeoAddressTableMode tableMode ,List<BigDecimal> ids,TnGeoProduct product) {
		super(schema,country,conn,tableMode,product);
		// Keeps the caller's list itself, not a copy, so later changes the caller makes to it are
		// seen here.
		this.ids = ids;
	}

	public TnGeoOldAddressReader(String schema,TnGeoCountry country,Connection conn ,String state,TnGeoProduct product) {
		super(schema,country,conn,product);
		// Appends to the inherited states list, so that list must already be non-null once the
		// parent constructor returns.
		this.states.add(state);
	}
	
	public TnGeoOldAddressReader(String schema, TnGeoCountry country, Connection conn,
			List<String> state,TnGeoProduct product) {
		super(schema,country,conn,product);
		// Replaces the inherited states list with the caller's reference, discarding whatever list
		// the parent placed there.
		this.states = state;
	}
	
	public TnGeoOldAddressReader(String schema,TnGeoCountry country,Connection conn, String state,
			TnGeoAddressTableMode tableMode,TnGeoProduct product) {
		super(schema,country,conn,tableMode,product);
		this.states.add(state);
	}
	
	public TnGeoOldAddressReader(String schema,TnGeoCountry country,Connection conn, BigDecimal spaceID,
			TnGeoSpaceCodeLevel level,TnGeoAddressTableMode tableMode,TnGeoProduct product) {
		super(schema,country,conn,tableMode,product);
		this.spaceID = spaceID;
		this.spaceCodeLevel = level;
	}

	public TnGeoOldAddressReader(String schema,TnGeoCountry country,Connection conn,
			List<String> state,TnGeoAddressTableMode tableMode,TnGeoProduct product) {
		super(schema,country,conn,tableMode,product);
		this.states = state;
	}
	
	@Override
	protected boolean isOld(){
		return true;
	}
}
