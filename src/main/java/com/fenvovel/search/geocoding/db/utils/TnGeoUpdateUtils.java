/*
 * Compares an earlier and a later snapshot of the same geocoding object and reports what changed,
 * covering admin hierarchy names, postal codes, street names, cross streets, address points, door
 * ranges and admin centers. Each comparison returns a TnGeoUpdateDetails made of three parts: a
 * set of update codes, human-readable messages, and update terms that carry the ids, the MODIFIED
 * status, the previous and current values and a numeric diff. Most comparisons key each side into
 * a HashMap by an id or an MD5 string. Keys found only in the earlier snapshot are reported as
 * deleted, keys found only in the later one as added, and shared keys are then compared field by
 * field. getAddressUpdateCodes and getAdminCenterUpdateCode call the finer comparisons and merge
 * their results, and both of them reuse getAdminCodes. No state is kept between calls apart from
 * the static logger.
 */
package com.fenvovel.search.geocoding.db.utils;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.address.common.helper.GisHelper;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAddressPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRange;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRangeSegment;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRangeType;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRangeUnit;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBNameType;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBSide;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoUpdateCode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoUpdateDetails;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoUpdateStatus;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoUpdateTerm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * A stateless holder of static comparison methods. Every method builds fresh collections on each
 * call, so calls are independent of each other.
 */
public class TnGeoUpdateUtils {
	/**
	 * Shared logger. It reports the inputs that cut a comparison short: street name lists of
	 * different lengths, null door range lists, and an address record with no UniDB ids.
	 */
	private static Logger logger = Logger.getLogger(TnGeoUpdateUtils.class);

	/**
	 * Compares seven admin levels in turn through getAdminUpdates, then the single postal code,
	 * then the two rich postal code lists. Everything goes into one details object. All terms
	 * built directly here use the earlier record's tngeo id.
	 */
	public static TnGeoUpdateDetails getAdminCodes(TnGeoObject previousRecord, TnGeoObject currentRecord) {
		TnGeoUpdateDetails updateDetails = new TnGeoUpdateDetails();
		List<TnGeoAdminRecord> previousCountries = previousRecord.getCountryNames();
		List<TnGeoAdminRecord> currentCountries = currentRecord.getCountryNames();
		// The level name is more than a label. getAdminUpdates upper-cases it and builds update
		// code names from it, so "Country" leads to codes such as COUNTRY_ON_DELETED. Each level
		// string must therefore match a prefix that TnGeoUpdateCode.parse recognises.
		TnGeoUpdateDetails validUpdateDetails = getAdminUpdates(previousRecord.getTngeoId(), previousCountries, currentCountries, "Country");
		// Merges this level's codes, messages and terms into the running result before the next
		// level overwrites validUpdateDetails.
		updateDetails.addUpdateDetails(validUpdateDetails);
		List<TnGeoAdminRecord> previousStates = previousRecord.getStateNames();
		List<TnGeoAdminRecord> currentStates = currentRecord.getStateNames();
		validUpdateDetails = getAdminUpdates(previousRecord.getTngeoId(), previousStates, currentStates, "State");
		updateDetails.addUpdateDetails(validUpdateDetails);
		List<TnGeoAdminRecord> previousCounties = previousRecord.getCountyNames();
		List<TnGeoAdminRecord> currentCounties = currentRecord.getCountyNames();
		validUpdateDetails = getAdminUpdates(previousRecord.getTngeoId(), previousCounties, currentCounties, "County");
		updateDetails.addUpdateDetails(validUpdateDetails);
		List<TnGeoAdminRecord> previousCities = previousRecord.getCityNames();
		List<TnGeoAdminRecord> currentCities = currentRecord.getCityNames();
		validUpdateDetails = getAdminUpdates(previousRecord.getTngeoId(), previousCities, currentCities, "City");
		updateDetails.addUpdateDetails(validUpdateDetails);
		List<TnGeoAdminRecord> previousLocalities = previousRecord.getLocality();
		List<TnGeoAdminRecord> currentLocalities = currentRecord.getLocality();
		validUpdateDetails = getAdminUpdates(previousRecord.getTngeoId(), previousLocalities, currentLocalities, "Locality");
		updateDetails.addUpdateDetails(validUpdateDetails);
		List<TnGeoAdminRecord> previousSubLocalities = previousRecord.getSubLocality();
		List<TnGeoAdminRecord> currentSubLocalities = currentRecord.getSubLocality();
		// Upper-casing keeps the underscore, so this level produces code names such as
		// SUB_LOCALITY_AN_ADDED.
		validUpdateDetails = getAdminUpdates(previousRecord.getTngeoId(), previousSubLocalities, currentSubLocalities, "Sub_Locality");
		updateDetails.addUpdateDetails(validUpdateDetails);
		List<TnGeoAdminRecord> previousNeighbourhoods = previousRecord.getNeighbourhood();
		List<TnGeoAdminRecord> currentNeighbourhoods = currentRecord.getNeighbourhood();
		validUpdateDetails = getAdminUpdates(previousRecord.getTngeoId(), previousNeighbourhoods, currentNeighbourhoods, "Neighbourhood");
		updateDetails.addUpdateDetails(validUpdateDetails);
		// check the postal code

		Set<TnGeoUpdateCode> updateCodes = new HashSet<TnGeoUpdateCode>();
		List<String> validUpdateMessages = new ArrayList<String>();
		List<TnGeoUpdateTerm> validUpdateTerms = new ArrayList<TnGeoUpdateTerm>();

		// StringUtils.equals treats two nulls as equal, so a change is reported only when exactly
		// one side is null or the two strings differ.
		if (!StringUtils.equals(previousRecord.getPostalCode(), currentRecord.getPostalCode())) {
			validUpdateMessages.add("[Admin Hierarchy]: Postal code changed from " + previousRecord.getPostalCode() + " to "
					+ currentRecord.getPostalCode());

			updateCodes.add(TnGeoUpdateCode.POSTAL_CODE_MODIFIED);
			TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
			updateTerm.setTnGeoId(previousRecord.getTngeoId());
			// When the earlier record has UniDB ids, the term takes the first one its iterator
			// yields. With a null or empty collection the term's UniDB id is simply left unset.
			if (previousRecord.getUniDBIDs() != null && previousRecord.getUniDBIDs().size() > 0) {
				updateTerm.setUniDBId(previousRecord.getUniDBIDs().iterator().next());
			}
			updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
			updateTerm.setUpdateCode(TnGeoUpdateCode.POSTAL_CODE_MODIFIED);
			updateTerm.setPrevious(previousRecord.getPostalCode());
			updateTerm.setCurrent(currentRecord.getPostalCode());
			// Postal code changes are textual, so the diff is fixed at zero. Only point moves and
			// population changes carry a real diff.
			updateTerm.setDiff(0f);
			validUpdateTerms.add(updateTerm);
		}

		List<String> previousRichPostalCodes = previousRecord.getRichPostalCodes();
		List<String> currentRichPostalCodes = currentRecord.getRichPostalCodes();
		// Membership uses List.contains, so each check scans the other list, and duplicates are
		// reported once per occurrence. For example, earlier ["A","A"] against later [] gives two
		// removal messages and two terms.
		for (String ppc : previousRichPostalCodes) {
			if (!currentRichPostalCodes.contains(ppc)) {
				validUpdateMessages.add("[Admin Hierarchy]: A rich postal code removed. " + ppc);

				updateCodes.add(TnGeoUpdateCode.FULL_POSTAL_CODE_DELETED);
				TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
				updateTerm.setTnGeoId(previousRecord.getTngeoId());
				if (previousRecord.getUniDBIDs() != null && previousRecord.getUniDBIDs().size() > 0) {
					updateTerm.setUniDBId(previousRecord.getUniDBIDs().iterator().next());
				}
				updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
				updateTerm.setUpdateCode(TnGeoUpdateCode.FULL_POSTAL_CODE_DELETED);
				updateTerm.setPrevious(ppc);
				updateTerm.setCurrent("");
				updateTerm.setDiff(0f);
				validUpdateTerms.add(updateTerm);
			}
		}
		// The mirror pass. Each later code missing from the earlier list becomes an addition, with
		// an empty previous value and the code as current.
		for (String cpc : currentRichPostalCodes) {
			if (!previousRichPostalCodes.contains(cpc)) {
				validUpdateMessages.add("[Admin Hierarchy]: A rich postal code added. " + cpc);

				updateCodes.add(TnGeoUpdateCode.FULL_POSTAL_CODE_ADDED);
				TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
				updateTerm.setTnGeoId(previousRecord.getTngeoId());
				if (previousRecord.getUniDBIDs() != null && previousRecord.getUniDBIDs().size() > 0) {
					updateTerm.setUniDBId(previousRecord.getUniDBIDs().iterator().next());
				}
				updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
				updateTerm.setUpdateCode(TnGeoUpdateCode.FULL_POSTAL_CODE_ADDED);
				updateTerm.setPrevious("");
				updateTerm.setCurrent(cpc);
				updateTerm.setDiff(0f);
				validUpdateTerms.add(updateTerm);
			}
		}

		// The lat rich postal code lists go through the same two-way membership test, under their
		// own four update codes.
		List<String> previousRichPostalCodesLat = previousRecord.getRichPostalCodesLat();
		List<String> currentRichPostalCodesLat = currentRecord.getRichPostalCodesLat();
		for (String ppc : previousRichPostalCodesLat) {
			if (!currentRichPostalCodesLat.contains(ppc)) {
				validUpdateMessages.add("[Admin Hierarchy]: A lat rich postal code removed. " + ppc);

				updateCodes.add(TnGeoUpdateCode.FULL_POSTAL_CODE_LAT_DELETED);
				TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
				updateTerm.setTnGeoId(previousRecord.getTngeoId());
				if (previousRecord.getUniDBIDs() != null && previousRecord.getUniDBIDs().size() > 0) {
					updateTerm.setUniDBId(previousRecord.getUniDBIDs().iterator().next());
				}
				updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
				updateTerm.setUpdateCode(TnGeoUpdateCode.FULL_POSTAL_CODE_LAT_DELETED);
				updateTerm.setPrevious(ppc);
				updateTerm.setCurrent("");
				updateTerm.setDiff(0f);
				validUpdateTerms.add(updateTerm);
			}
		}
		for (String cpc : currentRichPostalCodesLat) {
			if (!previousRichPostalCodesLat.contains(cpc)) {
				validUpdateMessages.add("[Admin Hierarchy]: A lat rich postal code added. " + cpc);

				updateCodes.add(TnGeoUpdateCode.FULL_POSTAL_CODE_LAT_ADDED);
				TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
				updateTerm.setTnGeoId(previousRecord.getTngeoId());
				if (previousRecord.getUniDBIDs() != null && previousRecord.getUniDBIDs().size() > 0) {
					updateTerm.setUniDBId(previousRecord.getUniDBIDs().iterator().next());
				}
				updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
				updateTerm.setUpdateCode(TnGeoUpdateCode.FULL_POSTAL_CODE_LAT_ADDED);
				updateTerm.setPrevious("");
				updateTerm.setCurrent(cpc);
				updateTerm.setDiff(0f);
				validUpdateTerms.add(updateTerm);
			}
		}

		// The postal code results are added straight into the collections returned by the details
		// getters. This only takes effect if those getters return the object's own modifiable
		// collections.
		updateDetails.getMessages().addAll(validUpdateMessages);
		updateDetails.getUpdateCodes().addAll(updateCodes);
		updateDetails.getUpdateTerms().addAll(validUpdateTerms);
		return updateDetails;
	}

	/**
	 * Diffs one admin level by name. Records are keyed by the MD5 string of their name, so a
	 * renamed entry shows up as one deletion plus one addition, never as a modification. Admin
	 * level and vendor key are compared only for names present on both sides.
	 */
	private static TnGeoUpdateDetails getAdminUpdates(BigDecimal tngeoId, List<TnGeoAdminRecord> previousRecords,
			List<TnGeoAdminRecord> currentRecords, String levelName) {
		Map<String, TnGeoAdminRecord> previousHash = new HashMap<String, TnGeoAdminRecord>();
		List<String> validUpdateMessages = new ArrayList<String>();
		Set<TnGeoUpdateCode> updateCodes = new HashSet<TnGeoUpdateCode>();
		List<TnGeoUpdateTerm> validUpdateTerms = new ArrayList<TnGeoUpdateTerm>();
		// If two records on one side share a name hash, the later one in the list overwrites the
		// earlier, and only the survivor's relation id and fields take part in the comparison.
		for (TnGeoAdminRecord record : previousRecords) {
			previousHash.put(record.getName().toMD5String(), record);
		}
		Map<String, TnGeoAdminRecord> currentHash = new HashMap<String, TnGeoAdminRecord>();
		for (TnGeoAdminRecord record : currentRecords) {
			currentHash.put(record.getName().toMD5String(), record);
		}

		// The loop variable is the name's MD5 string, not the readable name. That hash is what
		// appears in the message and in the term's previous value.
		for (String name : previousHash.keySet()) {
			if (!currentHash.containsKey(name)) {
				validUpdateMessages.add("[Admin Hierarchy]: " + levelName + " name removed. " + name + ". Relation ID is "
						+ previousHash.get(name).getRelationID());

				// The type of the removed name picks the code family. ON gives the _ON_ codes, and
				// any other type, including null, falls to the _AN_ branch, because the null-safe
				// call is made on the constant.
				if (TGDBNameType.ON.equals(previousHash.get(name).getName().getType())) {
					// For example, levelName "State" and an ON name give
					// parse("STATE_ON_DELETED").
					TnGeoUpdateCode updateCode = TnGeoUpdateCode.parse(levelName.toUpperCase() + "_ON_DELETED");
					updateCodes.add(updateCode);
					TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
					updateTerm.setTnGeoId(tngeoId);
					// Admin level terms carry the admin record's relation id as their UniDB id.
					// The postal code terms built in getAdminCodes carry the object's own first
					// UniDB id instead.
					updateTerm.setUniDBId(previousHash.get(name).getRelationID());
					updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
					updateTerm.setUpdateCode(updateCode);
					updateTerm.setPrevious(name);
					updateTerm.setCurrent("");
					updateTerm.setDiff(0f);
					validUpdateTerms.add(updateTerm);
				}
				else {
					TnGeoUpdateCode updateCode = TnGeoUpdateCode.parse(levelName.toUpperCase() + "_AN_DELETED");
					updateCodes.add(updateCode);
					TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
					updateTerm.setTnGeoId(tngeoId);
					updateTerm.setUniDBId(previousHash.get(name).getRelationID());
					updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
					updateTerm.setUpdateCode(updateCode);
					updateTerm.setPrevious(name);
					updateTerm.setCurrent("");
					updateTerm.setDiff(0f);
					validUpdateTerms.add(updateTerm);
				}
			}
		}
		// The addition pass mirrors the removal pass. The type of the later record decides between
		// the _ON_ and _AN_ codes, and the hash goes into current.
		for (String name : currentHash.keySet()) {
			if (!previousHash.containsKey(name)) {
				validUpdateMessages.add("[Admin Hierarchy]: " + levelName + " name Added. " + name + ". Relation ID is "
						+ currentHash.get(name).getRelationID());

				if (TGDBNameType.ON.equals(currentHash.get(name).getName().getType())) {
					TnGeoUpdateCode updateCode = TnGeoUpdateCode.parse(levelName.toUpperCase() + "_ON_ADDED");
					updateCodes.add(updateCode);
					TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
					updateTerm.setTnGeoId(tngeoId);
					updateTerm.setUniDBId(currentHash.get(name).getRelationID());
					updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
					updateTerm.setUpdateCode(updateCode);
					updateTerm.setPrevious("");
					updateTerm.setCurrent(name);
					updateTerm.setDiff(0f);
					validUpdateTerms.add(updateTerm);
				}
				else {
					TnGeoUpdateCode updateCode = TnGeoUpdateCode.parse(levelName.toUpperCase() + "_AN_ADDED");
					updateCodes.add(updateCode);
					TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
					updateTerm.setTnGeoId(tngeoId);
					updateTerm.setUniDBId(currentHash.get(name).getRelationID());
					updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
					updateTerm.setUpdateCode(updateCode);
					updateTerm.setPrevious("");
					updateTerm.setCurrent(name);
					updateTerm.setDiff(0f);
					validUpdateTerms.add(updateTerm);
				}
			}
		}

		// The third pass visits only names present in both snapshots, skipping keys that the first
		// pass already reported as removed.
		for (String name : previousHash.keySet()) {
			if (!currentHash.containsKey(name)) {
				continue;
			}
			TnGeoAdminRecord previous = previousHash.get(name);
			TnGeoAdminRecord current = currentHash.get(name);
			// Admin levels are compared with equals on the earlier value. When they differ, the
			// code becomes <LEVEL>_LEVEL_MODIFIED and the term stores the getValue form of both
			// levels.
			if (!previous.getAdminLevel().equals(current.getAdminLevel())) {
				validUpdateMessages.add("[Admin Hierarchy]: " + levelName + " level modified. "
						+ previous.getAdminLevel() + " => " + current.getAdminLevel() + ". Relation ID is "
						+ previous.getRelationID());

				TnGeoUpdateCode updateCode = TnGeoUpdateCode.parse(levelName.toUpperCase() + "_LEVEL_MODIFIED");
				updateCodes.add(updateCode);
				TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
				updateTerm.setTnGeoId(tngeoId);
				updateTerm.setUniDBId(previous.getRelationID());
				updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
				updateTerm.setUpdateCode(updateCode);
				updateTerm.setPrevious(previous.getAdminLevel().getValue());
				updateTerm.setCurrent(current.getAdminLevel().getValue());
				updateTerm.setDiff(0f);
				validUpdateTerms.add(updateTerm);
			}
			// Vendor keys are compared ignoring case and treating two nulls as equal. So "ab1"
			// against "AB1" is not reported, while null against "AB1" is.
			if (!StringUtils.equalsIgnoreCase(previous.getVendorKey(), current.getVendorKey())) {
				validUpdateMessages.add("[Admin Hierarchy]: " + levelName + " vendor key modified. "
						+ previous.getVendorKey() + " => " + current.getVendorKey() + ". Relation ID is "
						+ previous.getRelationID());

				TnGeoUpdateCode updateCode = TnGeoUpdateCode.parse(levelName.toUpperCase() + "_VENDOR_KEY_MODIFIED");
				updateCodes.add(updateCode);
				TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
				updateTerm.setTnGeoId(tngeoId);
				updateTerm.setUniDBId(previous.getRelationID());
				updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
				updateTerm.setUpdateCode(updateCode);
				updateTerm.setPrevious(previous.getVendorKey());
				updateTerm.setCurrent(current.getVendorKey());
				updateTerm.setDiff(0f);
				validUpdateTerms.add(updateTerm);
			}

		}
		// Each call returns its own details object, which getAdminCodes then merges.
		return new TnGeoUpdateDetails(updateCodes, validUpdateMessages, validUpdateTerms);
	}

	/**
	 * Diffs the cross streets of two address records. Cross street ids keyed to sets of
	 * intersection points are first compared by id, and then the points under each shared id are
	 * compared by point id and by content.
	 */
	public static TnGeoUpdateDetails getCrossStreetCodes(TnGeoAddressRecord previousRecord, TnGeoAddressRecord currentRecord,
			BigDecimal tngeoId) {
		List<String> validUpdateMessages = new ArrayList<String>();
		Set<TnGeoUpdateCode> updateCodes = new HashSet<TnGeoUpdateCode>();
		List<TnGeoUpdateTerm> validUpdateTerms = new ArrayList<TnGeoUpdateTerm>();
		// Both maps are keyed by cross street id, and each value is the set of intersection points
		// recorded for that street.
		Map<BigDecimal, Set<TGDBPoint>> previousCrossStreets = previousRecord.getIntersectedPointsMap();
		Map<BigDecimal, Set<TGDBPoint>> currentCrossStreets = currentRecord.getIntersectedPointsMap();

		// A cross street id missing from the later map is reported as deleted, and its whole
		// entry, in string form, is stored as the previous value.
		for (Entry<BigDecimal, Set<TGDBPoint>> entry : previousCrossStreets.entrySet()) {
			if (!currentCrossStreets.containsKey(entry.getKey())) {
				validUpdateMessages.add("[Cross Street]: Cross street removed. ID is " + entry.getKey());
				updateCodes.add(TnGeoUpdateCode.CROSS_STREET_DELETED);
				TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
				updateTerm.setTnGeoId(tngeoId);
				updateTerm.setUniDBId(entry.getKey());
				updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
				updateTerm.setUpdateCode(TnGeoUpdateCode.CROSS_STREET_DELETED);
				// The stored text is the map entry's own toString, so its format depends on the
				// entry and on the point set's string forms.
				updateTerm.setPrevious(entry.toString());
				updateTerm.setCurrent("");
				updateTerm.setDiff(0f);
				validUpdateTerms.add(updateTerm);
			}
		}

		// The mirror pass stores a newly added cross street entry's string form as the current
		// value.
		for (Entry<BigDecimal, Set<TGDBPoint>> entry : currentCrossStreets.entrySet()) {
			if (!previousCrossStreets.containsKey(entry.getKey())) {
				validUpdateMessages.add("[Cross Street]: Cross street Added. ID is " + entry.getKey());
				updateCodes.add(TnGeoUpdateCode.CROSS_STREET_ADDED);

				TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
				updateTerm.setTnGeoId(tngeoId);
				updateTerm.setUniDBId(entry.getKey());
				updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
				updateTerm.setUpdateCode(TnGeoUpdateCode.CROSS_STREET_ADDED);
				updateTerm.setPrevious("");
				updateTerm.setCurrent(entry.toString());
				updateTerm.setDiff(0f);
				validUpdateTerms.add(updateTerm);
			}
		}

		// Only cross streets present on both sides get a point-level comparison. Whole-street
		// additions and removals were handled above.
		for (BigDecimal previousId : previousCrossStreets.keySet()) {
			if (!currentCrossStreets.containsKey(previousId)) {
				continue;
			}
			Set<TGDBPoint> previousPoints = previousCrossStreets.get(previousId);
			Set<TGDBPoint> currentPoints = currentCrossStreets.get(previousId);
			// Points are re-keyed by id, so two points with the same id inside one set collapse to
			// whichever comes last.
			Map<BigDecimal, TGDBPoint> previousHash = new HashMap<BigDecimal, TGDBPoint>();
			for (TGDBPoint point : previousPoints) {
				previousHash.put(point.getId(), point);
			}
			Map<BigDecimal, TGDBPoint> currentHash = new HashMap<BigDecimal, TGDBPoint>();
			for (TGDBPoint point : currentPoints) {
				currentHash.put(point.getId(), point);
			}

			// Point removal is reported with the cross street id as the term's UniDB id and the
			// removed point id as the previous value.
			for (BigDecimal pId : previousHash.keySet()) {
				if (!currentHash.containsKey(pId)) {
					validUpdateMessages.add("[Cross Street]: Intersect point deleted from " + previousId + ", point ID is "
							+ pId);
					updateCodes.add(TnGeoUpdateCode.CROSS_STREET_POINT_DELETED);

					TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
					updateTerm.setTnGeoId(tngeoId);
					// All point-level terms are attributed to the cross street id, not to the
					// point id.
					updateTerm.setUniDBId(previousId);
					updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
					updateTerm.setUpdateCode(TnGeoUpdateCode.CROSS_STREET_POINT_DELETED);
					updateTerm.setPrevious(pId.toString());
					updateTerm.setCurrent("");
					updateTerm.setDiff(0f);
					validUpdateTerms.add(updateTerm);
				}
			}

			for (BigDecimal cId : currentHash.keySet()) {
				if (!previousHash.containsKey(cId)) {
					validUpdateMessages.add("[Cross Street]: Intersect point added into  " + previousId + ", point ID is " + cId);
					updateCodes.add(TnGeoUpdateCode.CROSS_STREET_POINT_ADDED);

					TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
					updateTerm.setTnGeoId(tngeoId);
					updateTerm.setUniDBId(previousId);
					updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
					updateTerm.setUpdateCode(TnGeoUpdateCode.CROSS_STREET_POINT_ADDED);
					updateTerm.setPrevious("");
					updateTerm.setCurrent(cId.toString());
					updateTerm.setDiff(0f);
					validUpdateTerms.add(updateTerm);
				}
			}

			// For points present on both sides, identical MD5 strings mean no change. Anything
			// else counts as a move.
			for (BigDecimal pId : previousHash.keySet()) {
				if (!currentHash.containsKey(pId)) {
					continue;
				}
				TGDBPoint previous = previousHash.get(pId);
				TGDBPoint current = currentHash.get(pId);
				if (StringUtils.equals(previous.toMD5String(), current.toMD5String())) {
					continue;
				}
				// The distance becomes the term's diff. Unlike the door range shape check, this
				// path reports the point even when the computed distance is zero, for example when
				// only non-coordinate content differs.
				double diff = GisHelper.distance(previous.getPoint(), current.getPoint());
				validUpdateMessages.add("[Cross Street]: Intersect point moved " + diff + " m. " + previousId + " => "
						+ pId);
				updateCodes.add(TnGeoUpdateCode.CROSS_STREET_POINT_CHANGED);

				TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
				updateTerm.setTnGeoId(tngeoId);
				updateTerm.setUniDBId(previousId);
				updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
				updateTerm.setUpdateCode(TnGeoUpdateCode.CROSS_STREET_POINT_CHANGED);
				updateTerm.setPrevious(previous.getPoint().toString());
				updateTerm.setCurrent(current.getPoint().toString());
				updateTerm.setDiff(diff);
				validUpdateTerms.add(updateTerm);

			}
		}

		return new TnGeoUpdateDetails(updateCodes, validUpdateMessages, validUpdateTerms);
	}

	/**
	 * Compares two name lists position by position, not as sets. Earlier [A(ON), B(AN)] against
	 * later [A(ON), C(AN)] yields one STREET_NAME_AN_MODIFIED term, B => C. Swapping two names
	 * yields two modifications.
	 */
	public static TnGeoUpdateDetails getStreetCodes(List<TGDBAttributeName> previousNames,
			List<TGDBAttributeName> currentNames, BigDecimal tngeoId, BigDecimal uniDBId) {
		List<String> validUpdateMessages = new ArrayList<String>();
		Set<TnGeoUpdateCode> updateCodes = new HashSet<TnGeoUpdateCode>();
		List<TnGeoUpdateTerm> validUpdateTerms = new ArrayList<TnGeoUpdateTerm>();

		// Lists of different lengths cannot be paired by index, so the method returns only an
		// error code, with no messages or terms, and the caller still merges that code.
		if (previousNames.size() != currentNames.size()) {
			updateCodes.add(TnGeoUpdateCode.ERROR_STATUS_STREET_NAME_DIFFERENT_SIZE);
			logger.error("The length of current street name list is not same as previous.");
			return new TnGeoUpdateDetails(updateCodes, validUpdateMessages, validUpdateTerms);
		}
		// Two empty lists skip the loop and return empty details. Names whose MD5 strings match at
		// the same index are not reported.
		for (int i = 0; i < previousNames.size(); i++) {
			if (!StringUtils.equals(previousNames.get(i).toMD5String(), currentNames.get(i).toMD5String())) {
				// Only the earlier name's type decides between the official and alternative codes.
				// A type change alone at one index is still reported under the earlier type's
				// code.
				if (previousNames.get(i).getType().equals(TGDBNameType.ON)) {
					updateCodes.add(TnGeoUpdateCode.STREET_NAME_ON_MODIFIED);
					validUpdateMessages.add("Official street name modified: " + previousNames.get(i).getName() + " => "
							+ currentNames.get(i).getName());

					TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
					updateTerm.setTnGeoId(tngeoId);
					// Every street name term uses the UniDB id passed in by the caller, not an id
					// taken from the names themselves.
					updateTerm.setUniDBId(uniDBId);
					updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
					updateTerm.setUpdateCode(TnGeoUpdateCode.STREET_NAME_ON_MODIFIED);
					updateTerm.setPrevious(previousNames.get(i).getName());
					updateTerm.setCurrent(currentNames.get(i).getName());
					updateTerm.setDiff(0f);
					validUpdateTerms.add(updateTerm);
				}
				else {
					updateCodes.add(TnGeoUpdateCode.STREET_NAME_AN_MODIFIED);
					validUpdateMessages.add("Alternative street name modified: " + previousNames.get(i).getName()
							+ " => " + currentNames.get(i).getName());

					TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
					updateTerm.setTnGeoId(tngeoId);
					updateTerm.setUniDBId(uniDBId);
					updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
					updateTerm.setUpdateCode(TnGeoUpdateCode.STREET_NAME_AN_MODIFIED);
					updateTerm.setPrevious(previousNames.get(i).getName());
					updateTerm.setCurrent(currentNames.get(i).getName());
					updateTerm.setDiff(0f);
					validUpdateTerms.add(updateTerm);
				}
			}
		}
		return new TnGeoUpdateDetails(updateCodes, validUpdateMessages, validUpdateTerms);
	}

	/**
	 * Diffs address points keyed by header id. Unmatched ids become additions or deletions, and
	 * matched points whose MD5 strings differ are checked for way id, display point, navigation
	 * point, language and door.
	 */
	public static TnGeoUpdateDetails getAddressPointCodes(List<TGDBAddressPoint> previousPoints,
			List<TGDBAddressPoint> currentPoints, BigDecimal tngeoId) {
		List<String> validUpdateMessages = new ArrayList<String>();
		Set<TnGeoUpdateCode> updateCodes = new HashSet<TnGeoUpdateCode>();
		List<TnGeoUpdateTerm> validUpdateTerms = new ArrayList<TnGeoUpdateTerm>();
		Map<BigDecimal, TGDBAddressPoint> previousHash = new HashMap<BigDecimal, TGDBAddressPoint>();
		for (TGDBAddressPoint point : previousPoints) {
			// Two points sharing a header id on one side collapse to the last one in the list.
			previousHash.put(point.getHeader().getHeadId(), point);
		}
		Map<BigDecimal, TGDBAddressPoint> currentHash = new HashMap<BigDecimal, TGDBAddressPoint>();
		for (TGDBAddressPoint point : currentPoints) {
			currentHash.put(point.getHeader().getHeadId(), point);
		}
		// Deleted and added points record the header id both as the term's UniDB id and as its
		// previous or current value.
		for (BigDecimal uniDBId : previousHash.keySet()) {
			if (!currentHash.containsKey(uniDBId)) {
				validUpdateMessages.add("[Address Point]: Previous address point removed: " + uniDBId);
				updateCodes.add(TnGeoUpdateCode.ADDRESS_POINT_DELETED);

				TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
				updateTerm.setTnGeoId(tngeoId);
				updateTerm.setUniDBId(uniDBId);
				updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
				updateTerm.setUpdateCode(TnGeoUpdateCode.ADDRESS_POINT_DELETED);
				updateTerm.setPrevious(uniDBId.toString());
				updateTerm.setCurrent("");
				updateTerm.setDiff(0f);
				validUpdateTerms.add(updateTerm);
			}
		}
		for (BigDecimal uniDBId : currentHash.keySet()) {
			if (!previousHash.containsKey(uniDBId)) {
				validUpdateMessages.add("[Address Point]: New address point Added: " + uniDBId);
				updateCodes.add(TnGeoUpdateCode.ADDRESS_POINT_ADDED);

				TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
				updateTerm.setTnGeoId(tngeoId);
				updateTerm.setUniDBId(uniDBId);
				updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
				updateTerm.setUpdateCode(TnGeoUpdateCode.ADDRESS_POINT_ADDED);
				updateTerm.setPrevious("");
				updateTerm.setCurrent(uniDBId.toString());
				updateTerm.setDiff(0f);
				validUpdateTerms.add(updateTerm);
			}
		}

		for (BigDecimal uniDBId : previousHash.keySet()) {
			if (!currentHash.containsKey(uniDBId)) {
				continue;
			}
			TGDBAddressPoint previous = previousHash.get(uniDBId);
			TGDBAddressPoint current = currentHash.get(uniDBId);
			// Matching MD5 strings skip all field checks. If the strings differ but none of the
			// five checked fields changed, the point produces no output at all.
			if (previous.toMD5String().equals(current.toMD5String())) {
				continue;
			}

			BigDecimal previousWayId = previous.getWayId();
			BigDecimal currentWayId = current.getWayId();
			// The earlier way id's equals decides the change, and both ids are stored in string
			// form.
			if (!previousWayId.equals(currentWayId)) {
				validUpdateMessages.add("[Address Point]: Related way id changed: " + uniDBId + " :" + previousWayId
						+ " => " + currentWayId);
				updateCodes.add(TnGeoUpdateCode.ADDRESS_POINT_WAY_ID_MODIFIED);
				TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
				updateTerm.setTnGeoId(tngeoId);
				updateTerm.setUniDBId(uniDBId);
				updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
				updateTerm.setUpdateCode(TnGeoUpdateCode.ADDRESS_POINT_WAY_ID_MODIFIED);
				updateTerm.setPrevious(previousWayId.toString());
				updateTerm.setCurrent(currentWayId.toString());
				updateTerm.setDiff(0f);
				validUpdateTerms.add(updateTerm);
			}

			GeoCode previousDisplay = previous.getDisplayPoint();
			GeoCode currentDisplay = current.getDisplayPoint();
			// Display points are compared by their geohash at precision 7 rather than by exact
			// coordinates. A move that stays inside one cell is not reported, while a small move
			// across a cell boundary is, with the measured distance as the diff.
			if (!GisHelper.getGeoHash(previousDisplay, 7).equals(GisHelper.getGeoHash(currentDisplay, 7))) {
				double diff = GisHelper.distance(previousDisplay, currentDisplay);
				validUpdateMessages.add("[Address Point]: Display point moved: " + diff + " m. Node ID is " + uniDBId);
				updateCodes.add(TnGeoUpdateCode.ADDRESS_POINT_DISPLAY_LATLON_CHANGED);

				TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
				updateTerm.setTnGeoId(tngeoId);
				updateTerm.setUniDBId(uniDBId);
				updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
				updateTerm.setUpdateCode(TnGeoUpdateCode.ADDRESS_POINT_DISPLAY_LATLON_CHANGED);
				updateTerm.setPrevious(previousDisplay.toString());
				updateTerm.setCurrent(currentDisplay.toString());
				updateTerm.setDiff(diff);
				validUpdateTerms.add(updateTerm);
			}

			GeoCode previousNav = previous.getNavPoint();
			GeoCode currentNav = current.getNavPoint();
			// The navigation point uses the same geohash test and records its own distance.
			if (!GisHelper.getGeoHash(previousNav, 7).equals(GisHelper.getGeoHash(currentNav, 7))) {
				double diff = GisHelper.distance(previousNav, currentNav);
				validUpdateMessages.add("[Address Point]: Nav point moved: " + diff + " m. Node ID is " + uniDBId);
				updateCodes.add(TnGeoUpdateCode.ADDRESS_POINT_NAV_LATLON_CHANGED);

				TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
				updateTerm.setTnGeoId(tngeoId);
				updateTerm.setUniDBId(uniDBId);
				updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
				updateTerm.setUpdateCode(TnGeoUpdateCode.ADDRESS_POINT_NAV_LATLON_CHANGED);
				updateTerm.setPrevious(previousNav.toString());
				updateTerm.setCurrent(currentNav.toString());
				updateTerm.setDiff(diff);
				validUpdateTerms.add(updateTerm);
			}

			ACLanguage previousLang = previous.getPointUnit().getLanguage();
			ACLanguage currentLang = current.getPointUnit().getLanguage();
			// A language change is reported only when the earlier language is set. Null to a value
			// is ignored, and a value to null is reported with an empty current string.
			if (previousLang != null && !previousLang.equals(currentLang)) {
				validUpdateMessages.add("[Address Point]: Language Changed: " + previousLang + " => " + currentLang
						+ ". Node ID is " + uniDBId);
				updateCodes.add(TnGeoUpdateCode.ADDRESS_POINT_LANG_CHANGED);

				TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
				updateTerm.setTnGeoId(tngeoId);
				updateTerm.setUniDBId(uniDBId);
				updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
				updateTerm.setUpdateCode(TnGeoUpdateCode.ADDRESS_POINT_LANG_CHANGED);
				updateTerm.setPrevious(previousLang.getLanguage());
				updateTerm.setCurrent(currentLang == null ? "" : currentLang.getLanguage());
				updateTerm.setDiff(0f);
				validUpdateTerms.add(updateTerm);
			}

			String previousDoor = previous.getPointUnit().getDoor();
			String currentDoor = current.getPointUnit().getDoor();
			// Door strings are compared null-safely, and either side may be stored as null in the
			// term.
			if (!StringUtils.equals(previousDoor, currentDoor)) {
				validUpdateMessages.add("[Address Point]: Door Changed: " + previousDoor + " => " + currentDoor
						+ ". Node ID is " + uniDBId);
				updateCodes.add(TnGeoUpdateCode.ADDRESS_POINT_DOOR_CHANGED);

				TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
				updateTerm.setTnGeoId(tngeoId);
				updateTerm.setUniDBId(uniDBId);
				updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
				updateTerm.setUpdateCode(TnGeoUpdateCode.ADDRESS_POINT_DOOR_CHANGED);
				updateTerm.setPrevious(previousDoor);
				updateTerm.setCurrent(currentDoor);
				updateTerm.setDiff(0f);
				validUpdateTerms.add(updateTerm);
			}
		}

		return new TnGeoUpdateDetails(updateCodes, validUpdateMessages, validUpdateTerms);
	}

	/**
	 * Diffs door ranges at four depths: the range itself by UniDB id, its shape points by node id,
	 * its units by identification, and each unit's segments by start-end text. A null list on
	 * either side returns null instead of empty details.
	 */
	public static TnGeoUpdateDetails getDoorRangeCodes(List<TGDBDoorRange> previousDoorRanges,
			List<TGDBDoorRange> currentDoorRanges, BigDecimal tngeoId) {
		// Returning null, rather than empty details, means callers must check the result.
		// getAddressUpdateCodes does so before merging.
		if (previousDoorRanges == null || currentDoorRanges == null) {
			logger.error("The door range can't be null. ");
			return null;
		}
		List<String> validUpdateMessages = new ArrayList<String>();
		Set<TnGeoUpdateCode> updateCodes = new HashSet<TnGeoUpdateCode>();
		List<TnGeoUpdateTerm> validUpdateTerms = new ArrayList<TnGeoUpdateTerm>();
		Map<BigDecimal, TGDBDoorRange> previousHash = new HashMap<BigDecimal, TGDBDoorRange>();
		for (TGDBDoorRange range : previousDoorRanges) {
			// Ranges are keyed by their UniDB id, and duplicates on one side collapse to the last
			// range listed.
			previousHash.put(range.getUniDBiD(), range);
		}
		Map<BigDecimal, TGDBDoorRange> currentHash = new HashMap<BigDecimal, TGDBDoorRange>();
		for (TGDBDoorRange range : currentDoorRanges) {
			currentHash.put(range.getUniDBiD(), range);
		}

		// A whole range missing from the later list is reported once, and its shape points, units
		// and segments are not listed individually.
		for (BigDecimal uniDBId : previousHash.keySet()) {
			if (!currentHash.containsKey(uniDBId)) {
				validUpdateMessages.add("[Door Range]: Previous door range id(UniDB id) removed: Way ID is "
						+ uniDBId);
				updateCodes.add(TnGeoUpdateCode.DOOR_RANGE_DELETED);
				TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
				updateTerm.setTnGeoId(tngeoId);
				updateTerm.setUniDBId(uniDBId);
				updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
				updateTerm.setUpdateCode(TnGeoUpdateCode.DOOR_RANGE_DELETED);
				updateTerm.setPrevious(uniDBId.toString());
				updateTerm.setCurrent("");
				updateTerm.setDiff(0f);
				validUpdateTerms.add(updateTerm);
			}
		}
		for (BigDecimal uniDBId : currentHash.keySet()) {
			if (!previousHash.containsKey(uniDBId)) {
				validUpdateMessages.add("[Door Range]: New door range id(UniDB id) added: Way ID is " + uniDBId);
				updateCodes.add(TnGeoUpdateCode.DOOR_RANGE_ADDED);

				TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
				updateTerm.setTnGeoId(tngeoId);
				updateTerm.setUniDBId(uniDBId);
				updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
				updateTerm.setUpdateCode(TnGeoUpdateCode.DOOR_RANGE_ADDED);
				updateTerm.setPrevious("");
				updateTerm.setCurrent(uniDBId.toString());
				updateTerm.setDiff(0f);
				validUpdateTerms.add(updateTerm);
			}
		}
		// compare the same door range
		for (BigDecimal uniDBId : previousHash.keySet()) {
			// Only ranges present on both sides with differing MD5 strings go on to the detailed
			// comparison.
			if (!currentHash.containsKey(uniDBId)) {
				continue;
			}
			TGDBDoorRange previous = previousHash.get(uniDBId);
			TGDBDoorRange current = currentHash.get(uniDBId);
			if (previous.toMD5String().equals(current.toMD5String())) {
				continue;
			}

			List<TGDBPoint> previousShapePoints = previous.getShapePoints();
			List<TGDBPoint> currentShapePoints = current.getShapePoints();
			// Shape points are keyed by node id, so reordering shape points alone produces no
			// added or removed entries.
			Map<BigDecimal, TGDBPoint> previousPointsHash = new HashMap<BigDecimal, TGDBPoint>();
			for (TGDBPoint point : previousShapePoints) {
				previousPointsHash.put(point.getId(), point);
			}
			Map<BigDecimal, TGDBPoint> currentPointsHash = new HashMap<BigDecimal, TGDBPoint>();
			for (TGDBPoint point : currentShapePoints) {
				currentPointsHash.put(point.getId(), point);
			}
			for (BigDecimal nodeId : previousPointsHash.keySet()) {
				if (!currentPointsHash.containsKey(nodeId)) {
					validUpdateMessages.add("[Door Range]: Previous shape point removed: Node ID is " + nodeId);
					updateCodes.add(TnGeoUpdateCode.SHAPE_POINT_DELETED);

					TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
					updateTerm.setTnGeoId(tngeoId);
					// Shape point terms take the enclosing range's UniDB id, and the node id goes
					// into previous or current.
					updateTerm.setUniDBId(uniDBId);
					updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
					updateTerm.setUpdateCode(TnGeoUpdateCode.SHAPE_POINT_DELETED);
					updateTerm.setPrevious(nodeId.toString());
					updateTerm.setCurrent("");
					updateTerm.setDiff(0f);
					validUpdateTerms.add(updateTerm);
				}
			}

			for (BigDecimal nodeId : currentPointsHash.keySet()) {
				if (!previousPointsHash.containsKey(nodeId)) {
					validUpdateMessages.add("[Door Range]: New shape point added: Node ID is " + nodeId);
					updateCodes.add(TnGeoUpdateCode.SHAPE_POINT_ADDED);

					TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
					updateTerm.setTnGeoId(tngeoId);
					updateTerm.setUniDBId(uniDBId);
					updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
					updateTerm.setUpdateCode(TnGeoUpdateCode.SHAPE_POINT_ADDED);
					updateTerm.setPrevious("");
					updateTerm.setCurrent(nodeId.toString());
					updateTerm.setDiff(0f);
					validUpdateTerms.add(updateTerm);
				}
			}
			// check the moved points
			for (BigDecimal nodeId : previousPointsHash.keySet()) {
				if (!currentPointsHash.containsKey(nodeId)) {
					continue;
				}

				TGDBPoint previousPoint = previousPointsHash.get(nodeId);
				TGDBPoint currentPoint = currentPointsHash.get(nodeId);
				// Identical point content skips the distance check entirely.
				if (previousPoint.toMD5String().equals(currentPoint.toMD5String())) {
					continue;
				}
				double diff = GisHelper.distance(previousPoint.getPoint(), currentPoint.getPoint());
				// Only a strictly positive distance produces a code and a term.
				if (Double.compare(diff, 0d) > 0) {
					updateCodes.add(TnGeoUpdateCode.SHAPE_POINT_CHANGED);
					validUpdateMessages.add("[Door Range]: Shape point moved " + diff + " m. Node ID is " + nodeId);

					TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
					updateTerm.setTnGeoId(tngeoId);
					updateTerm.setUniDBId(uniDBId);
					updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
					updateTerm.setUpdateCode(TnGeoUpdateCode.SHAPE_POINT_CHANGED);
					updateTerm.setPrevious(previousPoint.getPoint().toString());
					updateTerm.setCurrent(currentPoint.getPoint().toString());
					updateTerm.setDiff(diff);
					validUpdateTerms.add(updateTerm);
				}
				else {
					// Content differs but the position did not move. This leaves only a message,
					// with no update code and no term.
					validUpdateMessages.add("[Door Range]: Uncatched shape point changes. Node ID is " + nodeId);
				}
			}

			List<TGDBDoorRangeUnit> previoustUnits = previous.getDoorRangeUnits();
			List<TGDBDoorRangeUnit> currentUnits = current.getDoorRangeUnits();
			// Units are keyed by their identification string, and units sharing one identification
			// collapse to the last.
			Map<String, TGDBDoorRangeUnit> previousUnitHash = new HashMap<String, TGDBDoorRangeUnit>();
			for (TGDBDoorRangeUnit unit : previoustUnits) {
				previousUnitHash.put(unit.getIdentification(), unit);
			}
			Map<String, TGDBDoorRangeUnit> currentUnitHash = new HashMap<String, TGDBDoorRangeUnit>();
			for (TGDBDoorRangeUnit unit : currentUnits) {
				currentUnitHash.put(unit.getIdentification(), unit);
			}
			for (String uni : previousUnitHash.keySet()) {
				if (!currentUnitHash.containsKey(uni)) {
					validUpdateMessages.add("[Door Range]: Door range unit removed: " + uniDBId + " - " + uni);
					updateCodes.add(TnGeoUpdateCode.DOOR_RANGE_UNIT_DELETED);
					TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
					updateTerm.setTnGeoId(tngeoId);
					updateTerm.setUniDBId(uniDBId);
					updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
					updateTerm.setUpdateCode(TnGeoUpdateCode.DOOR_RANGE_UNIT_DELETED);
					updateTerm.setPrevious(uni);
					updateTerm.setCurrent("");
					updateTerm.setDiff(0f);
					validUpdateTerms.add(updateTerm);
				}
			}
			for (String uni : currentUnitHash.keySet()) {
				if (!previousUnitHash.containsKey(uni)) {
					validUpdateMessages.add("[Door Range]: New Door range unit added: " + uniDBId + " - " + uni);
					updateCodes.add(TnGeoUpdateCode.DOOR_RANGE_UNIT_ADDED);

					TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
					updateTerm.setTnGeoId(tngeoId);
					updateTerm.setUniDBId(uniDBId);
					updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
					updateTerm.setUpdateCode(TnGeoUpdateCode.DOOR_RANGE_UNIT_ADDED);
					updateTerm.setPrevious("");
					updateTerm.setCurrent(uni);
					updateTerm.setDiff(0f);
					validUpdateTerms.add(updateTerm);
				}
			}
			for (String uni : previousUnitHash.keySet()) {
				if (!currentUnitHash.containsKey(uni)) {
					continue;
				}
				TGDBDoorRangeUnit previousUnit = previousUnitHash.get(uni);
				TGDBDoorRangeUnit currentUnit = currentUnitHash.get(uni);
				// Units with equal MD5 strings are skipped, and the rest are checked for name
				// type, range type, language and segments.
				if (previousUnit.toMD5String().equals(currentUnit.toMD5String())) {
					continue;
				}

				TGDBNameType previousNameType = previousUnit.getNameType();
				TGDBNameType currentNameType = currentUnit.getNameType();
				// Name type is compared only when the earlier value is non-null, so a unit gaining
				// a name type is not reported.
				if (previousNameType != null && !previousNameType.equals(currentNameType)) {
					validUpdateMessages.add("[Door Range]: The name type of door range unit changed: " + uni + " - "
							+ previousNameType + " => " + currentNameType);
					updateCodes.add(TnGeoUpdateCode.DOOR_RANGE_UNIT_NAME_TYPE_MODIFIED);
					TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
					updateTerm.setTnGeoId(tngeoId);
					updateTerm.setUniDBId(uniDBId);
					updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
					updateTerm.setUpdateCode(TnGeoUpdateCode.DOOR_RANGE_UNIT_NAME_TYPE_MODIFIED);
					updateTerm.setPrevious(previousNameType.toString());
					updateTerm.setCurrent(currentNameType.toString());
					updateTerm.setDiff(0f);
					validUpdateTerms.add(updateTerm);
				}

				TGDBDoorRangeType previousRangeType = previousUnit.getRangeType();
				TGDBDoorRangeType currentRangeType = currentUnit.getRangeType();
				// Range type follows the same rule: it is checked only when the earlier range type
				// is set.
				if (previousRangeType != null && !previousRangeType.equals(currentRangeType)) {
					validUpdateMessages.add("[Door Range]: The type of door range unit changed: " + uni + ": "
							+ previousRangeType + " => " + currentRangeType);
					updateCodes.add(TnGeoUpdateCode.DOOR_RANGE_UNIT_TYPE_MODIFIED);
					TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
					updateTerm.setTnGeoId(tngeoId);
					updateTerm.setUniDBId(uniDBId);
					updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
					updateTerm.setUpdateCode(TnGeoUpdateCode.DOOR_RANGE_UNIT_TYPE_MODIFIED);
					updateTerm.setPrevious(previousRangeType.toString());
					updateTerm.setCurrent(currentRangeType.toString());
					updateTerm.setDiff(0f);
					validUpdateTerms.add(updateTerm);
				}

				ACLanguage previousLang = previousUnit.getLanguage();
				ACLanguage currentLang = currentUnit.getLanguage();
				// Unit language mirrors the address point rule. A null earlier language is
				// ignored, and a null current language becomes an empty string.
				if (previousLang != null && !previousLang.equals(currentLang)) {
					validUpdateMessages.add("[Door Range]: The language of door range unit changed: " + uni + " - "
							+ previousLang + " => " + currentLang);
					updateCodes.add(TnGeoUpdateCode.DOOR_RANGE_UNIT_LANG_MODIFIED);
					TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
					updateTerm.setTnGeoId(tngeoId);
					updateTerm.setUniDBId(uniDBId);
					updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
					updateTerm.setUpdateCode(TnGeoUpdateCode.DOOR_RANGE_UNIT_LANG_MODIFIED);
					updateTerm.setPrevious(previousLang.getLanguage());
					updateTerm.setCurrent(currentLang == null ? "" : currentLang.getLanguage());
					updateTerm.setDiff(0f);
					validUpdateTerms.add(updateTerm);
				}

				List<TGDBDoorRangeSegment> previoustSegments = previousUnit.getSegments();
				List<TGDBDoorRangeSegment> currentSegments = currentUnit.getSegments();
				Map<String, TGDBDoorRangeSegment> previousSegmentHash = new HashMap<String, TGDBDoorRangeSegment>();
				for (TGDBDoorRangeSegment segment : previoustSegments) {
					// Segments are keyed by their bounds joined with a hyphen. For example, start
					// 1 and end 99 give "1-99", so changing either bound shows up as one deleted
					// and one added segment.
					previousSegmentHash.put(segment.getStart() + "-" + segment.getEnd(), segment);
				}
				Map<String, TGDBDoorRangeSegment> currentSegmentHash = new HashMap<String, TGDBDoorRangeSegment>();
				for (TGDBDoorRangeSegment segment : currentSegments) {
					currentSegmentHash.put(segment.getStart() + "-" + segment.getEnd(), segment);
				}
				// Segment terms store the start-end key as their previous or current value, still
				// under the range's UniDB id.
				for (String segUni : previousSegmentHash.keySet()) {
					if (!currentSegmentHash.containsKey(segUni)) {
						validUpdateMessages.add("[Door Range]: Door segment removed: " + uni + " - " + segUni);
						updateCodes.add(TnGeoUpdateCode.DOOR_RANGE_SEGMENT_DELETED);
						TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
						updateTerm.setTnGeoId(tngeoId);
						updateTerm.setUniDBId(uniDBId);
						updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
						updateTerm.setUpdateCode(TnGeoUpdateCode.DOOR_RANGE_SEGMENT_DELETED);
						updateTerm.setPrevious(segUni);
						updateTerm.setCurrent("");
						updateTerm.setDiff(0f);
						validUpdateTerms.add(updateTerm);
					}
				}
				for (String segUni : currentSegmentHash.keySet()) {
					if (!previousSegmentHash.containsKey(segUni)) {
						validUpdateMessages.add("[Door Range]: New door segment added: " + uni + " - " + segUni);
						updateCodes.add(TnGeoUpdateCode.DOOR_RANGE_SEGMENT_ADDED);
						TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
						updateTerm.setTnGeoId(tngeoId);
						updateTerm.setUniDBId(uniDBId);
						updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
						updateTerm.setUpdateCode(TnGeoUpdateCode.DOOR_RANGE_SEGMENT_ADDED);
						updateTerm.setPrevious("");
						updateTerm.setCurrent(segUni);
						updateTerm.setDiff(0f);
						validUpdateTerms.add(updateTerm);
					}
				}

				for (String segUni : previousSegmentHash.keySet()) {
					if (!currentSegmentHash.containsKey(segUni)) {
						continue;
					}
					TGDBDoorRangeSegment previousSegment = previousSegmentHash.get(segUni);
					TGDBDoorRangeSegment currentSegment = currentSegmentHash.get(segUni);
					// Segments with the same bounds and equal MD5 strings are skipped. The rest
					// are checked for side and parity.
					if (previousSegment.toMD5String().equals(currentSegment.toMD5String())) {
						continue;
					}

					TGDBSide previousSide = previousSegment.getSide();
					TGDBSide currentSide = currentSegment.getSide();
					// Side changes are recorded through each side's toValue form, and only when
					// the earlier side is set.
					if (previousSide != null && !previousSide.equals(currentSide)) {
						validUpdateMessages.add("[Door Range]: The side of segment changed: " + uni + " - " + segUni
								+ ": " + previousSide.toValue() + " => " + currentSide.toValue());
						updateCodes.add(TnGeoUpdateCode.DOOR_RANGE_SEGMENT_SIDE_CHANGED);
						TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
						updateTerm.setTnGeoId(tngeoId);
						updateTerm.setUniDBId(uniDBId);
						updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
						updateTerm.setUpdateCode(TnGeoUpdateCode.DOOR_RANGE_SEGMENT_SIDE_CHANGED);
						updateTerm.setPrevious(previousSide.toValue());
						updateTerm.setCurrent(currentSide.toValue());
						updateTerm.setDiff(0f);
						validUpdateTerms.add(updateTerm);
					}

					Parity previousParity = previousSegment.getParity();
					Parity currentParity = currentSegment.getParity();
					// Parity is checked only when the earlier parity is set, and its toString form
					// is stored.
					if (previousParity != null && !previousParity.equals(currentParity)) {
						validUpdateMessages.add("[Door Range]: The parity of segment changed: " + uni + " - " + segUni
								+ ": " + previousParity + " => " + currentParity);
						updateCodes.add(TnGeoUpdateCode.DOOR_RANGE_SEGMENT_PARITY_CHANGED);
						TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
						updateTerm.setTnGeoId(tngeoId);
						updateTerm.setUniDBId(uniDBId);
						updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
						updateTerm.setUpdateCode(TnGeoUpdateCode.DOOR_RANGE_SEGMENT_PARITY_CHANGED);
						updateTerm.setPrevious(previousParity.toString());
						updateTerm.setCurrent(currentParity.toString());
						updateTerm.setDiff(0f);
						validUpdateTerms.add(updateTerm);
					}
				}
			}
		}

		return new TnGeoUpdateDetails(updateCodes, validUpdateMessages, validUpdateTerms);
	}

	/**
	 * Entry point for address records. It merges the door range and address point diffs first,
	 * then the official street names, cross streets, alternative street names and admin hierarchy,
	 * all in one details object.
	 */
	public static TnGeoUpdateDetails getAddressUpdateCodes(TnGeoAddressRecord previousRecord,
			TnGeoAddressRecord currentRecord) {
		TnGeoUpdateDetails updateDetails = new TnGeoUpdateDetails();
		// A missing record on either side yields empty details rather than an error.
		if (previousRecord == null || currentRecord == null) {
			return updateDetails;
		}

		// Door range and address point diffs use the earlier record's tngeo id.
		TnGeoUpdateDetails validUpdateDetails = getDoorRangeCodes(previousRecord.getDoorRangeList(),
				currentRecord.getDoorRangeList(), previousRecord.getTngeoId());
		if (validUpdateDetails != null) {
			updateDetails.addUpdateDetails(validUpdateDetails);
		}
		validUpdateDetails = getAddressPointCodes(previousRecord.getAddressPointList(),
				currentRecord.getAddressPointList(), previousRecord.getTngeoId());
		if (validUpdateDetails != null) {
			updateDetails.addUpdateDetails(validUpdateDetails);
		}

		// Street name terms need a UniDB id from the later record. Without one, the method returns
		// only the door range and address point results and skips the names, cross streets and
		// admin hierarchy.
		if (currentRecord.getUniDBIDs() == null || currentRecord.getUniDBIDs().size() < 1) {
			logger.error("No Unidb Ids.");
			return updateDetails;
		}

		// Official and alternative names are compared as separate lists, so a name moving between
		// the two lists is reported only through positional mismatches within each list.
		validUpdateDetails = getStreetCodes(previousRecord.getOfficialNames(), currentRecord.getOfficialNames(),
				previousRecord.getTngeoId(), currentRecord.getUniDBIDs().iterator().next());
		if (validUpdateDetails != null) {
			updateDetails.addUpdateDetails(validUpdateDetails);
		}

		// The cross street comparison reads the intersection maps from both records and tags its
		// terms with the earlier tngeo id.
		validUpdateDetails = getCrossStreetCodes(previousRecord, currentRecord, previousRecord.getTngeoId());
		if (validUpdateDetails != null) {
			updateDetails.addUpdateDetails(validUpdateDetails);
		}

		validUpdateDetails = getStreetCodes(previousRecord.getAlternativeNames(), currentRecord.getAlternativeNames(),
				previousRecord.getTngeoId(), currentRecord.getUniDBIDs().iterator().next());
		if (validUpdateDetails != null) {
			updateDetails.addUpdateDetails(validUpdateDetails);
		}

		// The address record is passed on as a TnGeoObject, so the admin hierarchy and postal code
		// diffs also apply to street records.
		validUpdateDetails = getAdminCodes(previousRecord, currentRecord);
		if (validUpdateDetails != null) {
			updateDetails.addUpdateDetails(validUpdateDetails);
		}

		return updateDetails;

	}

	/**
	 * Entry point for admin centers. It compares the combined official and alternative names by
	 * MD5, then population, then the center point by geohash, and finally appends the admin
	 * hierarchy diff through getAdminCodes.
	 */
	public static TnGeoUpdateDetails getAdminCenterUpdateCode(TnGeoAdminCenterRecord previousRecord,
			TnGeoAdminCenterRecord currentRecord) {
		List<String> validUpdateMessages = new ArrayList<String>();
		Set<TnGeoUpdateCode> updateCodes = new HashSet<TnGeoUpdateCode>();
		List<TnGeoUpdateTerm> validUpdateTerms = new ArrayList<TnGeoUpdateTerm>();
		List<TGDBAttributeName> previousNames = previousRecord.getOfficialNames();
		List<TGDBAttributeName> currentNames = currentRecord.getOfficialNames();
		// The alternative names are appended to the lists returned by getOfficialNames, so both
		// kinds go through a single keyed comparison.
		previousNames.addAll(previousRecord.getAlternativeNames());
		currentNames.addAll(currentRecord.getAlternativeNames());
		// Keying by MD5 means a name moving between official and alternative may keep or change
		// its key, depending on what the hash covers. The ON or AN code is chosen from the type of
		// the name that was found.
		Map<String, TGDBAttributeName> previousHash = new HashMap<String, TGDBAttributeName>();
		for (TGDBAttributeName name : previousNames) {
			previousHash.put(name.toMD5String(), name);
		}
		Map<String, TGDBAttributeName> currentHash = new HashMap<String, TGDBAttributeName>();
		for (TGDBAttributeName name : currentNames) {
			currentHash.put(name.toMD5String(), name);
		}

		for (String name : previousHash.keySet()) {
			if (!currentHash.containsKey(name)) {
				// Removed and added names store the MD5 key, not the readable name, and every term
				// takes the earlier record's first UniDB id when it has one.
				if (TGDBNameType.ON.equals(previousHash.get(name).getType())) {
					validUpdateMessages.add("[Admin Center]: An official name removed. " + name);
					updateCodes.add(TnGeoUpdateCode.ADMIN_CENTER_NAME_ON_DELETED);
					TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
					updateTerm.setTnGeoId(previousRecord.getTngeoId());
					if (previousRecord.getUniDBIDs() != null && previousRecord.getUniDBIDs().size() > 0) {
						updateTerm.setUniDBId(previousRecord.getUniDBIDs().iterator().next());
					}
					updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
					updateTerm.setUpdateCode(TnGeoUpdateCode.ADMIN_CENTER_NAME_ON_DELETED);
					updateTerm.setPrevious(name);
					updateTerm.setCurrent("");
					updateTerm.setDiff(0f);
					validUpdateTerms.add(updateTerm);
				}
				else {
					validUpdateMessages.add("[Admin Center]: An alternative name removed. " + name);
					updateCodes.add(TnGeoUpdateCode.ADMIN_CENTER_NAME_AN_DELETED);

					TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
					updateTerm.setTnGeoId(previousRecord.getTngeoId());
					if (previousRecord.getUniDBIDs() != null && previousRecord.getUniDBIDs().size() > 0) {
						updateTerm.setUniDBId(previousRecord.getUniDBIDs().iterator().next());
					}
					updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
					updateTerm.setUpdateCode(TnGeoUpdateCode.ADMIN_CENTER_NAME_AN_DELETED);
					updateTerm.setPrevious(name);
					updateTerm.setCurrent("");
					updateTerm.setDiff(0f);
					validUpdateTerms.add(updateTerm);
				}
			}
		}

		for (String name : currentHash.keySet()) {
			if (!previousHash.containsKey(name)) {
				if (TGDBNameType.ON.equals(currentHash.get(name).getType())) {
					validUpdateMessages.add("[Admin Center]: An official name added. " + name);
					updateCodes.add(TnGeoUpdateCode.ADMIN_CENTER_NAME_ON_ADDED);

					TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
					updateTerm.setTnGeoId(previousRecord.getTngeoId());
					if (previousRecord.getUniDBIDs() != null && previousRecord.getUniDBIDs().size() > 0) {
						updateTerm.setUniDBId(previousRecord.getUniDBIDs().iterator().next());
					}
					updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
					updateTerm.setUpdateCode(TnGeoUpdateCode.ADMIN_CENTER_NAME_ON_ADDED);
					updateTerm.setPrevious("");
					updateTerm.setCurrent(name);
					updateTerm.setDiff(0f);
					validUpdateTerms.add(updateTerm);
				}
				else {
					validUpdateMessages.add("[Admin Center]: An alternative name added. " + name);
					updateCodes.add(TnGeoUpdateCode.ADMIN_CENTER_NAME_AN_ADDED);

					TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
					updateTerm.setTnGeoId(previousRecord.getTngeoId());
					if (previousRecord.getUniDBIDs() != null && previousRecord.getUniDBIDs().size() > 0) {
						updateTerm.setUniDBId(previousRecord.getUniDBIDs().iterator().next());
					}
					updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
					updateTerm.setUpdateCode(TnGeoUpdateCode.ADMIN_CENTER_NAME_AN_ADDED);
					updateTerm.setPrevious("");
					updateTerm.setCurrent(name);
					updateTerm.setDiff(0f);
					validUpdateTerms.add(updateTerm);
				}
			}
		}

		// A population change records the absolute difference as the diff. For example, 1200 to
		// 1500 gives a diff of 300.
		if (previousRecord.getPopulation() != currentRecord.getPopulation()) {
			validUpdateMessages.add("[Admin Center]: Population changed from " + previousRecord.getPopulation()
					+ " to " + currentRecord.getPopulation());
			updateCodes.add(TnGeoUpdateCode.ADMIN_CENTER_POPULATION_CHANGED);
			TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
			updateTerm.setTnGeoId(previousRecord.getTngeoId());
			if (previousRecord.getUniDBIDs() != null && previousRecord.getUniDBIDs().size() > 0) {
				updateTerm.setUniDBId(previousRecord.getUniDBIDs().iterator().next());
			}
			updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
			updateTerm.setUpdateCode(TnGeoUpdateCode.ADMIN_CENTER_POPULATION_CHANGED);
			updateTerm.setPrevious(Integer.toString(previousRecord.getPopulation()));
			updateTerm.setCurrent(Integer.toString(currentRecord.getPopulation()));
			updateTerm.setDiff(Math.abs(previousRecord.getPopulation() - currentRecord.getPopulation()));
			validUpdateTerms.add(updateTerm);
		}

		// The center point uses the same precision-7 geohash test as address points, so small
		// moves within one cell are not reported.
		String previousPointHash = GisHelper.getGeoHash(previousRecord.getPoint(), 7);
		String currentPointHash = GisHelper.getGeoHash(currentRecord.getPoint(), 7);
		// The distance is computed on every call, but it is used only when the geohashes differ.
		double diff = GisHelper.distance(previousRecord.getPoint(), currentRecord.getPoint());
		if (!StringUtils.equals(previousPointHash, currentPointHash)) {
			validUpdateMessages.add("[Admin Center]: Center point moved " + diff + " m.");
			updateCodes.add(TnGeoUpdateCode.ADMIN_CENTER_LATLON_CHANGED);

			TnGeoUpdateTerm updateTerm = new TnGeoUpdateTerm();
			updateTerm.setTnGeoId(previousRecord.getTngeoId());
			if (previousRecord.getUniDBIDs() != null && previousRecord.getUniDBIDs().size() > 0) {
				updateTerm.setUniDBId(previousRecord.getUniDBIDs().iterator().next());
			}
			updateTerm.setUpdateStatus(TnGeoUpdateStatus.MODIFIED);
			updateTerm.setUpdateCode(TnGeoUpdateCode.ADMIN_CENTER_LATLON_CHANGED);
			updateTerm.setPrevious(previousRecord.getPoint().toString());
			updateTerm.setCurrent(currentRecord.getPoint().toString());
			updateTerm.setDiff(diff);
			validUpdateTerms.add(updateTerm);
		}

		// The admin center results are wrapped first. The admin hierarchy results from
		// getAdminCodes are merged into this same object afterwards.
		TnGeoUpdateDetails updateDetails = new TnGeoUpdateDetails(updateCodes, validUpdateMessages, validUpdateTerms);

		// The admin center record is passed on as a TnGeoObject, so its country through
		// neighbourhood names and its postal codes are diffed too.
		TnGeoUpdateDetails validUpdateDetails = getAdminCodes(previousRecord, currentRecord);
		if (validUpdateDetails != null) {
			updateDetails.addUpdateDetails(validUpdateDetails);
		}

		return updateDetails;
	}
}
