/*
 * Generates test cases for randomly picked admin areas and for streets sampled inside them.
 * getResults asks AddressFinder for random city, locality and postal-code centers and turns each
 * group into admin test cases. It then samples streets in the city centers, or in the locality
 * centers when no cities were found, and turns those into address test cases through the inherited
 * generators. getRandomStreets picks the streets: it groups them by how many address points or
 * door segments they have and takes whole groups in random order, and doHighway decides whether
 * highways are added on top.
 */
package com.fenvovel.search.geocoding.db.tools.testcases;

import com.fenvovel.search.geocoding.db.api.TnGeoProduct;
import com.fenvovel.search.geocoding.db.api.v2.reader.TnGeoAddressReader;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRange;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRangeUnit;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminType;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;
import com.fenvovel.search.geocoding.db.tools.AddressFinder;
import com.fenvovel.search.geocoding.db.utils.TnGeoAdminNameUtils;
import com.fenvovel.search.geocoding.db.utils.TnGeoMapUtils;
import com.fenvovel.search.geocoding.db.utils.TnGeoObjUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class RandomStreetAndRandomCity extends AbstractTestCaseGenerator {

	/**
	 * Row limit for each per-center street query.
	 */
	private int countOfSample = 5000;

	/**
	 * Number of random cities and of random localities to fetch; postal codes use five times this
	 * number.
	 */
	private int numAdmins = 10;
	
	private boolean doHighway = true;	
	
	public RandomStreetAndRandomCity(String schema, int numAdmins, TnGeoCountry country)
	{
		super(schema, country);
		this.numAdmins = numAdmins;
	}

	public boolean isDoHighway() {
		return doHighway;
	}

	public void setDoHighway(boolean doHighway) {
		this.doHighway = doHighway;
	}

	/**
	 * Example with numAdmins 10: 10 cities, 10 localities and 50 postal codes. When cities are
	 * found, each city supplies up to 20 ordinary streets plus up to 20 highways to the address
	 * cases.
	 */
	@Override
	protected List<TestCaseResult> getResults()
	{
		List<TestCaseResult> testCaseResults = new ArrayList<>();
		List<TnGeoAdminCenterRecord> centerRecords1 = AddressFinder.getRandomAdminRecord(country, this.schema, "CITY",
				numAdmins);
		if (CollectionUtils.isNotEmpty(centerRecords1))
		{
			List<TestCaseResult> results1 = generateAdminCenterTestCase(centerRecords1, TnGeoAdminType.CITY);
			if (CollectionUtils.isNotEmpty(results1))
			{
				testCaseResults.addAll(results1);
			}
		}
		List<TnGeoAdminCenterRecord> centerRecords2 = AddressFinder.getRandomAdminRecord(country, this.schema, "LOCALITY",
				numAdmins);
		if (CollectionUtils.isNotEmpty(centerRecords2))
		{
			List<TestCaseResult> results2 = generateAdminCenterTestCase(centerRecords2, TnGeoAdminType.LOCALITY);
			if (CollectionUtils.isNotEmpty(results2))
			{
				testCaseResults.addAll(results2);
			}
		}
		List<TnGeoAdminCenterRecord> centerRecords3 = AddressFinder.getRandomAdminRecord(country, this.schema, "POSTAL_CODE",
				numAdmins * 5);
		if (CollectionUtils.isNotEmpty(centerRecords3))
		{
			List<TestCaseResult> results3 = generateAdminCenterTestCase(centerRecords3, TnGeoAdminType.POSTAL_CODE);
			if (CollectionUtils.isNotEmpty(results3))
			{
				testCaseResults.addAll(results3);
			}
		}
		List<TnGeoAddressRecord> addrRecords = new ArrayList<>();
		// Streets come from the city centers when any were found. Locality centers are used only
		// as a fallback, and postal-code centers are never used.
		if (CollectionUtils.isNotEmpty(centerRecords1))
		{
			for (TnGeoAdminCenterRecord adminCenterRecord : centerRecords1)
			{
				addrRecords.addAll(getRandomStreets(adminCenterRecord, 20));
			}
		}
		else if (CollectionUtils.isNotEmpty(centerRecords2))
		{
			for (TnGeoAdminCenterRecord adminCenterRecord : centerRecords2)
			{
				addrRecords.addAll(getRandomStreets(adminCenterRecord, 20));
			}
		}
		if (CollectionUtils.isNotEmpty(addrRecords))
		{
			List<TestCaseResult> results = generateAddressTestCase(addrRecords);
			if (CollectionUtils.isNotEmpty(results))
			{
				testCaseResults.addAll(results);
			}
		}
		return testCaseResults;
	}

	/**
	 * Returns an empty list for a null center, for an admin type other than city or locality, for
	 * a reader that fails to prepare, or on any exception.
	 */
	private List<TnGeoAddressRecord> getRandomStreets(TnGeoAdminCenterRecord adminCenterRecord, int returnCount)
	{
		if (adminCenterRecord == null)
		{
			return Collections.EMPTY_LIST;
		}
		List<TnGeoAddressRecord> sampleRecords = new ArrayList<>();
		List<TnGeoAddressRecord> sampleRecords1 = new ArrayList<>();
		List<TnGeoAddressRecord> sampleRecords2 = new ArrayList<>();
		Map<Integer, List<TnGeoAddressRecord>> streetFrequencyMap = new HashMap<>();
		try
		{
			TGDBConnector cnn = TGDBConnector.getInstance();
			Connection connection = cnn.getConnection();
			String sql = "";
			// Quotes are doubled so names stay inside the SQL string literals; a blank state drops
			// the state filter.
			String state = StringUtils.replace(TnGeoAdminNameUtils.getOfficialName(adminCenterRecord.getStateNames()),
					"'", "''");
			if (TnGeoAdminType.LOCALITY.equals(adminCenterRecord.getAdminType()))
			{
				String locality = StringUtils.replace(
						TnGeoAdminNameUtils.getOfficialName(adminCenterRecord.getLocality()), "'", "''");
				if (StringUtils.isNotBlank(state))
				{
					sql = "select * from " + this.schema + "."+ country.getIso3Name()
							+ "_addr_compact where exist(locality, '" + locality + "') and exist(state, '"
							+ state + "') limit " + countOfSample;
				}
				else
				{
					sql = "select * from " + this.schema + "."+ country.getIso3Name()
							+ "_addr_compact where exist(locality, '" + locality + "') limit " + countOfSample;
				}
			}
			else if (TnGeoAdminType.CITY.equals(adminCenterRecord.getAdminType()))
			{
				String city = StringUtils.replace(TnGeoAdminNameUtils.getOfficialName(adminCenterRecord.getCityNames()),
						"'", "''");
				if (StringUtils.isNotBlank(state))
				{
					sql = "select * from " + this.schema + "."+ country.getIso3Name() + "_addr_compact where exist(city, '"
							+ city + "') and exist(state, '" + state + "') limit " + countOfSample;
				}
				else
				{
					sql = "select * from " + this.schema + "."+ country.getIso3Name() + "_addr_compact where exist(city, '"
							+ city + "') limit " + countOfSample;
				}
			}
			if (StringUtils.isBlank(sql))
			{
				return Collections.EMPTY_LIST;
			}
			System.out.println(sql);
			TnGeoAddressReader reader = new TnGeoAddressReader(sql, connection, TnGeoProduct.DENALI_P1, country);
			reader.setFetchSize(100);
			if (!reader.prepareReader())
			{
				return Collections.EMPTY_LIST;
			}
			TnGeoAddressRecord addrRecord = null;
			while ((addrRecord = (TnGeoAddressRecord) reader.next()) != null)
			{
				// Highways are set aside and kept out of the frequency buckets.
				if (TnGeoObjUtils.isHighWay(addrRecord))
				{
					sampleRecords1.add(addrRecord);
					continue;
				}
				// Frequency is the address point count. When there are none, it is the total of
				// actual segments over all door range units: two units with 3 and 4 segments give
				// 7.
				int frequency = addrRecord.getAddressPointList().size();
				if (frequency < 1)
				{
					List<TGDBDoorRange> doorRangeList = addrRecord.getDoorRangeList();
					// records with neither address points nor door ranges are skipped
					if (CollectionUtils.isEmpty(doorRangeList))
					{
						continue;
					}
					for (TGDBDoorRange doorRange : doorRangeList)
					{
						List<TGDBDoorRangeUnit> doorRangeUnitList = doorRange.getDoorRangeUnits();
						for (TGDBDoorRangeUnit doorRangeUnit : doorRangeUnitList)
						{
							int size = doorRangeUnit.getActualSegments().size();
							frequency += size;
						}
					}
					if (frequency > 0)
					{
						TnGeoMapUtils.putList(streetFrequencyMap, frequency, addrRecord);
					}
					else
					{
						// A record whose door ranges have no segments keeps frequency 0 and is
						// used only as a last-resort fallback.
						sampleRecords2.add(addrRecord);
					}
				}
				else
				{
					TnGeoMapUtils.putList(streetFrequencyMap, frequency, addrRecord);
				}
			}
			List<Integer> frequencies = new ArrayList<Integer>(streetFrequencyMap.keySet());
			// Shuffling the distinct frequencies is the only randomness. Whole buckets are taken
			// in random order until returnCount is reached, and records within a bucket keep the
			// order they were read in.
			Collections.shuffle(frequencies);
			for (Integer freq : frequencies)
			{
				sampleRecords.addAll(streetFrequencyMap.get(freq));
				if (sampleRecords.size() >= returnCount)
				{
					break;
				}
			}
			// Example: with returnCount 20, taking buckets of 15 and 8 records gives 23, which is
			// trimmed to 20.
			if (returnCount < sampleRecords.size())
			{
				sampleRecords = sampleRecords.subList(0, returnCount);
			}
			if (returnCount < sampleRecords1.size())
			{
				sampleRecords1 = sampleRecords1.subList(0, returnCount);
			}

			// With highways on, the result can hold up to twice returnCount records.
			if (doHighway)
			{
				sampleRecords.addAll(sampleRecords1);
			}

			// The fallback to zero-frequency records runs only when nothing, highways included,
			// was picked.
			if (CollectionUtils.isEmpty(sampleRecords))
			{								
				if (returnCount >= sampleRecords2.size())
				{
					sampleRecords = sampleRecords2;
				}
				else
				{
					sampleRecords = sampleRecords2.subList(0, returnCount);
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
			return Collections.EMPTY_LIST;
		}
		return sampleRecords;
	}
}
