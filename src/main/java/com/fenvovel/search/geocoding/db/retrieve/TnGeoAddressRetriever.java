/*
 * Turns the current row of a JDBC result set from an address table into a TnGeoAddressRecord.
 * There are two entry points. One fills only the fields the caller asks for. The other fills the
 * shared fields and then the extra columns that the table mode selects, through
 * retrieveSpecifiedInfo. Most column readers catch SQLException, log it and return a fallback
 * (null, -1 or an empty collection), so one unreadable column does not stop the rest of the
 * record. The country field only changes how door ranges are parsed, and the caller must have
 * positioned the result set on a row first.
 */
package com.fenvovel.search.geocoding.db.retrieve;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.search.geocoding.db.api.model.AddressField;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.PGHStore;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAddressPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorPointUnit;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRange;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBNameType;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBSide;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminLevel;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoDataHeader;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoUpdateCode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoUpdateStatus;
import com.fenvovel.search.geocoding.db.exception.RecordParsingException;
import com.fenvovel.search.geocoding.db.exception.StumblingException;
import com.fenvovel.search.geocoding.db.utils.BigDecimalUtils;
import com.fenvovel.search.geocoding.db.utils.ObjectComparator;
import com.fenvovel.search.geocoding.db.utils.TnGeoDBDataFormatUtils;
import com.fenvovel.search.geocoding.db.utils.TnGeoObjUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TnGeoAddressRetriever extends AbstractTnGeoObjRetriever {

	private static Logger log4j = Logger.getLogger(TnGeoAddressRetriever.class);

	/**
	 * Defaults to null. Only THAILAND switches door ranges to the Thai parser, and any other
	 * value, null included, uses the generic parser.
	 */
	protected TnGeoCountry country = null;

	public TnGeoAddressRetriever() {
	}

	public TnGeoAddressRetriever(final TnGeoAddressTableMode mode) {
		super(mode);
	}

	public TnGeoAddressRetriever(final TnGeoAddressTableMode mode, final TnGeoCountry country) {
		super(mode);
		this.country = country;
	}

	/**
	 * Fills only the fields listed in addressAttrs, in list order. Fields that are not listed keep
	 * the record's defaults, and an empty list gives an empty record. A duplicate entry reads the
	 * column again and overwrites the field. Unlike retrieve(rs), this ignores the table mode, so
	 * MD5, UNIDB_IDS and STATUS are read whenever they are listed.
	 */
	public TnGeoAddressRecord retrieve(final ResultSet rs, final List<AddressField> addressAttrs)
			throws RecordParsingException, StumblingException {
		TnGeoAddressRecord record = new TnGeoAddressRecord();
		for (AddressField df : addressAttrs) {
			switch (df) {
			case ID: {
				record.setTngeoId(retrieveID(rs));
				break;
			}
			case DOOR_RANGE: {
				record.setDoorRangeList(retrieveDoorRange(rs));
				break;
			}
			case ADDRESS_POINTS: {
				record.setAddressPointList(retrieveAddressPoints(rs));
				break;
			}
			case STREET_NAMES: {
				retrieveStreetname(rs, record);
				break;
			}
			case COUNTRY: {
				record.setAdminL1(retrieveAdminRecord(TnGeoAdminLevel.L1, rs));
				break;
			}
			case STATE: {
				record.setAdminL2(retrieveAdminRecord(TnGeoAdminLevel.L2, rs));
				break;
			}
			case COUNTY: {
				record.setAdminL3(retrieveAdminRecord(TnGeoAdminLevel.L3, rs));
				break;
			}
			case CITY: {
				record.setAdminL4(retrieveAdminRecord(TnGeoAdminLevel.L4, rs));
				break;
			}
			case LOCALITY: {
				record.setAdminL5(retrieveAdminRecord(TnGeoAdminLevel.L5, rs));
				break;
			}
			case SUB_LOCALITY: {
				record.setAdminL6(retrieveAdminRecord(TnGeoAdminLevel.L6, rs));
				break;
			}
			case NEIGHBOURHOOD: {
				record.setAdminL7(retrieveAdminRecord(TnGeoAdminLevel.L7, rs));
				break;
			}
			case POSTAL_CODE: {
				record.setPostalCode(retrievePostalCode(rs));
				break;
			}
			case RICH_POSTAL_CODE: {
				record.setRichPostalCodes(retrieveRichPostalCode(rs));
				break;
			}
			case RICH_POSTAL_CODE_LAT: {
				record.setRichPostalCodesLat(retrieveRichPostalCodeLat(rs));
				break;
			}
			case INTERSECTED_WAY_IDS: {
				record.setIntersectedIdMap(retrieveIntersectedMap(rs));
				break;
			}
			case UNIDB_IDS: {
				record.setUniDBIDs(retrieveUnidbIds(rs));
				break;
			}
			case MD5: {
				record.setCompareHashCode(retrieveMd5(rs));
				break;
			}
			case STATUS: {
				record.setStatus(retrieveStatus(rs));
				break;
			}
			}
		}
		return record;
	}

	/**
	 * JDBC getInt gives 0 for SQL NULL, while -1 here means the column could not be read.
	 */
	private int retrieveUpdateCode(final ResultSet rs) {
		try {
			return rs.getInt("update_code");
		} catch (SQLException e) {
			log4j.error(e.getMessage(), e);
			return -1;
		}
	}

	/**
	 * Reads the same update_code column as a text array and parses each element. Repeated codes
	 * collapse into the set, and an SQLException gives an empty set.
	 */
	private Set<TnGeoUpdateCode> retrieveUpdateCode14(final ResultSet rs) {
		try {
			String[] updateCode14StrArr = (String[]) rs.getArray("update_code").getArray();
			Set<TnGeoUpdateCode> updateCodes = new HashSet<TnGeoUpdateCode>(updateCode14StrArr.length);
			for (String str : updateCode14StrArr) {
				updateCodes.add(TnGeoUpdateCode.parse(str));
			}
			return updateCodes;
		} catch (SQLException e) {
			log4j.error(e.getMessage(), e);
			return Collections.emptySet();
		}
	}

	/**
	 * Returns null when the status column cannot be read.
	 */
	private TnGeoUpdateStatus retrieveStatus(final ResultSet rs) {
		try {
			return TnGeoUpdateStatus.parse(rs.getString("status"));
		} catch (SQLException e) {
			log4j.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * JDBC getLong gives 0 for SQL NULL, and -1 is returned when reading fails.
	 */
	private long retrieveMd5(final ResultSet rs) {
		try {
			return rs.getLong("md5");
		} catch (SQLException e) {
			log4j.error(e.getMessage(), e);
			return -1;
		}
	}

	/**
	 * The cast expects the driver to return this array column as Long[]. Null is returned on
	 * SQLException.
	 */
	private Set<BigDecimal> retrieveUnidbIds(final ResultSet rs) {
		try {
			return BigDecimalUtils.asBigDecimalSet((Long[]) rs.getArray("unidb_ids").getArray());
		} catch (SQLException e) {
			log4j.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Sorts names by type: ON and RN go to the official list and every other type goes to the
	 * alternatives. For example, names typed ON, RN and a third type give two official names and
	 * one alternative. Both lists are always set on the record, even when they are empty.
	 */
	private void retrieveStreetname(final ResultSet rs, final TnGeoAddressRecord record) {
		List<? extends TGDBAttributeName> streetNameList = retrieveName("street_names", rs);
		List<TGDBAttributeName> streetNames = new ArrayList<TGDBAttributeName>();
		List<TGDBAttributeName> streetAltNames = new ArrayList<TGDBAttributeName>();
		for (TGDBAttributeName tgst : streetNameList) {
			if (TGDBNameType.ON.equals(tgst.getType())) {
				streetNames.add(tgst);
			} else if (TGDBNameType.RN.equals(tgst.getType())) {
				streetNames.add(tgst);
			} else {
				streetAltNames.add(tgst);
			}
		}
		record.setOfficialNames(streetNames);
		record.setAlternativeNames(streetAltNames);
	}

	/**
	 * Reads every shared field in a fixed order, then adds the mode-specific columns last.
	 */
	@Override
	public TnGeoAddressRecord retrieve(final ResultSet rs) throws RecordParsingException, StumblingException {
		TnGeoAddressRecord record = new TnGeoAddressRecord();
		record.setTngeoId(this.retrieveID(rs));
		record.setDoorRangeList(this.retrieveDoorRange(rs));
		record.setAddressPointList(this.retrieveAddressPoints(rs));
		retrieveStreetname(rs, record);
		record.setAdminL1(this.retrieveAdminRecord(TnGeoAdminLevel.L1, rs));
		record.setAdminL2(this.retrieveAdminRecord(TnGeoAdminLevel.L2, rs));
		record.setAdminL3(this.retrieveAdminRecord(TnGeoAdminLevel.L3, rs));
		record.setAdminL4(this.retrieveAdminRecord(TnGeoAdminLevel.L4, rs));
		record.setAdminL5(this.retrieveAdminRecord(TnGeoAdminLevel.L5, rs));
		record.setAdminL6(this.retrieveAdminRecord(TnGeoAdminLevel.L6, rs));
		record.setAdminL7(this.retrieveAdminRecord(TnGeoAdminLevel.L7, rs));
		record.setPostalCode(this.retrievePostalCode(rs));
		record.setIntersectedIdMap(this.retrieveIntersectedMap(rs));
		record.setRichPostalCodes(this.retrieveRichPostalCode(rs));
		record.setRichPostalCodesLat(this.retrieveRichPostalCodeLat(rs));

		this.retrieveSpecifiedInfo(rs, record);
		return record;
	}

	/**
	 * UN_COMPACT adds nothing, COMPACT adds UniDB ids and the MD5 value, and INCREMENTAL adds the
	 * status. Any other mode, including null, also adds nothing, because the constants' equals
	 * calls never match it.
	 */
	protected void retrieveSpecifiedInfo(final ResultSet rs, final TnGeoAddressRecord record) {
		if (!TnGeoAddressTableMode.UN_COMPACT.equals(this.mode)) {
			if (TnGeoAddressTableMode.COMPACT.equals(this.mode)) {
				// Compact
				record.setUniDBIDs(this.retrieveUnidbIds(rs));
				record.setCompareHashCode(this.retrieveMd5(rs));
			} else if (TnGeoAddressTableMode.INCREMENTAL.equals(this.mode)) {
				record.setStatus(this.retrieveStatus(rs));
			}

		}
	}

	/**
	 * Returns an empty list when the array has no elements or when reading it throws SQLException.
	 */
	protected List<TGDBDoorRange> retrieveDoorRange(final ResultSet rs) throws RecordParsingException {
		List<TGDBDoorRange> doorRanges = new ArrayList<TGDBDoorRange>();
		String[] drs = null;
		try {
			String columnName = "door_range";
			drs = (String[]) rs.getArray(columnName).getArray();
			if (ArrayUtils.isEmpty(drs)) {
				return doorRanges;
			}
			// Thailand uses its own door range format, so it needs the dedicated converter.
			if (TnGeoCountry.THAILAND.equals(this.country)) {
				doorRanges = TnGeoDBDataFormatUtils.toTHADoorRanges(drs);
			} else {
				doorRanges = TnGeoDBDataFormatUtils.toDoorRanges(drs);
			}

		} catch (final SQLException e) {
			log4j.error(e.getMessage(), e);
		}
		return doorRanges;
	}

	/**
	 * The column is an hstore whose keys are way ids and whose values are pipe-separated point
	 * descriptions. The list is sorted before it is returned.
	 */
	protected List<TGDBAddressPoint> retrieveAddressPoints(final ResultSet rs) {
		List<TGDBAddressPoint> apList = new ArrayList<TGDBAddressPoint>();
		String columnName = "address_points";
		try {
			PGHStore store = new PGHStore(rs.getString(columnName));
			for (Map.Entry entry : store.entrySet()) {
				BigDecimal wayId = new BigDecimal((String) entry.getKey());
				// door|side|display point, optionally followed by nav point and way id
				String[] points = StringUtils.splitPreserveAllTokens((String) entry.getValue(), "|");
				if (ArrayUtils.isEmpty(points)) {
					continue;
				}
				// Only three to five tokens are accepted, and any other entry is skipped silently.
				if (points.length != 3 && points.length != 4 && points.length != 5) {
					continue;
				}
				TGDBAddressPoint ap = new TGDBAddressPoint();
				String door = points[0];
				TGDBSide side = TGDBSide.parse(points[1]);
				// The hstore key becomes the header id further down. The optional fifth token is
				// stored separately as the point's own way id.
				GeoCode gc = new GeoCode(points[2]);

				if (points.length >= 4) {
					ap.setNavPoint(new GeoCode(points[3]));
				}
				// The blank check keeps a trailing empty fifth token from being parsed as a
				// number.
				if (points.length == 5 && StringUtils.isNotBlank(points[4])) {
					ap.setWayId(new BigDecimal(points[4]));
				}

				// Parity is fixed to P for every address point, whatever the door value is.
				TGDBDoorPointUnit ppu = new TGDBDoorPointUnit(side, door, Parity.P);

				TnGeoDataHeader tgh = new TnGeoDataHeader();
				tgh.setHeadId(wayId);

				ap.setHeader(tgh);
				ap.setDisplayPoint(gc);
				ap.setPointUnit(ppu);

				apList.add(ap);
			}
		} catch (SQLException e) {
			log4j.error(e.getMessage(), e);
		}
		// The sort runs even after an SQLException, so it may sort a partly filled list.
		ObjectComparator.sortAddressPoints(apList);
		return apList;
	}

	/**
	 * Delegates parsing of the text column to TnGeoObjUtils. An SQLException yields an empty map,
	 * and only the message is logged, without the stack trace.
	 */
	protected Map<BigDecimal, Set<TGDBPoint>> retrieveIntersectedMap(final ResultSet rs) throws RecordParsingException {
		Map<BigDecimal, Set<TGDBPoint>> intersectedMap = new HashMap<BigDecimal, Set<TGDBPoint>>();
		try {
			String intersectedStr = rs.getString("intersected_way_ids");
			intersectedMap = TnGeoObjUtils.stringToIntersectedMap(intersectedStr);
		} catch (SQLException e) {
			log4j.error(e.getMessage());
			return intersectedMap;
		}
		return intersectedMap;
	}

	/**
	 * Parses the named hstore column into street names. When the column cannot be read it returns
	 * an immutable empty list, so retrieveStreetname then sets two empty lists.
	 */
	@Override
	protected List<? extends TGDBAttributeName> retrieveName(final String columnName, final ResultSet rs) {
		try {
			PGHStore store = new PGHStore(rs.getString(columnName));
			return TnGeoDBDataFormatUtils.toStreetNames(store);
		} catch (SQLException e) {
			log4j.error(e.getMessage());
			return Collections.emptyList();
		}
	}

}
