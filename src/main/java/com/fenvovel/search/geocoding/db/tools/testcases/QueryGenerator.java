/*
 * Turns a query pattern's format string into a test query by replacing placeholder tokens with
 * names taken from either an admin-center record or an address record. Both generateByPattern
 * overloads first choose a locale: the record's first official locale when the pattern language is
 * "def", otherwise the locale built from the pattern's language. That locale selects the localized
 * street or admin entries, and a translated name is used when the pattern has a translation
 * language. Tokens are replaced in a fixed order through replace, which logs each "token=value;"
 * pair into one StringBuilder that becomes the result's tags. The result also carries the locale,
 * anchor point, ID and case type.
 */
package com.fenvovel.search.geocoding.db.tools.testcases;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAddressPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRange;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRangeSegment;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRangeUnit;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBTransName;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminType;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoStreet;
import com.fenvovel.search.geocoding.db.utils.LocaleUtils;
import com.fenvovel.search.geocoding.db.utils.TnGeoObjUtils;

import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class QueryGenerator {
	private static Logger logger = Logger.getLogger(QueryGenerator.class);

	/**
	 * Builds a string from the first character of each whitespace-separated word, so "Main Street"
	 * gives "MS". If any word contains a non-letter, as in "5th Ave", the whole result is "", and
	 * callers treat that as a missing value.
	 */
	private static String getSZM(String wholeName) {
		String[] wordArray = StringUtils.split(wholeName);
		String res = "";

		for (String word : wordArray) {
			if (!StringUtils.isAlpha(word)) {
				return "";
			}

			res += StringUtils.substring(word, 0, 1);
		}

		return res;
	}

	/**
	 * Returns the first translated name whose language-code enum name equals lang, ignoring case.
	 * Returns "" when nothing matches. Callers pass lang already upper-cased.
	 */
	private static String getNameByLanguage(List<TGDBTransName> transNames, String lang) {
		for (TGDBTransName tmpName : transNames) {
			if (StringUtils.equalsIgnoreCase(tmpName.getLangCode().name(), lang)) {
				return tmpName.getTransName();
			}
		}

		return "";
	}

	/**
	 * Returns null only when the record or the pattern is null. Any other missing piece yields a
	 * result whose query is an "[Error]: ..." message and whose fields other than the pattern stay
	 * unset. This overload handles only <state>, <county>, <city>, <locality> and <zip>.
	 */
	public static TestCaseResult generateByPattern(TnGeoAdminCenterRecord adminCenter, QueryPattern pattern, TnGeoCountry country) {
		if (adminCenter == null || pattern == null) {
			return null;
		}
		GeoCode anchor = adminCenter.getPoint();
		TestCaseResult res = new TestCaseResult();
		res.setPattern(pattern.getFormat());

		Locale locale = null;

		// "def" is matched case-insensitively. Every other value goes to LocaleUtils.locale.
		if (StringUtils.equalsIgnoreCase(pattern.getLanguage(), "def")) {
			List<Locale> officialLocales = LocaleUtils.officialLocalesForAdmin(adminCenter);
			if (CollectionUtils.isEmpty(officialLocales)) {
				res.setQuery("[Error]: No official locale for whole address.");
				return res;
			}

			locale = officialLocales.get(0);
		} else {
			locale = LocaleUtils.locale(pattern.getLanguage());
		}

		String qryText = pattern.getFormat();
		StringBuilder tags = new StringBuilder();

		// Each admin level follows the same steps: filter the record's names by locale, then take
		// the first entry's name, or its translation when the pattern has a translation language.
		// Processing stops with an error result if the filtered list is empty or the chosen name
		// is blank.
		if (StringUtils.contains(qryText, "<state>")) {
			List<TnGeoAdminRecord> tnGeoState = LocaleUtils.getByLocaleAdmin(adminCenter.getStateNames(), locale);
			if (CollectionUtils.isEmpty(tnGeoState)) {
				res.setQuery("[Error]: No state.");
				return res;
			}

			String state = getAdminName(tnGeoState, pattern.getTraLanguage());
			if (StringUtils.isBlank(state)) {
				res.setQuery("[Error]: No state.");
				return res;
			}
			qryText = replace(qryText, "<state>", state, tags);
		}

		if (StringUtils.contains(qryText, "<county>")) {
			List<TnGeoAdminRecord> tnGeoCnty = LocaleUtils.getByLocaleAdmin(adminCenter.getCountyNames(), locale);
			if (CollectionUtils.isEmpty(tnGeoCnty)) {
				res.setQuery("[Error]: No county.");
				return res;
			}
			String cnty = getAdminName(tnGeoCnty, pattern.getTraLanguage());
			if (StringUtils.isBlank(cnty)) {
				res.setQuery("[Error]: No county.");
				return res;
			}
			qryText = replace(qryText, "<county>", cnty, tags);
		}

		if (StringUtils.contains(qryText, "<city>")) {
			List<TnGeoAdminRecord> tnGeoCity = LocaleUtils.getByLocaleAdmin(adminCenter.getCityNames(), locale);
			if (CollectionUtils.isEmpty(tnGeoCity)) {
				res.setQuery("[Error]: No city.");
				return res;
			}

			String city = getAdminName(tnGeoCity, pattern.getTraLanguage());
			if (StringUtils.isBlank(city)) {
				res.setQuery("[Error]: No city.");
				return res;
			}
			qryText = replace(qryText, "<city>", city, tags);
		}

		if (StringUtils.contains(qryText, "<locality>")) {
			List<TnGeoAdminRecord> tnGeoLocality = LocaleUtils.getByLocaleAdmin(adminCenter.getLocality(), locale);
			if (CollectionUtils.isEmpty(tnGeoLocality)) {
				res.setQuery("[Error]: No locality.");
				return res;
			}

			String locality = getAdminName(tnGeoLocality, pattern.getTraLanguage());
			if (StringUtils.isBlank(locality)) {
				res.setQuery("[Error]: No locality.");
				return res;
			}

			qryText = replace(qryText, "<locality>", locality, tags);
		}

		// The first rich postal code, when any exist, takes precedence over the plain postal code.
		// A plain code "A" with rich codes ["B"] yields "B".
		if (StringUtils.contains(qryText, "<zip>")) {
			String zip = adminCenter.getPostalCode();
			if (CollectionUtils.isNotEmpty(adminCenter.getRichPostalCodes())) {
				zip = adminCenter.getRichPostalCodes().get(0);
			}
			if (StringUtils.isBlank(zip)) {
				res.setQuery("[Error]: No zip.");
				return res;
			}
			qryText = replace(qryText, "<zip>", zip, tags);
		}

		// At most one comma is stripped from each end, and only before trimming. So ", Berlin,"
		// becomes "Berlin", but " ,Berlin" keeps its comma because the text starts with a space.
		if (StringUtils.startsWith(qryText, ",")) {
			qryText = StringUtils.removeStart(qryText, ",");
		}
		if (StringUtils.endsWith(qryText, ",")) {
			qryText = StringUtils.removeEnd(qryText, ",");
		}
		qryText = qryText.trim();

		res.setPattern(pattern.getFormat());
		// Joins the chosen language with the country's ISO2 name through Locale.toString, so "de"
		// and "DE" give "de_DE".
		res.setLocale(new Locale(locale.getLanguage(), country.getIso2Name()).toString());
		res.setAnchorPoint(anchor);
		res.setQuery(qryText);
		res.setTags(tags.toString());
		res.setTagID(generateID(adminCenter.getTngeoId().intValue()));
		// Any admin type other than locality, city or postal code maps to UNKNOWN.
		if (TnGeoAdminType.LOCALITY.equals(adminCenter.getAdminType())) {
			res.setCaseType(TestCaseResult.CaseType.LOCALITY_CENTER);
		} else if (TnGeoAdminType.CITY.equals(adminCenter.getAdminType())) {
			res.setCaseType(TestCaseResult.CaseType.CITY_CENTER);
		} else if (TnGeoAdminType.POSTAL_CODE.equals(adminCenter.getAdminType())) {
			res.setCaseType(TestCaseResult.CaseType.ZIP_CENTER);
		} else {
			res.setCaseType(TestCaseResult.CaseType.UNKNOWN);
		}

		return res;
	}

	/**
	 * Unlike the admin-center overload, this one returns null for every missing piece, including
	 * an empty list of official streets. The one exception is a locale that cannot be chosen,
	 * which returns an "[Error]" result. Cross tokens are filled from crossRecord.
	 */
	public static TestCaseResult generateByPattern(TnGeoAddressRecord addr_record, TnGeoAddressRecord crossRecord, QueryPattern

	pattern, TnGeoCountry country) {
		if (addr_record == null || pattern == null) {
			return null;
		}
		if (CollectionUtils.isEmpty(addr_record.getOfficialTnGeoStreets())) {
			return null;
		}

		String anchorDoor = "";
		GeoCode anchor = null;
		// Only under the "def" language does the first address point supply the door and anchor.
		// Otherwise both start empty and may later be taken from the street's door ranges.
		if (StringUtils.equalsIgnoreCase(pattern.getLanguage(), "def") && CollectionUtils.isNotEmpty(addr_record.getAddressPointList())) {
			anchorDoor = addr_record.getAddressPointList().get(0).getPointUnit().getDoor();
			anchor = addr_record.getAddressPointList().get(0).getDisplayPoint();

		}

		TestCaseResult res = new TestCaseResult();
		res.setPattern(pattern.getFormat());

		Locale locale = null;

		if (StringUtils.equalsIgnoreCase(pattern.getLanguage(), "def")) {
			List<Locale> officialLocales = LocaleUtils.officialLocales(addr_record);
			if (CollectionUtils.isEmpty(officialLocales)) {
				res.setQuery("[Error]: No official locale for whole address.");
				return res;
			}

			locale = officialLocales.get(0);
		} else {
			locale = LocaleUtils.locale(pattern.getLanguage());
		}

		String qryText = pattern.getFormat();
		StringBuilder tags = new StringBuilder();

		// <door> is replaced only inside the street blocks. A pattern with <door> but no street
		// token keeps the literal "<door>" text.
		if (StringUtils.contains(qryText, "<street>")) {
			List<TnGeoStreet> tnStreet = LocaleUtils.getByLocaleStreet(addr_record.getTnGeoStreets(), locale);
			if (CollectionUtils.isEmpty(tnStreet)) {
				return null;
			}
			String street = getStreetName(tnStreet, pattern.getTraLanguage());
			if (StringUtils.isBlank(street)) {
				return null;
			}
			qryText = replace(qryText, "<street>", street, tags);

			// With no door yet, findADoor scans the first localized street's door ranges. The
			// anchor becomes the first shape point of the first door range, but only if that range
			// and its shape points exist.
			if (StringUtils.isBlank(anchorDoor)) {
				anchorDoor = findADoor(tnStreet.get(0).getDoorRanges());
				if (CollectionUtils.isNotEmpty(tnStreet.get(0).getDoorRanges())
						&& CollectionUtils.isNotEmpty(tnStreet.get(0).getDoorRanges().get(0).getShapePoints())) {
					anchor = tnStreet.get(0).getDoorRanges().get(0).getShapePoints().get(0).getPoint();
				}
			}
			if (StringUtils.contains(qryText, "<door>")) {
				if (StringUtils.isBlank(anchorDoor)) {
					return null;
				}
				qryText = replace(qryText, "<door>", anchorDoor, tags);
			}
		}

		// Repeats the street lookup but substitutes initials from getSZM. When <street> was also
		// present, <door> has already been replaced, so the door check below finds nothing left to
		// replace.
		if (StringUtils.contains(qryText, "<szm_street>")) {
			List<TnGeoStreet> tnStreet = LocaleUtils.getByLocaleStreet(addr_record.getTnGeoStreets(), locale);

			if (CollectionUtils.isEmpty(tnStreet)) {
				return null;
			}
			String szm = getSZM(getStreetName(tnStreet, pattern.getTraLanguage()));

			if (StringUtils.isBlank(szm)) {
				return null;
			}
			qryText = replace(qryText, "<szm_street>", szm, tags);

			if (StringUtils.isBlank(anchorDoor)) {
				anchorDoor = findADoor(tnStreet.get(0).getDoorRanges());
				if (CollectionUtils.isNotEmpty(tnStreet.get(0).getDoorRanges())
						&& CollectionUtils.isNotEmpty(tnStreet.get(0).getDoorRanges().get(0).getShapePoints())) {
					anchor = tnStreet.get(0).getDoorRanges().get(0).getShapePoints().get(0).getPoint();
				}
			}
			if (StringUtils.contains(qryText, "<door>")) {
				if (StringUtils.isBlank(anchorDoor)) {
					return null;
				}
				qryText = replace(qryText, "<door>", anchorDoor, tags);
			}
		}

		// Cross tokens use the second record's streets, filtered by the same locale as the main
		// address.
		if (StringUtils.contains(qryText, "<cross>")) {
			if (crossRecord == null) {
				return null;
			}

			List<TnGeoStreet> tnCrossStreet = LocaleUtils.getByLocaleStreet(crossRecord.getTnGeoStreets(), locale);

			if (CollectionUtils.isEmpty(tnCrossStreet)) {
				return null;
			}
			String cross = getStreetName(tnCrossStreet, pattern.getTraLanguage());
			if (StringUtils.isBlank(cross)) {
				return null;
			}
			qryText = replace(qryText, "<cross>", cross, tags);
		}

		if (StringUtils.contains(qryText, "<szm_cross>")) {
			if (crossRecord == null) {
				return null;
			}

			List<TnGeoStreet> tnCrossStreet = LocaleUtils.getByLocaleStreet(crossRecord.getTnGeoStreets(), locale);
			if (CollectionUtils.isEmpty(tnCrossStreet)) {
				return null;
			}
			String cross = getSZM(getStreetName(tnCrossStreet, pattern.getTraLanguage()));
			if (StringUtils.isBlank(cross)) {
				return null;
			}
			qryText = replace(qryText, "<szm_cross>", cross, tags);
		}

		// The admin levels repeat the admin-center overload's steps, except that failures return
		// null.
		if (StringUtils.contains(qryText, "<state>")) {
			List<TnGeoAdminRecord> tnGeoState = LocaleUtils.getByLocaleAdmin(addr_record.getStateNames(), locale);
			if (CollectionUtils.isEmpty(tnGeoState)) {
				return null;
			}
			String state = getAdminName(tnGeoState, pattern.getTraLanguage());
			if (StringUtils.isBlank(state)) {
				return null;
			}
			qryText = replace(qryText, "<state>", state, tags);
		}
		if (StringUtils.contains(qryText, "<county>")) {
			List<TnGeoAdminRecord> tnGeoCnty = LocaleUtils.getByLocaleAdmin(addr_record.getCountyNames(), locale);
			if (CollectionUtils.isEmpty(tnGeoCnty)) {
				return null;
			}
			String cnty = getAdminName(tnGeoCnty, pattern.getTraLanguage());
			if (StringUtils.isBlank(cnty)) {
				return null;
			}
			qryText = replace(qryText, "<county>", cnty, tags);
		}
		if (StringUtils.contains(qryText, "<city>")) {
			List<TnGeoAdminRecord> tnGeoCity = LocaleUtils.getByLocaleAdmin(addr_record.getCityNames(), locale);
			if (CollectionUtils.isEmpty(tnGeoCity)) {
				return null;
			}
			String city = getAdminName(tnGeoCity, pattern.getTraLanguage());
			if (StringUtils.isBlank(city)) {
				return null;
			}
			qryText = replace(qryText, "<city>", city, tags);
		}

		if (StringUtils.contains(qryText, "<locality>")) {
			List<TnGeoAdminRecord> tnGeoLocality = LocaleUtils.getByLocaleAdmin(addr_record.getLocality(), locale);
			if (CollectionUtils.isEmpty(tnGeoLocality)) {
				return null;
			}
			String locality = getAdminName(tnGeoLocality, pattern.getTraLanguage());
			if (StringUtils.isBlank(locality)) {
				return null;
			}
			qryText = replace(qryText, "<locality>", locality, tags);
		}

		if (StringUtils.contains(qryText, "<zip>")) {
			String zip = addr_record.getPostalCode();
			if (CollectionUtils.isNotEmpty(addr_record.getRichPostalCodes())) {
				zip = addr_record.getRichPostalCodes().get(0);
			}
			if (StringUtils.isBlank(zip)) {
				return null;
			}
			qryText = replace(qryText, "<zip>", zip, tags);
		}

		// Same comma and whitespace trimming as in the admin-center overload.
		if (StringUtils.startsWith(qryText, ",")) {
			qryText = StringUtils.removeStart(qryText, ",");
		}
		if (StringUtils.endsWith(qryText, ",")) {
			qryText = StringUtils.removeEnd(qryText, ",");
		}
		qryText = qryText.trim();

		res.setLocale(new Locale(locale.getLanguage(), country.getIso2Name()).toString());
		res.setAnchorPoint(anchor);
		res.setQuery(qryText);
		res.setTags(tags.toString());
		res.setCaseType(TnGeoObjUtils.isHighWay(addr_record) ? TestCaseResult.CaseType.HIGHWAY : TestCaseResult.CaseType.LOCAL_WAY);
		// With a cross token in the format, the ID joins both record ids, so 101 and 202 give
		// "101_202". crossRecord is non-null here because the cross branches above return null
		// when it is missing. Otherwise the ID is the address record's id alone.
		if (StringUtils.contains(pattern.getFormat(), "<cross>") || StringUtils.contains(pattern.getFormat(), "<szm_cross>")) {
			res.setTagID(generateID(addr_record.getTngeoId().intValue(), crossRecord.getTngeoId().intValue()));
		} else {
			if (StringUtils.contains(pattern.getFormat(), "<door>")) {
				res.setTagID(generateID(addr_record.getTngeoId().intValue()));
			} else {
				res.setTagID(generateID(addr_record.getTngeoId().intValue()));
			}
		}

		return res;
	}

	/**
	 * Expects a non-empty list, which callers check first. A blank traLang gives the first
	 * street's primary name. Otherwise the method returns that street's translation in the
	 * upper-cased language, or "" when there is none.
	 */
	private static String getStreetName(List<TnGeoStreet> street, String traLang) {
		if (StringUtils.isBlank(traLang)) {
			return street.get(0).getStreetName().getName();
		} else {
			return getNameByLanguage(street.get(0).getStreetName().getTransNames(), traLang.toUpperCase());
		}
	}

	/**
	 * Same selection as getStreetName, applied to the first admin record's name.
	 */
	private static String getAdminName(List<TnGeoAdminRecord> admin, String traLang) {
		if (StringUtils.isBlank(traLang)) {
			return admin.get(0).getName().getName();
		} else {
			return getNameByLanguage(admin.get(0).getName().getTransNames(), traLang.toUpperCase());
		}
	}

	/**
	 * Walks ranges, units and segments in order. It returns the first segment start that is
	 * neither the literal text "null" (in any case) nor blank. If none qualifies, it returns the
	 * blank start examined last, or "" when there were no segments.
	 */
	private static String findADoor(List<TGDBDoorRange> doorRanges) {
		String door = "";
		for (TGDBDoorRange doorRange : doorRanges) {
			for (TGDBDoorRangeUnit unit : doorRange.getDoorRangeUnits()) {
				for (TGDBDoorRangeSegment seg : unit.getSegments()) {
					if (StringUtils.equalsIgnoreCase(seg.getStart(), "null")) {
						continue;
					}
					door = seg.getStart();
					if (StringUtils.isNotBlank(door)) {
						return door;
					}
				}
			}
		}
		return door;
	}

	/**
	 * A blank replacement becomes "". Every occurrence of the token is replaced, but the tag is
	 * logged once per call and only when the token was present, for example "<city>=Berlin;".
	 */
	private static String replace(String text, String searchString, String replacement, StringBuilder tag) {
		if (StringUtils.isBlank(replacement)) {
			replacement = "";
		}
		if (StringUtils.contains(text, searchString)) {
			text = StringUtils.replace(text, searchString, replacement);
			tag.append(searchString).append("=").append(replacement).append(";");
		}
		return text;
	}

	private static String generateID(int recordID) {
		return Integer.toString(recordID);
	}

	/**
	 * A blank tag gives the record id alone. Otherwise the result is "tag_recordID", so ("A", 7)
	 * gives "A_7".
	 */
	private static String generateID(int recordID, String tag) {
		if (StringUtils.isBlank(tag)) {
			return Integer.toString(recordID);
		}

		return tag + "_" + recordID;
	}

	/**
	 * Joins the two ids with an underscore, as "recordID_tag".
	 */
	private static String generateID(int recordID, int tag) {
		return recordID + "_" + tag;
	}
}
