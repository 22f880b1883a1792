/*
 * Shared helpers for retrievers that build objects from the current row of a JDBC ResultSet:
 * reading the id into a TnGeoDataHeader, wrapping the tags column in a PGHStore, converting
 * numeric strings and merging a relation's names. Subclasses still implement retrieve()
 * themselves. SQL errors in these helpers are logged rather than thrown, so callers get null or a
 * header without an id.
 */
package com.fenvovel.search.geocoding.db.retrieve;

import com.fenvovel.search.geocoding.db.datatype.tgdb.PGHStore;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBRelation;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBTableAttrIndex;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoDataHeader;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractTGDBObjRetriever implements ITGDBObjRetriever {
	private static Logger logger = Logger.getLogger(AbstractTGDBObjRetriever.class);
	protected static final String COUNTRY_ISO = "iso";
	/**
	 * Matches keys such as name:eng or name_2:eng; only one digit may follow the underscore, and
	 * group 2 captures the three-character suffix.
	 */
	protected static final Pattern OFFICIAL_NAME_PATTERN = Pattern.compile("^(name|name_\\d{1}):(\\w{3})$");
	protected static final Pattern ROADNUM_NAME_PATTERN = Pattern.compile("^(ref|ref_\\d{1}):(\\w{3})$");
	protected static final Pattern ALTERNATIVE_NAME_PATTERN = Pattern
			.compile("^(short_name|short_name_\\d{1}|alt_name|alt_name_\\d{1}):(\\w{3})$");

	protected TnGeoDataHeader retrieveHeadInfo(ResultSet record) {
		TnGeoDataHeader dataHeader = new TnGeoDataHeader();
		// A null record gives null; if reading the id fails, the error is logged and a header
		// without an id is returned.
		if (record == null) {
			return null;
		}
		try {
			dataHeader = new TnGeoDataHeader();
			dataHeader.setHeadId(record.getBigDecimal(TGDBTableAttrIndex.Common.ID.getIndex()));
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		}
		return dataHeader;
	}

	/**
	 * Covert String to BigDecimal, blank string gives zero
	 * 
	 * @param s
	 *            : input String
	 * @return java.math.BigDecimal
	 * 
	 */
	protected BigDecimal bigDecimal(String s) {
		if(StringUtils.isBlank(s)){
			return BigDecimal.ZERO;
		}
		return new BigDecimal(s); 
	}

	protected PGHStore retrieveTags(ResultSet record) {
		String tags = null;
		try {
			tags = record.getString("tags");
			return new PGHStore(tags);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}
	
	protected static List<TGDBAttributeName> toAttributeName(TGDBRelation relation){
		List<TGDBAttributeName> result = new ArrayList<TGDBAttributeName>();
		// Official names come first, then alternative names; duplicates are kept.
		result.addAll(relation.getOfficialNames());
		result.addAll(relation.getAlternativeName());
		return result;
	}
}
