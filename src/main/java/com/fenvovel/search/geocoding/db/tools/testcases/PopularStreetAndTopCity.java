/*
 * Builds geocoding test cases for one country and schema. They come from the top cities,
 * localities and postal codes, and from the busiest streets of the top cities, or of the top
 * localities when no city is found. getResults asks AddressFinder for each admin group and turns
 * every non-empty group into admin-center test cases through the base class. It then gathers
 * popular streets, with a limit of 20 per admin, and turns them into address test cases.
 * getPopularStreets samples the country's compact address table and sets highways aside. It ranks
 * the other streets by address points, or by door-range segments when a street has no points, and
 * returns the top streets with highways appended when doHighway is set.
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

public class PopularStreetAndTopCity extends AbstractTestCaseGenerator {

	/**
	 * Row cap for each street sampling query.
	 */
	private int countOfSample = 5000;
	/**
	 * Number of top cities and localities requested. Postal codes use five times this, so a value
	 * of 10 asks for 50.
	 */
	private int topAdmins = 10;
	/**
	 * When true, up to topStreetLimit highway records are added after the ranked streets.
	 */
	private boolean doHighway = true;
	
	public PopularStreetAndTopCity(String schema, int topCityNumberMax,TnGeoCountry country) {
		super(schema, country);
		this.topAdmins = topCityNumberMax;
	}
	
	public boolean isDoHighway() {
		return doHighway;
	}
	public void setDoHighway(boolean doHighway) {
		this.doHighway = doHighway;
	}
	
	@Override
	protected List<TestCaseResult> getResults() {
		List<TestCaseResult> results = new ArrayList<TestCaseResult>();
		
		List<TnGeoAdminCenterRecord> admins = AddressFinder.getTopAdminRecord(country, schema, "CITY", topAdmins);
		if (CollectionUtils.isNotEmpty(admins)) {
			List<TestCaseResult> tmp = generateAdminCenterTestCase(admins, TnGeoAdminType.CITY);
			if (CollectionUtils.isNotEmpty(tmp)) {
				results.addAll(tmp);
			}
		} 
		List<TnGeoAdminCenterRecord> localities = AddressFinder.getTopAdminRecord(country, schema, "LOCALITY", topAdmins);
		if (CollectionUtils.isNotEmpty(localities)) {
			List<TestCaseResult> tmp = generateAdminCenterTestCase(localities, TnGeoAdminType.LOCALITY);
			if (CollectionUtils.isNotEmpty(tmp)) {
				results.addAll(tmp);
			}					
		} 

		List<TnGeoAdminCenterRecord> postCodes = AddressFinder.getTopAdminRecord(country, schema, "POSTAL_CODE", 5 * topAdmins);
		if (CollectionUtils.isNotEmpty(postCodes)) {
			List<TestCaseResult> tmp = generateAdminCenterTestCase(postCodes, TnGeoAdminType.POSTAL_CODE);
			if (CollectionUtils.isNotEmpty(tmp)) {
				results.addAll(tmp);
			}					
		}

		List<TnGeoAddressRecord> streets = new ArrayList<TnGeoAddressRecord>();
		// Streets come from cities. Localities are used only when no city record was found, so the
		// two are never mixed.
		if (CollectionUtils.isNotEmpty(admins)) {
			for (TnGeoAdminCenterRecord a: admins) {
				List<TnGeoAddressRecord> s = getPopularStreets(a, 20);
				streets.addAll(s);
			}	
		} else if (CollectionUtils.isNotEmpty(localities)) {
			for (TnGeoAdminCenterRecord a: localities) {
				List<TnGeoAddressRecord> s = getPopularStreets(a, 20);
				streets.addAll(s);
			}
		}
		
		if (CollectionUtils.isNotEmpty(streets)) {
			List<TestCaseResult> tmp = generateAddressTestCase(streets);
			if (CollectionUtils.isNotEmpty(tmp)) {
				results.addAll(tmp);
			}			
		}
		
		return results;
	}

	
	/**
	 * Returns the streets of one city or locality with the most address points, up to
	 * topStreetLimit, plus highways when enabled. Streets with neither points nor segments are
	 * returned only when nothing else was found.
	 */
	private List<TnGeoAddressRecord> getPopularStreets(TnGeoAdminCenterRecord admin, int topStreetLimit) {
		if (admin == null) {
			return Collections.emptyList();
		}
		
		List<TnGeoAddressRecord> results = new ArrayList<TnGeoAddressRecord>();
		List<TnGeoAddressRecord> highways = new ArrayList<TnGeoAddressRecord>();
		List<TnGeoAddressRecord> candidates = new ArrayList<TnGeoAddressRecord>();
		Map<Integer, List<TnGeoAddressRecord>> pointsMap = new HashMap<Integer, List<TnGeoAddressRecord>>();
		try {
			Connection conn = TGDBConnector.getInstance().getConnection();
			
			String query = "";
			// The state name has its quotes doubled. When it is blank, the state condition is
			// dropped from the query.
			String state = StringUtils.replace(TnGeoAdminNameUtils.getOfficialName(admin.getStateNames()), "'", "''");
			if (TnGeoAdminType.LOCALITY.equals(admin.getAdminType())) {
				String locality = StringUtils.replace(TnGeoAdminNameUtils.getOfficialName(admin.getLocality()), "'", "''");
				if (StringUtils.isNotBlank(state)) 
					query = "select * from " + schema + "." + country.getIso3Name() + "_addr_compact where exist(locality, '" + locality +"')" +" and exist("
									+ "state, '" + state +"') limit " +  countOfSample;
				else 
					query = "select * from " + schema + "." + country.getIso3Name() + "_addr_compact where exist(locality, '" + locality +"') limit " +  countOfSample;
				
			}
			else if (TnGeoAdminType.CITY.equals(admin.getAdminType())) {
				String city = StringUtils.replace(TnGeoAdminNameUtils.getOfficialName(admin.getCityNames()), "'", "''");
				if (StringUtils.isNotBlank(state)) 
					query = "select * from " + schema + "." + country.getIso3Name() + "_addr_compact where exist(city, '" + city +"')" +" and exist(state, '" + state +"') limit " +  countOfSample;
				else 
					query = "select * from " + schema + "." + country.getIso3Name() + "_addr_compact where exist(city, '" + city +"') limit " +  countOfSample;			
			}

			// Admin types other than LOCALITY and CITY leave the query empty and yield no streets.
			if (StringUtils.isBlank(query)) {
				return Collections.emptyList();
			}
			System.out.println(query);
			TnGeoAddressReader reader = new TnGeoAddressReader(query, conn, TnGeoProduct.DENALI_P1, country);
			// Pulls rows from the database in batches of 100 while the records are read one by
			// one.
			reader.setFetchSize(100);
			if (!reader.prepareReader()) {
				return Collections.emptyList();
			}
			while (true) {
				TnGeoAddressRecord r = (TnGeoAddressRecord) reader.next();
				if (r == null) {
					break;
				}

				// Highways are kept apart before any counting, so they never take a ranked slot.
				if (TnGeoObjUtils.isHighWay(r)){
					highways.add(r);
					continue;
				}
				
				int points = r.getAddressPointList().size();
				if (points < 1) {
					// no address points: rank by the number of door range segments instead
					List<TGDBDoorRange> doorRanges = r.getDoorRangeList();
					if (CollectionUtils.isEmpty(doorRanges)) {
						continue;
					}
					for (TGDBDoorRange dr : doorRanges) {
						for (TGDBDoorRangeUnit dru : dr.getDoorRangeUnits()) {
							points += dru.getActualSegments().size();
						}
					}
					if (points > 0) {
						TnGeoMapUtils.putList(pointsMap, points, r);
					} else {
						// A street with neither points nor segments goes to the fallback
						// candidates.
						candidates.add(r);
					}
				} else {
					TnGeoMapUtils.putList(pointsMap, points, r);
				}		
			}
			
			// Keys are sorted descending so the highest counts come first. Whole buckets are added
			// at once, so the list can overshoot the limit: with a limit of 20, buckets of 15 and
			// 10 give 25.
			List<Integer> keys = new ArrayList<Integer>(pointsMap.keySet());
			Collections.sort(keys);
			Collections.reverse(keys);
			for (Integer i : keys) {
				results.addAll(pointsMap.get(i));
				if (results.size() >= topStreetLimit) {
					break;
				}
			}		
			
			// Trims any overshoot, for example 25 down to 20. The trimmed list is a view backed by
			// results.
			List<TnGeoAddressRecord> returnResults = topStreetLimit >= results.size() ? results : results.subList(0, topStreetLimit);
			List<TnGeoAddressRecord> connections = topStreetLimit >= highways.size() ? highways : highways.subList(0, topStreetLimit);
			// Highways are appended after trimming, so the returned list can hold up to twice
			// topStreetLimit.
			if(doHighway) {
				returnResults.addAll(connections);
			}
			
			if (CollectionUtils.isEmpty(returnResults)) {
				// Candidates without points or segments are used only when no ranked street and no
				// highway is returned.
				returnResults = 	topStreetLimit >= candidates.size() ? candidates : candidates.subList(0, topStreetLimit);
			}
			return returnResults;
	
		} catch(Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			// Any failure is printed and produces an empty list, so getResults just adds no
			// streets for this admin.
			return Collections.emptyList();
		}
	
	}
}
