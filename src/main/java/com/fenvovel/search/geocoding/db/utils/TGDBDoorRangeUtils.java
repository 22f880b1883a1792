/*
 * Narrows door ranges by street side or by owning record, and finds the segments whose number span
 * covers a given door. Filtering builds new TGDBDoorRange and TGDBDoorRangeUnit objects that take
 * the scalar fields of the input and reuse its segment objects, leaving the input's own unit and
 * segment lists unchanged. Door strings are turned into numbers with
 * TnGeoStringUtils.toIntegerDoor before being compared.
 */
package com.fenvovel.search.geocoding.db.utils;

import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRange;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRangeSegment;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRangeUnit;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBSide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * This class provides door ranges handling methods.
 *
 */
public class TGDBDoorRangeUtils {

	/**
	 * Get range units filtered by side
	 * 
	 * @param doorRange
	 * @param side
	 * @return
	 */
	public static TGDBDoorRange getDoorRangeUnitBySide(TGDBDoorRange doorRange,
			TGDBSide side) {
		// A null range or side gives null rather than an empty range.
		if (doorRange == null || side == null) {
			return null;
		}

		TGDBDoorRange out = new TGDBDoorRange();
		out.setShapePoints(doorRange.getShapePoints());
		out.setUniDBiD(doorRange.getUniDBiD());

		List<TGDBDoorRangeUnit> units = new ArrayList<TGDBDoorRangeUnit>();

		// Every unit is kept, even one with no segment on the requested side, so the result has as
		// many units as the input, some possibly with empty segment lists.
		for (TGDBDoorRangeUnit unit : doorRange.getDoorRangeUnits()) {
			TGDBDoorRangeUnit u = new TGDBDoorRangeUnit();
			u.setLanguage(unit.getLanguage());
			u.setNameType(unit.getNameType());

			List<TGDBDoorRangeSegment> segments = new ArrayList<TGDBDoorRangeSegment>();
			for (TGDBDoorRangeSegment segment : unit.getSegments()) {
				// equals is called on the non-null side argument, so a segment with a null side is
				// simply left out.
				if (side.equals(segment.getSide())) {
					segments.add(segment);
				}
			}
			u.setSegments(segments);
			u.setRangeType(unit.getRangeType());
			u.setIdentification(unit.getIdentification());

			units.add(u);
		}

		out.setDoorRangeUnits(units);
		out.setRST(doorRange.getRST());
		out.setRT(doorRange.getRT());
		out.setTF(doorRange.getTF());

		return out;
	}

	/**
	 * Filter door ranges with record id, only keep units like A3:addr:total
	 * 
	 * @param doorRanges
	 * @param recordId
	 * @return
	 */
	public static List<TGDBDoorRange> getDoorRangeById(
			List<TGDBDoorRange> doorRanges, String recordId) {

		List<TGDBDoorRange> out = new ArrayList<TGDBDoorRange>();

		for (TGDBDoorRange doorRange : doorRanges) {
			List<TGDBDoorRangeUnit> newRU = new ArrayList<TGDBDoorRangeUnit>();
			for (TGDBDoorRangeUnit ru : doorRange.getDoorRangeUnits()) {
				// The prefix is recordId plus ":addr", matched ignoring case; with recordId "A3",
				// "a3:addr:total" is kept while "A3:name" and "A30:addr" are not.
				if (StringUtils.startsWithIgnoreCase(ru.getIdentification(),
						recordId + ":addr")) {
					newRU.add(ru);
				}
			}
			// in case, all units belong to current record
			if (newRU.size() == doorRange.getDoorRangeUnits().size()) {
				out.add(doorRange);
			} else {
				TGDBDoorRange newDoorRange = new TGDBDoorRange();
				newDoorRange.setDoorRangeUnits(newRU);
				newDoorRange.setTF(doorRange.getTF());
				newDoorRange.setRST(doorRange.getRST());
				newDoorRange.setRT(doorRange.getRT());
				newDoorRange.setShapePoints(doorRange.getShapePoints());
				newDoorRange.setUniDBiD(doorRange.getUniDBiD());

				out.add(newDoorRange);
			}
		}

		return out;
	}

	/**
	 * Find door range segments on which given door is on
	 * 
	 * @param doorRange
	 * @param door
	 * @return
	 */
	public static List<TGDBDoorRangeSegment> findDoorRangeSegment(
			TGDBDoorRange doorRange, String door) {
		// A null range or blank door gives an immutable empty list.
		if (doorRange == null || StringUtils.isBlank(door)) {
			return Collections.emptyList();
		}

		int receivedOne = TnGeoStringUtils.toIntegerDoor(door);
		// A door that converts to zero or less also gives an empty list.
		if (receivedOne <= 0) {
			return Collections.emptyList();
		}

		List<TGDBDoorRangeSegment> out = new ArrayList<TGDBDoorRangeSegment>();

		// Segments from all units are scanned, so the result may hold matches from several units
		// and sides.
		for (TGDBDoorRangeUnit unit : doorRange.getDoorRangeUnits()) {
			for (TGDBDoorRangeSegment segment : unit.getSegments()) {

				// The span is normalised with min and max, so a segment listed from "20" down to
				// "10" still covers doors 10 through 20 with both ends included; door "12" matches
				// it.
				int p1 = Math.min(
						TnGeoStringUtils.toIntegerDoor(segment.getStart()),
						TnGeoStringUtils.toIntegerDoor(segment.getEnd()));

				int p2 = Math.max(
						TnGeoStringUtils.toIntegerDoor(segment.getStart()),
						TnGeoStringUtils.toIntegerDoor(segment.getEnd()));
				if (receivedOne == p1 || receivedOne == p2
						|| (receivedOne > p1 && receivedOne < p2)) {
					out.add(segment);
				}

			}
		}

		return out;
	}

}
