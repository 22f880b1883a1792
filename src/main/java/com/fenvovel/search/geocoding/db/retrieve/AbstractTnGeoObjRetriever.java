/*
 * Serves as the base for retrievers that read a JDBC result row column by column. Each helper
 * catches SQLException, logs it and returns a fallback (null, an empty string or an empty list)
 * instead of throwing. Callers therefore cannot tell a failed read from an empty value. mode is
 * UN_COMPACT unless the constructor is given another table mode.
 */
package com.fenvovel.search.geocoding.db.retrieve;

import com.fenvovel.search.geocoding.db.datatype.tgdb.PGHStore;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminLevel;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminRecord;
import com.fenvovel.search.geocoding.db.utils.TnGeoDBDataFormatUtils;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class AbstractTnGeoObjRetriever implements ITnGeoObjRetriever {
	private static Logger logger = Logger.getLogger(AbstractTnGeoObjRetriever.class);
	protected TnGeoAddressTableMode mode = TnGeoAddressTableMode.UN_COMPACT;

	public AbstractTnGeoObjRetriever(){}
	public AbstractTnGeoObjRetriever(TnGeoAddressTableMode mode){
		this.mode = mode;
	}

	/**
	 * Returns null when the column cannot be read.
	 */
	protected BigDecimal retrieveID(ResultSet record) {
		try {
			return record.getBigDecimal("id");
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * The empty string is returned only when the read fails. A SQL NULL yields null, as getString
	 * returns.
	 */
	protected String retrievePostalCode(ResultSet record){
		String postalCode = "";
		try {
			postalCode = record.getString("postal_code");
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		}
		return postalCode;
	}
	
	/**
	 * Reads a SQL array column and casts it to String[], so the column must hold text elements.
	 * The list from Arrays.asList is fixed-size, so callers cannot add to it.
	 */
	protected List<String> retrieveRichPostalCode(ResultSet record){
		try {
			Array array = record.getArray("rich_postal_code");
			if (array == null) {
				return Collections.emptyList();
			}
			String[] postalCodes = (String[]) array.getArray();
			return Arrays.asList(postalCodes);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		}
		return Collections.emptyList();
	}
	
	/**
	 * Same as retrieveRichPostalCode but for the "rich_postal_code_lat" column. This one logs only
	 * the message, without the stack trace.
	 */
	protected List<String> retrieveRichPostalCodeLat(ResultSet record){
		try {
			Array array = record.getArray("rich_postal_code_lat");
			if (array == null) {
				return Collections.emptyList();
			}
			String[] postalCodes = (String[]) array.getArray();
			return Arrays.asList(postalCodes);
		} catch (SQLException e) {
			logger.error(e.getMessage());
		}
		return Collections.emptyList();
	}
	
	/**
	 * The column label is the level's display level in lower case. The text is parsed as an hstore
	 * and converted into records. On failure an empty mutable list is returned.
	 */
	protected List<TnGeoAdminRecord> retrieveAdminRecord(TnGeoAdminLevel adminLevel,ResultSet record){
		List<TnGeoAdminRecord> adminRecords = new ArrayList<TnGeoAdminRecord>();
		try {
			PGHStore ph = new PGHStore(record.getString(adminLevel.getDisplayLevel().toLowerCase()));
			adminRecords = TnGeoDBDataFormatUtils.toAdminRecords(adminLevel, ph);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		}
		return adminRecords;
	}
		
	/**
	 * Parses the hstore text of the given column into attribute names. On failure the empty list
	 * returned is immutable.
	 */
	protected List<? extends TGDBAttributeName> retrieveName(String columnLabel,ResultSet record){
		List<? extends TGDBAttributeName> result = Collections.emptyList();
		try {
			PGHStore tags = new PGHStore(record.getString(columnLabel));
			result =TnGeoDBDataFormatUtils.toAttrNames(tags);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);			
		}
		return result;
	}
}
