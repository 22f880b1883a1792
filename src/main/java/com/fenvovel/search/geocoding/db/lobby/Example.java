/*
 * Runs ad hoc checks against the geocoding database through a shared connector singleton: main
 * starts the connector, runs one check and closes the connector in a finally block. Each check
 * follows the same reader protocol: build an address or admin-center reader from a SQL string or a
 * schema and country, set fetch and limit sizes, call prepareReader, then call next until it
 * returns null. Results go to standard output or to report files through LineWriter. The other
 * checks share only the connector and the two static patterns.
 */
package com.fenvovel.search.geocoding.db.lobby;

import com.fenvovel.address.common.io.LineWriter;
import com.fenvovel.search.geocoding.db.api.TnGeoProduct;
import com.fenvovel.search.geocoding.db.api.filter.IRecordFilter;
import com.fenvovel.search.geocoding.db.api.filter.RecordFilterFactory;
import com.fenvovel.search.geocoding.db.api.v2.reader.TnGeoAddressReader;
import com.fenvovel.search.geocoding.db.api.v2.reader.TnGeoAdminCenterReader;
import com.fenvovel.search.geocoding.db.api.v2.reader.TnGeoObjectReader;
import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRange;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRangeUnit;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBNameType;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBStreetName;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminType;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoUpdateStatus;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.utils.TGDBAttributeNameUtils;
import com.fenvovel.search.geocoding.db.utils.TnGeoMapUtils;
import com.fenvovel.search.policy.PolicyEngine;
import com.fenvovel.search.policy.PolicyEngineFactory;
import com.fenvovel.search.policy.datatypes.AddressDataSource;
import com.fenvovel.search.policy.datatypes.Policy;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class Example {
	
	private static Logger log4j = Logger.getLogger(Example.class);
	/**
	 * Greedy first group, so for "Foo (Bar) x" group 1 is "Foo " and group 2 is "Bar"; with
	 * several parenthesised parts the last one becomes group 2.
	 */
	private static final Pattern COMPOUND_NAME = Pattern.compile("(.+)\\((.+)\\).*");
	/**
	 * The alternation binds looser than the anchors, so "^" applies only to the first branch and
	 * "$" only to the second; each digit slot takes exactly one digit, as in "pc_admin:l3" or
	 * "pc_admin_2:l5".
	 */
	protected static final Pattern ADMIN_NAME_PATTERN = Pattern.compile("^pc_admin:l\\d{1}|pc_admin_\\d{1}:l\\d{1}$");

	public static void main(String[] args)  
	{
		// start must succeed before getConnection is used; on failure the configured URL is logged
		// and nothing else runs.
		if( !TGDBConnector.getInstance().start() )
		{
			log4j.error("Can not connect the database " + DBConfiguration.getInstance().getDBUrl());
			return;
		}
		
		try {
			retrieveIncrementAddress(TGDBConnector.getInstance().getConnection());
		} catch (DBConnectionException e) {
			e.printStackTrace();
		} finally{
			// Runs whether the check finished or getConnection threw, so the connector is released
			// on both paths.
			TGDBConnector.getInstance().close();
		}
		
	}
	
	/**
	 * Sums address points over every record returned by the query and prints each door range's
	 * shape-point count along the way.
	 */
	private static int getAddressPoints(String sql) throws DBConnectionException{
		Connection conn = TGDBConnector.getInstance().getConnection();
		TnGeoObjectReader reader = new TnGeoAddressReader(sql, conn, TnGeoProduct.DENALI_P1, TnGeoCountry.CANADA);
		reader.setFetchSize(1000);
		if(!reader.prepareReader()){
			// Integer.MIN_VALUE marks a reader that could not be prepared, so it cannot be
			// confused with a real count of zero.
			return Integer.MIN_VALUE;
		}
		int count = 0;
		while(true){
			// next returns null once the result set is exhausted; that is the only exit from the
			// loop.
			TnGeoAddressRecord record = (TnGeoAddressRecord) reader.next();
			if(record == null){
				break;
			}
			count += record.getAddressPointList().size();
			for(TGDBDoorRange range : record.getDoorRangeList()){
				System.out.println(range.getShapePoints().size());
			}
		}
		return count;
	}
	
	/**
	 * Reads city rows from an incremental admin-center table and prints each record's update
	 * status.
	 */
	private static void testIncrementalStatement() throws DBConnectionException{
		Connection conn = TGDBConnector.getInstance().getConnection();
		String sql = "select * from uber_eu_geocoder_15q2_v3.gbr_admin_center_compact_incremental where type='CITY' limit 1";
		TnGeoObjectReader reader = new TnGeoAdminCenterReader(sql, conn, TnGeoProduct.DENALI_P1, TnGeoAddressTableMode.INCREMENTAL, TnGeoCountry.GB);
		reader.setFetchSize(1000);
		// The limit of 10 sits alongside the SQL's own "limit 1", so at most one row comes back
		// here.
		reader.setLimitSize(10);
		if(!reader.prepareReader()){
			return;
		}
		
		while(true){
			TnGeoAdminCenterRecord record = (TnGeoAdminCenterRecord) reader.next();
			if(record == null){
				break;
			}
			System.out.println(record.getStatus());
		}
	}
	
	/**
	 * Builds one report line per hamlet in the form "officialName;county;state;point" and writes
	 * the lines to a file after the reader is drained.
	 */
	private static void getHamlet() throws DBConnectionException{
		Connection conn = TGDBConnector.getInstance().getConnection();
		TnGeoObjectReader reader = new TnGeoAdminCenterReader("uber_na_geocoder_15q3_v2",
	    		TnGeoCountry.CANADA, conn, TnGeoAdminType.HAMLET, TnGeoProduct.DENALI_P1);
		reader.setFetchSize(1000);
		if(!reader.prepareReader()){
			return;
		}
		int count = 0;
		List<String> report = new ArrayList<String>();
		while(true){
			TnGeoAdminCenterRecord record = (TnGeoAdminCenterRecord) reader.next();
			if(record == null){
				break;
			}
			List<TGDBAttributeName> oNames = TGDBAttributeNameUtils.getNamesByType(record.getOfficialNames(), TGDBNameType.ON);
			// Records lacking any ON-type official name are reported and skipped, so get(0) below
			// always has an element.
			if(CollectionUtils.isEmpty(oNames)){
				System.out.println("Error: no official name. " + record.getTngeoId());
				continue;
			}
			String officialName = oNames.get(0).getName();
			String state = "";
			// When several state names have the ABBR form, the loop keeps going and the last one
			// wins; state stays empty if none match.
			for(TnGeoAdminRecord stateName : record.getStateNames()){
				if(stateName.getName().getForm().equals(TGDBAttributeName.Form.ABBR)){
					state = stateName.getName().getName();
				}
			}
			String county = "";
			// Same last-match rule for county, keyed on name type ON instead of form.
			for(TnGeoAdminRecord countyName : record.getCountyNames()){
				if(countyName.getName().getType().equals(TGDBNameType.ON)){
					county = countyName.getName().getName();
				}
			}
			report.add(officialName + ";" + county + ";" + state+ ";" + record.getPoint().toString());
		}
		LineWriter.write(new File("/Users/jdoe/Workspace/TnGeoCoder/svn/trunk/tngeo-db/reports/hamlet.txt"),
				report);
	}
	
	/**
	 * Prints the ids of at most the first 201 admin-center records.
	 */
	private static void testScoutAdminCenterData() throws DBConnectionException{
		Connection conn = TGDBConnector.getInstance().getConnection();
		TnGeoObjectReader reader = new TnGeoAdminCenterReader("scout_usa_geocoder", TnGeoCountry.US, conn, TnGeoProduct.DENALI_P1);
		reader.setFetchSize(1000);
		if(!reader.prepareReader()){
			return;
		}
		int count = 0;
		while(true){
			// The check runs before each read and count is post-incremented, so values 0 through
			// 200 pass and the 202nd pass breaks, giving 201 reads at most.
			if(count++ > 200){
				break;
			}
			TnGeoAdminCenterRecord record = (TnGeoAdminCenterRecord) reader.next();
			if(record == null){
				break;
			}
			System.out.println(record.getTngeoId());
		}
	}
	
	private static void testScoutAddressData() throws DBConnectionException{
		Connection conn = TGDBConnector.getInstance().getConnection();
		// Same 201-record cap as the admin-center check, with an extra reader limit of 1000.
		TnGeoObjectReader reader = new TnGeoAddressReader("scout_usa_geocoder", TnGeoCountry.US, conn, TnGeoProduct.DENALI_P1);
		reader.setLimitSize(1000);
		reader.setFetchSize(1000);
		if(!reader.prepareReader()){
			return;
		}
		int count = 0;
		while(true){
			if(count++ > 200){
				break;
			}
			TnGeoAddressRecord record = (TnGeoAddressRecord) reader.next();
			if(record == null){
				break;
			}
			System.out.println(record.getTngeoId());
		}
		
	}
	
	/**
	 * Collects one mapping line per locality that has an official name, a state and a locality
	 * name, and measures how often official names repeat.
	 */
	private static void statisticsCity(TnGeoCountry ctry) throws DBConnectionException{
		Connection conn = TGDBConnector.getInstance().getConnection();
		TnGeoObjectReader reader = new TnGeoAdminCenterReader("uber_eu_geocoder_14q4_v5", ctry, conn, TnGeoProduct.DENALI_P1);
		reader.setFetchSize(1000);
		if(!reader.prepareReader()){
			return;
		}
		List<String> mapping = new ArrayList<String>();
		Map<String, Integer> returnCounter = new HashMap<String, Integer>();
		int count = 0;
		while(true){
			TnGeoAdminCenterRecord record = (TnGeoAdminCenterRecord) reader.next();
			if(record == null){
				break;
			}
			
			// Only LOCALITY records are counted, mapped or included in the duplicate statistics.
			if(!record.getAdminType().equals(TnGeoAdminType.LOCALITY)){
				continue;
			}
			// Checked before the increment, so 0, 100, 200 and so on print as progress when the
			// 1st, 101st and 201st locality are reached.
			if(count%100 == 0){
				System.out.println(count);
			}
			count ++;
			
			String officialName = "";
			String state = "";
			String county = "";
			String locality = "";
			for(TGDBAttributeName name :  record.getOfficialNames()){
				if(TGDBNameType.ON.equals(name.getType())){
					officialName = name.getName();
					// Every ON-type official name is counted, including names of records later
					// dropped for a blank state or locality.
					TnGeoMapUtils.mapCounter(returnCounter, officialName);
				}
			}
			for(TnGeoAdminRecord tmp : record.getStateNames()){
				if(TGDBNameType.ON.equals(tmp.getName().getType())){
					state = tmp.getName().getName();
					// This continue does not end the loop, so the last ON-type name in each list
					// is kept.
					continue;
				}
			}
			for(TnGeoAdminRecord tmp : record.getCountyNames()){
				if(TGDBNameType.ON.equals(tmp.getName().getType())){
					county = tmp.getName().getName();
					continue;
				}
			}
			for(TnGeoAdminRecord tmp : record.getLocality()){
				if(TGDBNameType.ON.equals(tmp.getName().getType())){
					locality = tmp.getName().getName();
					continue;
				}
			}
			if(StringUtils.isBlank(officialName) || StringUtils.isBlank(state) || StringUtils.isBlank(locality)){
				System.out.println("city " + officialName);
				System.out.println("state " + state);
				System.out.println("localitiy " + locality);
				continue;
			}
			// Produces lines such as "ON,Toronto;locality=Toronto", trimmed of surrounding
			// whitespace.
			mapping.add((state + "," + officialName + ";" + "locality=" + locality).trim());
		}
		List<String> duplicates = new ArrayList<String>();
		for(Map.Entry<String, Integer> item : returnCounter.entrySet()){
			if(item.getValue() > 1){
				duplicates.add(item.getKey() + "," + item.getValue());
			}
		}
		// Share of distinct names seen more than once; names A, A and B give one duplicate over
		// two keys, 0.5. With no names counted this is 0.0/0 and prints NaN.
		System.out.println("The duplicated rate is : " + (double)duplicates.size()/returnCounter.size());
		LineWriter.write(new File("/Users/jdoe/Workspace/TnGeoCoder/svn/trunk/tngeo-db/reports/" + ctry.getIso3Name() + "_mapping.txt"),
				mapping);
		LineWriter.write(new File("/Users/jdoe/Workspace/TnGeoCoder/svn/trunk/tngeo-db/reports/" + ctry.getIso3Name() + "_duplicated_city.txt"),
				duplicates);
	}
	
	/**
	 * Runs a synthetic address through every filter the factory returns for China and reports
	 * whether the chain removed it.
	 */
	private static void testChinaFilter(){
		TnGeoObject record = new TnGeoAddressRecord();
		List<TGDBAttributeName> officialNames = new ArrayList<TGDBAttributeName>();
		TGDBStreetName name = new TGDBStreetName("人民广场", "CHN", TGDBNameType.ON);
		name.setStreetType("广场");
		officialNames.add(name);
		// Same street text as the first name but a different street type, so a filter can be
		// checked on a type difference alone.
		name = new TGDBStreetName("人民广场", "CHN", TGDBNameType.ON);
		name.setStreetType("广场舞");
		officialNames.add(name);
		record.setOfficialNames(officialNames);
		for (IRecordFilter filter : RecordFilterFactory.getInstance().getFilter(TnGeoCountry.CHINA)) {
            // Comparison is by reference to the EMPTY_RECORD sentinel; once a filter yields null
            // or the sentinel, later filters are not applied.
            if ((record == null) || (record == TnGeoAddressRecord.EMPTY_RECORD)) {
                break;
            }
            record = filter.filtrate(record);
        }
		// A null result from a filter prints nothing, since only the sentinel counts as filtered.
		if(record == TnGeoAddressRecord.EMPTY_RECORD){
			System.out.println("Filtrated.");
		}
	}
	
	/**
	 * Reads compact-mode addresses restricted to the single id in the list and prints their ids.
	 */
	private static void testLicensePolice(Connection conn){
		List<BigDecimal> list = new ArrayList<BigDecimal>();
		list.add(new BigDecimal("20254191"));
		TnGeoObjectReader reader = new TnGeoAddressReader("uber_na_geocoder_15q1_v4", TnGeoCountry.US, conn,
				TnGeoAddressTableMode.COMPACT, list, TnGeoProduct.DENALI_P1);
		reader.setFetchSize(100);
		reader.setLimitSize(100);
		if(!reader.prepareReader()){
			return;
		}
		while(true){
			TnGeoAddressRecord record = (TnGeoAddressRecord) reader.next();
			if(record == null){
				break;
			}
			System.out.println("Address: " + record.getTngeoId());
		}
	}
	
	/**
	 * Prints the id of each address record, up to 1000, that carries a non-empty address point
	 * list.
	 */
	private static void testAddressPointLicense(Connection conn){
		TnGeoObjectReader reader = new TnGeoAddressReader("uber_eu_geocoder_14q4_v1", TnGeoCountry.GB, conn, TnGeoProduct.DENALI_P1);
		reader.setFetchSize(100);
		reader.setLimitSize(1000);
		if(!reader.prepareReader()){
			return;
		}
		while(true){
			TnGeoAddressRecord record = (TnGeoAddressRecord) reader.next();
			if(record == null){
				break;
			}
			if(CollectionUtils.isNotEmpty(record.getAddressPointList())){
				System.out.println("Address " + record.getTngeoId() + " has address point.");
			}
		}
	}
	
	/**
	 * Checks, per address record, whether the chosen product yields full postal codes and their
	 * latitude variants.
	 */
	private static void testFullPostalInAddressLicense(Connection conn){
		TnGeoObjectReader reader = new TnGeoAddressReader("uber_eu_geocoder_14q4_v2", TnGeoCountry.GB, conn, TnGeoProduct.FORD);
		reader.setFetchSize(100);
		reader.setLimitSize(1000);
		if(!reader.prepareReader()){
			return;
		}
		while(true){
			TnGeoAddressRecord record = (TnGeoAddressRecord) reader.next();
			if(record == null){
				break;
			}
			if(CollectionUtils.isNotEmpty(record.getRichPostalCodes())){
				System.out.println("Address " + record.getTngeoId() + " has full postal code.");
			}
			if(CollectionUtils.isNotEmpty(record.getRichPostalCodesLat())){
				System.out.println("Address " + record.getTngeoId() + " has full postal code lat.");
			}
		}
	}
	
	/**
	 * Restricts the read to one address id, prints city vendor keys, and records across all
	 * records whether any door range unit has actual or logic segments.
	 */
	private static void testDoorRange(Connection conn){
		List<BigDecimal> list = new ArrayList<BigDecimal>();
		list.add(new BigDecimal("25895565"));
		TnGeoObjectReader reader = new TnGeoAddressReader("uber_na_geocoder_15q1_v5", TnGeoCountry.US, conn,
				TnGeoAddressTableMode.COMPACT, list, TnGeoProduct.DENALI_P1);
		reader.setFetchSize(100);
		reader.setLimitSize(10000);
		if(!reader.prepareReader()){
			return;
		}
		// These flags accumulate over the whole loop and are never reset per record.
		boolean actual = false;
		boolean logic = false;
		while(true){
			TnGeoAddressRecord record = (TnGeoAddressRecord) reader.next();
			if(record == null){
				break;
			}
			String state = null;
			String country = null;
			for(TnGeoAdminRecord tmp : record.getStateNames()){
				if(TGDBNameType.ON.equals(tmp.getName().getType())){
					state = tmp.getName().getName();
					continue;
				}
				// A name that is ON-type has already hit continue above, so only non-ON names
				// reach the AN test; the last AN-type name is kept.
				if(TGDBNameType.AN.equals(tmp.getName().getType())){
					country = tmp.getName().getName();
					continue;
				}
			}
			
			for(TnGeoAdminRecord tmp : record.getCityNames()){
				System.out.println(tmp.getVendorKey());
			}
			
			// Records without door ranges still print their city vendor keys before being skipped.
			if(CollectionUtils.isEmpty(record.getDoorRangeList())){
				continue;
			}
			for(TGDBDoorRange doorRange : record.getDoorRangeList()){
				for(TGDBDoorRangeUnit dru : doorRange.getDoorRangeUnits()){
					if(CollectionUtils.isNotEmpty(dru.getActualSegments())){
						actual = true;
					}
					if(CollectionUtils.isNotEmpty(dru.getLogicSegments())){
						logic = true;
					}
				}
			}
		}
		if(actual != false){
			System.out.println("has actual door range.");
		}
		if(logic != false){
			System.out.println("has logic door range.");
		}
	}
	
	/**
	 * Reads one admin-center row by id with the product that the enum names as non-limiting, and
	 * prints its admin type.
	 */
	private static void retrieveAdminCenter(Connection conn){
		String sql = "select * from uber_na_geocoder_16q1_v11_plus.USA_admin_center_compact where id = 276927";
		TnGeoAdminCenterReader reader = new TnGeoAdminCenterReader(sql, conn, TnGeoProduct.NON_LIMITATION_PROD, TnGeoCountry.PUERTO_RICO);
		reader.setLimitSize(10);
		if(!reader.prepareReader()){
			return;
		}
		while(true){
			TnGeoAdminCenterRecord acr = (TnGeoAdminCenterRecord) reader.next();
			if(acr == null){
				break;
			}
			System.out.println(acr.getAdminType());
		}
	}
	
	/**
	 * Asks for postal-code admin centers and reports which of the three postal admin types
	 * actually come back.
	 */
	private static void testFullPostalCodeLicense(Connection conn){
		TnGeoObjectReader reader = new TnGeoAdminCenterReader("uber_eu_geocoder_14q4_v2", TnGeoCountry.NETHERLANDS, conn,
				TnGeoAdminType.POSTAL_CODE, TnGeoProduct.DENALI_P2);
		reader.setFetchSize(100);
		reader.setLimitSize(1000);
		if(!reader.prepareReader()){
			return;
		}
		boolean hasFullPostalCode = false;
		boolean hasFullPostalCodeLat = false;
		boolean hasPostalCode = false;
		while(true){
			TnGeoAdminCenterRecord record = (TnGeoAdminCenterRecord) reader.next();
			if(record == null){
				break;
			}
			// The continue statements make the three checks exclusive per record; a record of any
			// other type sets no flag.
			if(record.getAdminType().equals(TnGeoAdminType.FULL_POSTAL_CODE)){
				hasFullPostalCode = true;
				continue;
			}
			if(record.getAdminType().equals(TnGeoAdminType.POSTAL_CODE)){
				hasPostalCode = true;
				continue;
			}
			if(record.getAdminType().equals(TnGeoAdminType.FULL_POSTAL_CODE_LAT)){
				hasFullPostalCodeLat = true;
				continue;
			}
		}
		if(hasFullPostalCode){
			System.out.println("has full postal code.");
		}
		if(hasPostalCode){
			System.out.println("has postal code.");
		}
		if(hasFullPostalCodeLat){
			System.out.println("has full postal code lat.");
		}
	}
	
	/**
	 * Reads modified rows from an incremental address table; the SQL's "limit 10" is tighter than
	 * the reader limit of 50000.
	 */
	private static void retrieveIncrementAddress(Connection conn){
		String sql = "select * from uber_na_geocoder_16q2_v14.usa_addr_compact_incremental where status = 'Modified' limit 10";
		TnGeoAddressReader reader = new TnGeoAddressReader(sql, conn, TnGeoProduct.NON_LIMITATION_PROD,
				TnGeoAddressTableMode.INCREMENTAL, TnGeoCountry.US);
		reader.setFetchSize(100);
		reader.setLimitSize(50000);
		if(!reader.prepareReader()){
			return;
		}
		while(true){
			TnGeoAddressRecord record = (TnGeoAddressRecord) reader.next();
			if(record == null){
				break;
			}
			// Matching records only print an empty line, so the output shows how many modified
			// rows were read.
			if(record.getStatus().equals(TnGeoUpdateStatus.MODIFIED)){
				System.out.println();
			}
		}
	}
	
	/**
	 * Prints, for every product and every address data source, whether that product's policy
	 * licenses the source for the country's ISO3 code.
	 */
	private static void displayLicense(TnGeoCountry country){
		System.out.println("------------" + country.getIso3Name() + "------------");
		PolicyEngine engine = PolicyEngineFactory.getInstance().getPolicyEngine();
		for(TnGeoProduct prod : TnGeoProduct.values()){
			Policy policy  = engine.getPolicy(prod.getValue());
			// Products with no policy are reported once and their data sources are skipped.
			if(policy == null){
				System.out.println("No Policy for " + prod.getValue());
				continue;
			}
			for(AddressDataSource item : AddressDataSource.values()){
				if(!policy.hasAddressDataSource(item, country.getIso3Name())){
					System.out.println(prod.getValue() + " No License: " + item);
				}
				else{
					System.out.println(prod.getValue() + " Has License: " + item);
				}
			}
		}
	}
}
