/*
 * Combines several address records for the same way into one record and offers small string
 * helpers. merge copies identity, names, admin levels and postal code from the first record, then
 * walks all records to gather uni DB ids, door ranges, address points, intersected point maps,
 * line strings and rich postal codes. The gathered door ranges and address points are sorted with
 * ObjectComparator so the merged record has a fixed order. A private helper re-keys id-to-set maps
 * through a uniDBID-to-tnGeoID map.
 */
package com.fenvovel.search.geocoding.db.utils;

import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAddressPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRange;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class provides utilities for working with ways at TgdbAddress middle
 * stage.
 * 
 */
public class TGDBWayUtils {
	/** use to log output **/
	private static Logger logger = Logger.getLogger(TGDBWayUtils.class);

	private static final String END_TOKEN_CH = "$";

	public static TnGeoAddressRecord merge(List<TnGeoAddressRecord> mergedWays) {
		// A null or empty list gives null, and a single record is returned itself rather than as a
		// merged copy.
		if (CollectionUtils.isEmpty(mergedWays)) {
			return null;
		} else if (mergedWays.size() < 2) {
			return mergedWays.get(0);
		}

		TnGeoAddressRecord out = new TnGeoAddressRecord();

		// Header fields come from the first record only; differing values in later records are
		// ignored.
		out.setTngeoId(mergedWays.get(0).getTngeoId());
		out.setStatus(mergedWays.get(0).getStatus());
		out.setUpdateCode(mergedWays.get(0).getUpdateCode());
		out.setCountry(mergedWays.get(0).getCountry());
		out.setIdHashCode(mergedWays.get(0).getIdHashCode());
		out.setOfficialNames(mergedWays.get(0).getOfficialNames());
		out.setAlternativeNames(mergedWays.get(0).getAlternativeNames());
		out.setAdminL1(mergedWays.get(0).getAdminL1());
		out.setAdminL2(mergedWays.get(0).getAdminL2());
		out.setAdminL3(mergedWays.get(0).getAdminL3());
		out.setAdminL4(mergedWays.get(0).getAdminL4());
		out.setAdminL5(mergedWays.get(0).getAdminL5());
		out.setAdminL6(mergedWays.get(0).getAdminL6());
		out.setAdminL7(mergedWays.get(0).getAdminL7());
		out.setPostalCode(mergedWays.get(0).getPostalCode());

		List<TGDBDoorRange> ranges = new ArrayList<TGDBDoorRange>();
		List<TGDBAddressPoint> addressPoints = new ArrayList<TGDBAddressPoint>();

		List<String> lineStrings = new ArrayList<String>();

		// Records are visited in list order, so line strings, ids and postal codes accumulate in
		// that order.
		for (TnGeoAddressRecord a : mergedWays) {
			out.addUniDBID(a.getUniDBIDs());

			ranges.addAll(a.getDoorRangeList());

			addressPoints.addAll(a.getAddressPointList());

			// merge intersection point, avoid duplicated points for one edge
			out.addIntersectedIdMap(a.getIntersectedPointsMap());

			final String lineString = a.getLineString();
			if (StringUtils.isNotEmpty(lineString)) {
				lineStrings.add(lineString);
			}
			
			// merge the rich postal code list from the street level source record 
			setRichPostalCodes(out, a);

		}

        // Non-empty line strings are joined with ":"; a record without one adds nothing, so three
        // records where the middle one has none yield "L1:L3".
        out.setLineString(StringUtils.join(lineStrings, ":"));
		// sort door ranges
		if(CollectionUtils.isNotEmpty(ranges)) {
            ObjectComparator.sortDoorRanges(ranges);		    
		}
		// The MD5-based sort makes range order independent of the order of the records that
		// contributed them.
		out.setDoorRangeList(ranges);

		// sort address points
		if(CollectionUtils.isNotEmpty(addressPoints)) {
            ObjectComparator.sortAddressPoints(addressPoints);		    
		}
		out.setAddressPointList(addressPoints);

		return out;
	}

	/**
	 * @param out
	 * @param a
	 */
	private static void setRichPostalCodes(TnGeoAddressRecord out, TnGeoAddressRecord a) {
		List<String> postalCodes = out.getRichPostalCodes();
        List<String> postalCodesToMerge = a.getRichPostalCodes();
        // Codes are added straight into the lists held by out, keeping first-seen order and
        // skipping duplicates; the Lat lists are merged the same way, separately.
        if(CollectionUtils.isNotEmpty(postalCodesToMerge)) {
        	merge(postalCodes, postalCodesToMerge);
        }
        
        List<String> postalCodesLat = out.getRichPostalCodesLat();
        List<String> postalCodesToMergeLat = a.getRichPostalCodesLat();
        if(CollectionUtils.isNotEmpty(postalCodesToMergeLat)) {
        	merge(postalCodesLat, postalCodesToMergeLat);
        }
	}
	
	private static void merge(List<String> existing, List<String> postalCodesToMerge) {
		// contains is a linear scan, so each call costs existing size times incoming size;
		// example: existing [A, B] merged with [B, C] becomes [A, B, C].
		for(String code : postalCodesToMerge) {
			if (!existing.contains(code)) {
				existing.add(code);
			}
		}
	}

	/**
	 * Convert uniDBID based list to TnGeoID in order to support multiple
	 * language/point every edge
	 * 
	 * @param uniDBID2list
	 *            tnGeoID list based on uniDBID
	 * @param uniDBID2tnGeoID
	 *            uniDBID and tnGeo ID map
	 * @return tnGeoID list based on tnGeoID
	 */
	private static Map<BigDecimal, Set<BigDecimal>> uniDBID2tnGeoID(
			Map<BigDecimal, Set<BigDecimal>> uniDBID2list,
			Map<BigDecimal, BigDecimal> uniDBID2tnGeoID) {

		Map<BigDecimal, Set<BigDecimal>> tnGeoID2list = new HashMap<BigDecimal, Set<BigDecimal>>();

		// With a null or empty mapping the result is an empty map, whatever uniDBID2list holds.
		if (MapUtils.isEmpty(uniDBID2tnGeoID)) {
			return tnGeoID2list;
		}

		for (Map.Entry<BigDecimal, Set<BigDecimal>> entry : uniDBID2list
				.entrySet()) {
			// A key missing from the mapping gives a null tnGeoID, and such entries are gathered
			// under a null key in the HashMap.
			BigDecimal tnGeoID = uniDBID2tnGeoID.get(entry.getKey());
			// Several uniDBIDs mapping to one tnGeoID are combined: the first set is stored as is
			// and later sets are added into that same set.
			if (tnGeoID2list.containsKey(tnGeoID)) {
				tnGeoID2list.get(tnGeoID).addAll(entry.getValue());
			} else {
				tnGeoID2list.put(tnGeoID, entry.getValue());
			}
		}
		return tnGeoID2list;
	}

	public static String replaceSpaces(String name) {
		// Null, empty and whitespace-only names all give "".
		if (StringUtils.isBlank(name)) {
			return "";
		}

		// replace blanks and apostrophes with '%'
		name = StringUtils.replaceChars(name, ' ', '%');

		// Spaces and apostrophes each become '%', one for one; "St John's Rd" becomes
		// "St%John%s%Rd".
		return StringUtils.replaceChars(name, '\'', '%');
	}

}
