/*
 * Turns delimited text files into geocoding records. Street lines become address records, grouped
 * under a hash of their admin names, postal code and street name. Cross-street lines then link
 * pairs of those grouped records through shared intersection points, and each group is merged into
 * one record. Zip-center and city-center lines become admin-center records that carry admin
 * levels, a point and ids numbered in file order.
 */
package com.fenvovel.search.geocoding.db.adaptor;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.LatLon;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.address.common.io.LineReader;
import com.fenvovel.address.common.utils.HashingUtil;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRange;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRangeSegment;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRangeUnit;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBNameType;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBSide;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminLevel;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminType;
import com.fenvovel.search.geocoding.db.utils.StringEscapeHelper;
import com.fenvovel.search.geocoding.db.utils.TGDBWayUtils;
import com.fenvovel.search.geocoding.db.utils.TnGeoCollectionUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Has no instance state; each public read method opens its own LineReader on the file it is given,
 * so calls do not depend on each other.
 */
public class RawDataReader
{

	private static Logger logger = Logger.getLogger(RawDataReader.class);
	
	/**
	 * scale of the integer coordinates (one million)
	 */
	public static final int TEN_E6 = 1000000;

	/**
	 * read address records from the street and cross street files(in adapter data format)
	 *
	 * @param streetFile      street file
	 * @param crossStreetFile cross street file
	 * @return the address records
	 */
	public List<TnGeoAddressRecord> readAddressRecord(File streetFile, File crossStreetFile)
	{
		// Both files are required because cross streets can only be matched against records read
		// from the street file; if either is null, nothing is read.
		if (null == streetFile || null == crossStreetFile)
		{
			logger.error("The street file or cross street file is null.");
			return Collections.emptyList();
		}

		// Key is the record's id hash code, so street lines with the same nonblank admins, postal
		// code and official name, ignoring case and outer spaces, share one list and are merged at
		// the end.
		Map<Long, List<TnGeoAddressRecord>> dup = new HashMap<Long, List<TnGeoAddressRecord>>();

		LineReader lineReader = new LineReader(streetFile);
		while (lineReader.hasNext())
		{
			String line = lineReader.nextLine();
			if (StringUtils.isBlank(line))
			{
				continue;
			}

			// The country is fixed to US for every street line; it feeds the L1 admin name.
			TnGeoAddressRecord record = toAddressRecord(line, TnGeoCountry.US);
			if (null == record)
			{
				continue;
			}

			if (dup.containsKey(record.getIdHashCode()))
			{
				dup.get(record.getIdHashCode()).add(record);
			}
			else
			{
				List<TnGeoAddressRecord> list = new ArrayList<TnGeoAddressRecord>();
				list.add(record);
				dup.put(record.getIdHashCode(), list);
			}
		}

		// This pass must run after the street pass, because mappingCrossStreet only links streets
		// already present in dup.
		lineReader = new LineReader(crossStreetFile);
		while (lineReader.hasNext())
		{
			String line = lineReader.nextLine();
			if (StringUtils.isBlank(line)) continue;

			mappingCrossStreet(line, dup);
		}

		List<TnGeoAddressRecord> recordList = new ArrayList<TnGeoAddressRecord>();
		for (Map.Entry<Long, List<TnGeoAddressRecord>> m : dup.entrySet())
		{
			// Yields one merged record per distinct hash, in HashMap iteration order, not file
			// order.
			recordList.add(TGDBWayUtils.merge(m.getValue()));
		}
		return recordList;
	}

	/**
	 * read zip  admin center records from the specified file
	 *
	 * @param zipCenterFile the zip center adapter file
	 * @return record list
	 */
	public List<TnGeoAdminCenterRecord> readZipCenterRecord(File zipCenterFile)
	{
		// A null file yields an empty list instead of an exception.
		if (null == zipCenterFile)
		{
			logger.error("Can't find the zip center file."); //NON-NLS
			return Collections.emptyList();
		}
		LineReader lineReader = new LineReader(zipCenterFile);

		List<TnGeoAdminCenterRecord> records = new ArrayList<TnGeoAdminCenterRecord>();

		// Ids start at 10000 and grow by one only for accepted lines, so skipped lines use up no
		// id.
		int tngeoID = 10000;
		while (lineReader.hasNext())
		{
			String line = lineReader.nextLine();
			if (StringUtils.isBlank(line)) continue;


			// splitPreserveAllTokens keeps empty fields, so "03101!!!Concord!NH!USA" still has six
			// tokens; lines that fail the six-field check are logged and skipped.
			String[] str = StringUtils.splitPreserveAllTokens(line, "!");
			if (!TnGeoCollectionUtils.isSpecifiedLengthArray(str, 6))
			{
				logger.error("Wrong zip center format: " + line); //NON-NLS
				continue;
			}

			String zipCode = str[0];
			String latitude = str[1];
			String longitude = str[2];
			String city = removeESC(str[3]);
			String state = removeESC(str[4]);
			String country = str[5];

			// Coordinates are integers scaled by one million, e.g. 43207178 becomes 43.207178;
			// NumberUtils.toInt returns 0 for a non-numeric field, so a bad coordinate becomes 0.0
			// rather than failing.
			GeoCode geoCode = new GeoCode(latLonDelarge1E6(NumberUtils.toInt(latitude)),
					latLonDelarge1E6(NumberUtils.toInt(longitude)));

			TnGeoCountry country1 = TnGeoCountry.parse(country);

			TnGeoAdminCenterRecord centerRecord = new TnGeoAdminCenterRecord();
			if (StringUtils.isNotBlank(state))
			{
				// A state is stored as an abbreviation at L2, a city as a full name at L4; blank
				// values leave that level unset.
				TGDBAttributeName name = new TGDBAttributeName(state, ACLanguage.ENGLISH.getLanguage(), TGDBNameType.ON);
				name.setForm(TGDBAttributeName.Form.ABBR);
				TnGeoAdminRecord adminL2 = new TnGeoAdminRecord(name, TnGeoAdminLevel.L2);
				List<TnGeoAdminRecord> adminL2s = new ArrayList<TnGeoAdminRecord>();
				adminL2s.add(adminL2);
				centerRecord.setAdminL2(adminL2s);
			}

			if (StringUtils.isNotBlank(city))
			{
				TGDBAttributeName name = new TGDBAttributeName(city, ACLanguage.ENGLISH.getLanguage(), TGDBNameType.ON);
				name.setForm(TGDBAttributeName.Form.FULL);
				TnGeoAdminRecord adminL4 = new TnGeoAdminRecord(name, TnGeoAdminLevel.L4);
				List<TnGeoAdminRecord> adminL4s = new ArrayList<TnGeoAdminRecord>();
				adminL4s.add(adminL4);
				centerRecord.setAdminL4(adminL4s);
			}

			List<TnGeoAdminRecord> adminL1 = new ArrayList<TnGeoAdminRecord>();
			adminL1.add(new TnGeoAdminRecord(
							new TGDBAttributeName(country1.getIso3Name(), ACLanguage.ENGLISH.getLanguage(), TGDBNameType.ON),
							TnGeoAdminLevel.L1));
			centerRecord.setAdminL1(adminL1);

			List<TGDBAttributeName> officialNames = new ArrayList<TGDBAttributeName>();
			// The zip code serves as both the official name and the postal code of the center.
			officialNames.add(new TGDBAttributeName(zipCode, ACLanguage.ENGLISH.getLanguage(), TGDBNameType.ON));
			centerRecord.setOfficialNames(officialNames);
			centerRecord.setCountry(country1);
			centerRecord.setPoint(geoCode);
			centerRecord.setAdminType(TnGeoAdminType.POSTAL_CODE);
			centerRecord.setTngeoId(new BigDecimal(tngeoID++));
			centerRecord.setPostalCode(zipCode);
			records.add(centerRecord);
		}
		return records;
	}

	/**
	 * read city admin center records from the specified file
	 *
	 * @param cityCenterFile the city center adapter file
	 * @return record list
	 */
	public List<TnGeoAdminCenterRecord> readCityCenterRecord(File cityCenterFile)
	{
		if (null == cityCenterFile)
		{
			logger.error("The city center file is invalid."); //NON-NLS
			return Collections.emptyList();
		}
		LineReader lineReader = new LineReader(cityCenterFile);

		List<TnGeoAdminCenterRecord> records = new ArrayList<TnGeoAdminCenterRecord>();

		// City ids start at 1000000, above the zip-center starting value of 10000.
		int tngeoID = 1000000;
		while (lineReader.hasNext())
		{
			String line = lineReader.nextLine();
			if (StringUtils.isBlank(line)) continue;


			String[] str = StringUtils.splitPreserveAllTokens(line, "!");
			if (!TnGeoCollectionUtils.isSpecifiedLengthArray(str, 6))
			{
				logger.error("Wrong city center format: " + line); //NON-NLS
				continue;
			}

			String city = removeESC(str[0]);
			String latitude = str[1];
			String longitude = str[2];
			String zipCode = str[3];
			String state = removeESC(str[4]);
			String country = str[5];

			GeoCode geoCode = new GeoCode(latLonDelarge1E6(NumberUtils.toInt(latitude)),
					latLonDelarge1E6(NumberUtils.toInt(longitude)));

			TnGeoCountry country1 = TnGeoCountry.parse(country);

			TnGeoAdminCenterRecord centerRecord = new TnGeoAdminCenterRecord();
			if (StringUtils.isNotBlank(state))
			{
				TGDBAttributeName name = new TGDBAttributeName(state, ACLanguage.ENGLISH.getLanguage(), TGDBNameType.ON);
				name.setForm(TGDBAttributeName.Form.ABBR);
				TnGeoAdminRecord adminL2 = new TnGeoAdminRecord(name, TnGeoAdminLevel.L2);
				List<TnGeoAdminRecord> adminL2s = new ArrayList<TnGeoAdminRecord>();
				adminL2s.add(adminL2);
				centerRecord.setAdminL2(adminL2s);
			}

			if (StringUtils.isNotBlank(city))
			{
				// The same name object is used both as the official name and in the L4 admin
				// record.
				List<TGDBAttributeName> officialNames = new ArrayList<TGDBAttributeName>();

				TGDBAttributeName name = new TGDBAttributeName(city, ACLanguage.ENGLISH.getLanguage(), TGDBNameType.ON);
				name.setForm(TGDBAttributeName.Form.FULL);
				officialNames.add(name);
				centerRecord.setOfficialNames(officialNames);

				TnGeoAdminRecord adminL4 = new TnGeoAdminRecord(name, TnGeoAdminLevel.L4);
				List<TnGeoAdminRecord> adminL4s = new ArrayList<TnGeoAdminRecord>();
				adminL4s.add(adminL4);
				centerRecord.setAdminL4(adminL4s);
			}

			List<TnGeoAdminRecord> adminL1 = new ArrayList<TnGeoAdminRecord>();
			adminL1.add(new TnGeoAdminRecord(
							new TGDBAttributeName(country1.getIso3Name(), ACLanguage.ENGLISH.getLanguage(), TGDBNameType.ON),
							TnGeoAdminLevel.L1));
			centerRecord.setAdminL1(adminL1);
			centerRecord.setPoint(geoCode);
			centerRecord.setCountry(country1);
			centerRecord.setAdminType(TnGeoAdminType.CITY);
			// Each accepted city line uses two consecutive ids: the first as its tngeo id, the
			// next as its only uniDB id, e.g. 1000000 and 1000001 for the first line, 1000002 and
			// 1000003 for the second.
			centerRecord.setTngeoId(new BigDecimal(tngeoID++));
			records.add(centerRecord);

			Set<BigDecimal> uniDBIDs = new HashSet<BigDecimal>();
			uniDBIDs.add(new BigDecimal(tngeoID++));
			centerRecord.setUniDBIDs(uniDBIDs);
		}
		return records;
	}

	/**
	 * Parses one cross-street line, rebuilds the two street keys the way toAddressRecord builds
	 * idHashCode, and when both streets are found records each street's tngeo id, with the shared
	 * points, in the other street's intersection map.
	 */
	private void mappingCrossStreet(String line, Map<Long, List<TnGeoAddressRecord>> dup)
	{
		String[] strings = StringUtils.splitPreserveAllTokens(line, "|");

		// fields: 2 = admins ("!"-separated), 3 = key part, 4/5 = the two street names,
		// 6 = first cross point, 7 = further cross points ("!"-separated)
		if (!TnGeoCollectionUtils.isSpecifiedLengthArray(strings, 8))
		{
			logger.error("Error crosst street format: " + line); //NON-NLS
			return;
		}

		String admins = strings[2];
		if (StringUtils.isBlank(admins))
		{
			logger.error("The admin are empty. " + line);
			return;
		}

		// Needs exactly six admin fields, the same shape as on street lines.
		String[] adminArr = StringUtils.splitPreserveAllTokens(admins, "!");
		if (!TnGeoCollectionUtils.isSpecifiedLengthArray(adminArr, 6))
		{
			logger.error("Error Admin Format. " + line);
			return;
		}

		StringBuilder adminSB = new StringBuilder();
		// Index 5 is left out, as toAddressRecord leaves adminArr[5] out of its key; each nonblank
		// admin is followed by its index, e.g. "NH", "", "Concord" gives "NH0Concord2".
		for (int i = 0; i < adminArr.length - 1; i++)
		{
			if (StringUtils.isNotBlank(adminArr[i]))
			{
				adminSB.append(adminArr[i]).append(i);
			}
		}
		// Field 3 sits where the postal code sits in the street key.
		adminSB.append(strings[3]);
		String point1 = strings[6];
		String point2 = strings[7];

		Set<TGDBPoint> tgdbPoints = new HashSet<TGDBPoint>();
		// The first cross point is required; further points are read only when it is present. All
		// points get id 0.
		if (StringUtils.isNotBlank(point1))
		{
			LatLon latLon = new LatLon(point1);
			TGDBPoint p = new TGDBPoint(new BigDecimal(0), new GeoCode(latLon));
			tgdbPoints.add(p);

			if (StringUtils.isNotBlank(point2))
			{
				for (String str : StringUtils.split(point2, "!"))
				{
					LatLon latLon1 = new LatLon(str);
					TGDBPoint p1 = new TGDBPoint(new BigDecimal(0), new GeoCode(latLon1));
					tgdbPoints.add(p1);
				}
			}
		}
		else
		{
			// Without a first point the line is dropped, leaving both streets unlinked.
			logger.error("the first cross point is empty. " + line);
			return;
		}

		// the hash keys are built the same way as the street records' id hash codes
		StringBuilder builder = new StringBuilder(adminSB);
		// Names are unescaped and the key lowercased and trimmed exactly as in toAddressRecord;
		// any difference would give another hash and the street would not be found.
		builder.append(removeESC(strings[4]));
		long longhashCodeA = HashingUtil.encodeMD5(builder.toString().toLowerCase().trim());
		builder = new StringBuilder(adminSB);
		builder.append(removeESC(strings[5]));
		long longhashCodeB = HashingUtil.encodeMD5(builder.toString().toLowerCase().trim());

		// If either street was not read from the street file, the line is ignored without logging.
		if (!dup.containsKey(longhashCodeA) || !dup.containsKey(longhashCodeB))
		{
			return;
		}

		if (CollectionUtils.isEmpty(dup.get(longhashCodeA)) || CollectionUtils.isEmpty(dup.get(longhashCodeB)))
		{
			logger.error("Exception: the list is empty.");
			return;
		}

		// Only the first record of each group is linked; other records in the group get no entry
		// here.
		TnGeoAddressRecord recordA = dup.get(longhashCodeA).get(0);
		TnGeoAddressRecord recordB = dup.get(longhashCodeB).get(0);

		Map<BigDecimal, Set<TGDBPoint>> intersectedPoints = recordA.getIntersectedPointsMap();
		if (null == intersectedPoints) intersectedPoints = new HashMap<BigDecimal, Set<TGDBPoint>>();
		// Keyed by the other street's tngeo id; repeated pairs add their points to the set already
		// there.
		if (intersectedPoints.containsKey(recordB.getTngeoId()))
		{
			intersectedPoints.get(recordB.getTngeoId()).addAll(tgdbPoints);
		}
		else
		{
			// When both sides lack an entry, the same set object is stored under both records, so
			// later additions through one side also show on the other.
			intersectedPoints.put(recordB.getTngeoId(), tgdbPoints);
		}

		intersectedPoints = recordB.getIntersectedPointsMap();
		if (null == intersectedPoints) intersectedPoints = new HashMap<BigDecimal, Set<TGDBPoint>>();
		if (intersectedPoints.containsKey(recordA.getTngeoId()))
		{
			intersectedPoints.get(recordA.getTngeoId()).addAll(tgdbPoints);
		}
		else
		{
			intersectedPoints.put(recordA.getTngeoId(), tgdbPoints);
		}
	}

	/**
	 * transform string to tagedb address record
	 *
	 * @param line    line str
	 * @param country the target country
	 * @return address record
	 */
	private TnGeoAddressRecord toAddressRecord(String line, TnGeoCountry country)
	{

		// fields: 0 = id, 3 = language, 4 = admins ("!"-separated), 5 = postal code,
		// 6 = official name, 7 = alt name, 8 = door ranges

		String[] strings = StringUtils.splitPreserveAllTokens(line, "|");

		if (!TnGeoCollectionUtils.isSpecifiedLengthArray(strings, 9))
		{
			logger.error("Wrong token size: " + line); //NON-NLS
			return null;
		}

		TnGeoAddressRecord record = new TnGeoAddressRecord();

		// A non-numeric id becomes 0 through NumberUtils.toInt.
		int id = NumberUtils.toInt(strings[0]);
		ACLanguage language = ACLanguage.parse(strings[3]);

		String admins = strings[4];
		if (StringUtils.isBlank(admins))
		{
			logger.error("The admin are empty. " + id);
			return null;
		}

		String[] adminArr = StringUtils.splitPreserveAllTokens(admins, "!");
		if (!TnGeoCollectionUtils.isSpecifiedLengthArray(adminArr, 6))
		{
			logger.error("Error Admin Format. " + id);
			return null;
		}

		List<TnGeoAdminRecord> adminRecords = new ArrayList<TnGeoAdminRecord>();
		// L1 is the country's ISO3 name, tagged with the line's language.
		adminRecords.add(new TnGeoAdminRecord(
				new TGDBAttributeName(country.getIso3Name(), language.getLanguage(), TGDBNameType.ON), TnGeoAdminLevel.L1));
		record.setAdminL1(adminRecords);

		// Collects the grouping key: each nonblank admin among indices 0 to 4 with its index, then
		// postal code, then official name.
		StringBuilder builder = new StringBuilder();
		if (StringUtils.isNotBlank(adminArr[0]))
		{
			builder.append(adminArr[0]).append(0);
			TGDBAttributeName name = new TGDBAttributeName(adminArr[0], language.getLanguage(), TGDBNameType.ON);
			name.setForm(TGDBAttributeName.Form.ABBR);
			TnGeoAdminRecord adminL2 = new TnGeoAdminRecord(name, TnGeoAdminLevel.L2);
			List<TnGeoAdminRecord> adminL2s = new ArrayList<TnGeoAdminRecord>();
			adminL2s.add(adminL2);
			record.setAdminL2(adminL2s);
		}
		// The tngeo id hashes the numeric id joined to the first admin, e.g. id 17 and "NH" hash
		// "17NH"; it differs from the grouping hash and is the key cross streets use.
		long tngeoId = HashingUtil.encodeMD5(id + adminArr[0]);
		record.setTngeoId(new BigDecimal(tngeoId));

		if (StringUtils.isNotBlank(adminArr[1]))
		{
			builder.append(adminArr[1]).append(1);
			TGDBAttributeName name = new TGDBAttributeName(removeESC(adminArr[1]), language.getLanguage(), TGDBNameType.ON);
			name.setForm(TGDBAttributeName.Form.FULL);
			TnGeoAdminRecord adminL3 = new TnGeoAdminRecord(name, TnGeoAdminLevel.L3);
			List<TnGeoAdminRecord> adminL3s = new ArrayList<TnGeoAdminRecord>();
			adminL3s.add(adminL3);
			record.setAdminL3(adminL3s);
		}

		if (StringUtils.isNotBlank(adminArr[2]))
		{
			builder.append(adminArr[2]).append(2);
			TGDBAttributeName name = new TGDBAttributeName(removeESC(adminArr[2]), language.getLanguage(), TGDBNameType.ON);
			name.setForm(TGDBAttributeName.Form.FULL);
			TnGeoAdminRecord adminL4 = new TnGeoAdminRecord(name, TnGeoAdminLevel.L4);
			List<TnGeoAdminRecord> adminL4s = new ArrayList<TnGeoAdminRecord>();
			adminL4s.add(adminL4);
			record.setAdminL4(adminL4s);
		}

		if (StringUtils.isNotBlank(adminArr[3]))
		{
			builder.append(adminArr[3]).append(3);
			TGDBAttributeName name = new TGDBAttributeName(removeESC(adminArr[3]), language.getLanguage(), TGDBNameType.ON);
			name.setForm(TGDBAttributeName.Form.FULL);
			TnGeoAdminRecord adminL5 = new TnGeoAdminRecord(name, TnGeoAdminLevel.L5);
			List<TnGeoAdminRecord> adminL5s = new ArrayList<TnGeoAdminRecord>();
			adminL5s.add(adminL5);
			record.setAdminL5(adminL5s);
		}

		if (StringUtils.isNotBlank(adminArr[4]))
		{
			builder.append(adminArr[4]).append(4);
			TGDBAttributeName name = new TGDBAttributeName(removeESC(adminArr[4]), language.getLanguage(), TGDBNameType.ON);
			name.setForm(TGDBAttributeName.Form.FULL);
			TnGeoAdminRecord adminL6 = new TnGeoAdminRecord(name, TnGeoAdminLevel.L6);
			List<TnGeoAdminRecord> adminL6s = new ArrayList<TnGeoAdminRecord>();
			adminL6s.add(adminL6);
			record.setAdminL6(adminL6s);
		}

		// The sixth admin sets L7 but is not part of the grouping key.
		if (StringUtils.isNotBlank(adminArr[5]))
		{
			TGDBAttributeName name = new TGDBAttributeName(removeESC(adminArr[5]), language.getLanguage(), TGDBNameType.ON);
			name.setForm(TGDBAttributeName.Form.FULL);
			TnGeoAdminRecord adminL7 = new TnGeoAdminRecord(name, TnGeoAdminLevel.L7);
			List<TnGeoAdminRecord> adminL7s = new ArrayList<TnGeoAdminRecord>();
			adminL7s.add(adminL7);
			record.setAdminL7(adminL7s);
		}

		String postalCode = strings[5];
		// The postal code is appended even when blank, and a blank one is not stored on the
		// record.
		builder.append(postalCode);
		if (StringUtils.isNotBlank(postalCode))
		{
			record.setPostalCode(postalCode);
		}

		String officialName = removeESC(strings[6]);
		builder.append(officialName);
		if (StringUtils.isNotBlank(officialName))
		{
			List<TGDBAttributeName> officialNames = new ArrayList<TGDBAttributeName>();
			officialNames.add(new TGDBAttributeName(officialName, language.getLanguage(), TGDBNameType.ON));
			record.setOfficialNames(officialNames);
		}

		// Lowercasing and trimming make "Main St" and "MAIN ST" with the same admins and postal
		// code fall into the same group.
		record.setIdHashCode(HashingUtil.encodeMD5(builder.toString().toLowerCase().trim()));

		String altName = strings[7];

		String doorRange = strings[8];
		// Malformed door ranges are dropped one by one; the record is kept even if none remain.
		record.setDoorRangeList(toDoorRange(doorRange));

		return record;
	}

	private List<TGDBDoorRange> toDoorRange(String doorRange)
	{
		// ranges are "!"-separated; each has six ";"-separated fields:
		// 0 = "first-last" numbers, 1 = "point~offset", 3 = parity, 4 = side
		List<TGDBDoorRange> doorRanges = new ArrayList<TGDBDoorRange>();
		// An empty field splits into no ranges, giving an empty list.
		String[] doorRangeArr = StringUtils.splitPreserveAllTokens(doorRange, "!");
		for (String dr : doorRangeArr)
		{
			String[] drDetails = StringUtils.splitPreserveAllTokens(dr, ";");
			if (!TnGeoCollectionUtils.isSpecifiedLengthArray(drDetails, 6))
			{
				logger.error("Wrong door range format: " + doorRange);
				continue;
			}

			// Exactly two numbers, first and last, are required; other counts skip the range
			// silently.
			List<String> numbers = StringEscapeHelper.escapeSplitAndUnescapeSeparator(drDetails[0], "-");
			if (numbers.size() != 2)
			{
				continue;
			}

			// StringUtils.split drops empty tokens, so the field must hold exactly two non-empty
			// parts, a point and an offset.
			String[] points = StringUtils.split(drDetails[1], "~");
			if (2 != points.length)
			{
				continue;
			}

			LatLon latLon1 = new LatLon();
			LatLon latLon2 = new LatLon();
			// If either part fails to parse, the range is skipped.
			if (!latLon1.parse(points[0]) || !latLon2.parse(points[1])) continue;


			// the second point is given as an offset from the first
			LatLon latLon = new LatLon(latLon1.getLat() + latLon2.getLat(), latLon1.getLon() + latLon2.getLon());
			List<TGDBPoint> tgdbPoints = new ArrayList<TGDBPoint>();
			// E.g. a first point of 43.2,-71.5 and an offset of 0.001,0.002 give shape points
			// 43.2,-71.5 and 43.201,-71.498.
			tgdbPoints.add(new TGDBPoint(new BigDecimal(0), new GeoCode(latLon1)));
			tgdbPoints.add(new TGDBPoint(new BigDecimal(0), new GeoCode(latLon)));

			Parity parity = Parity.parse(drDetails[3]);
			TGDBSide tgdbSide = TGDBSide.parse(drDetails[4]);
			TGDBDoorRange range = new TGDBDoorRange();
			List<TGDBDoorRangeUnit> doorRangeUnits = new ArrayList<TGDBDoorRangeUnit>();
			TGDBDoorRangeUnit doorRangeUnit = new TGDBDoorRangeUnit();
			List<TGDBDoorRangeSegment> segments = new ArrayList<TGDBDoorRangeSegment>();
			// Each range becomes one unit with one segment, holding the side, first and last
			// numbers and parity as read.
			TGDBDoorRangeSegment segment = new TGDBDoorRangeSegment(tgdbSide, numbers.get(0), numbers.get(1), parity);
			segments.add(segment);
			// Units are tagged English with name type ON whatever language the street line
			// carries.
			doorRangeUnit.setLanguage(ACLanguage.ENGLISH);
			doorRangeUnit.setNameType(TGDBNameType.ON);
			doorRangeUnit.setSegments(segments);
			doorRangeUnits.add(doorRangeUnit);

			range.setDoorRangeUnits(doorRangeUnits);
			range.setShapePoints(tgdbPoints);
			doorRanges.add(range);
		}
		return doorRanges;
	}
	/**
	 * Unescapes "\-" to "-", e.g. "Smith\-Jones" becomes "Smith-Jones"; StringUtils.replace
	 * returns null for null input.
	 */
	private static String removeESC(String str)
	{
		return StringUtils.replace(str, "\\-", "-");
	}


	/**
	 * Undoes the million scale, e.g. -71123456 becomes -71.123456.
	 */
	public static double latLonDelarge1E6(int d)
	{
		return d / (double) TEN_E6;
	}


	/**
	 * Runs readAddressRecord on two fixed local files and discards the records, printing only an
	 * empty line.
	 */
	public static void main(String[] args)
	{
		RawDataReader reader = new RawDataReader();
		List<TnGeoAddressRecord> addressRecords =
				reader.readAddressRecord(new File("/Users/devuser/Workspace/TnGeoCoder/temp/NH_US_street"),
						new File("/Users/devuser/Workspace/TnGeoCoder/temp/NH_US_xstreet"));
		System.out.println();
	}
}
