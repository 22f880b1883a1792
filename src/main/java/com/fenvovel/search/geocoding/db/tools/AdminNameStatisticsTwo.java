/*
 * Builds two CSV reports on how the city and locality references of address records match
 * admin-center records. impl opens a stats writer and a data writer held in fields, then runs
 * three passes in order. CITY admin-center rows fill cityAdminRecords, and LOCALITY rows fill
 * localityAdminRecords and the city-to-locality map. The address pass then checks one sample
 * address per city and locality pair against those maps, so it must run last. Each pass catches
 * and logs its own exceptions, so a failed pass leaves its maps partly filled while impl still
 * runs the next pass and closes both files.
 */
package com.fenvovel.search.geocoding.db.tools;

import com.fenvovel.search.geocoding.db.configuration.ConfigurationReader;
import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminRecord;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.lobby.TGDBReadConnector;
import com.fenvovel.search.geocoding.db.retrieve.TnGeoAddressRetriever;
import com.fenvovel.search.geocoding.db.retrieve.TnGeoAdminCenterRetriever;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class AdminNameStatisticsTwo {
	private static Logger logger = Logger
	.getLogger(AdminNameStatisticsTwo.class);
	
	ConfigurationReader configurationReader = ConfigurationReader.getInstance();
	
	/**
	 * City admin records from CITY-type admin-center rows, keyed by relation id; a later record
	 * with the same id replaces the earlier one.
	 */
	Map<BigDecimal, TnGeoAdminRecord> cityAdminRecords = new HashMap<BigDecimal, TnGeoAdminRecord>();
	/**
	 * Locality records from LOCALITY-type admin-center rows, keyed by relation id; the address
	 * pass looks up locality references here.
	 */
	Map<BigDecimal, TnGeoAdminRecord> localityAdminRecords = new HashMap<BigDecimal, TnGeoAdminRecord>();
	
	Map<BigDecimal, TnGeoAdminRecord> cityAdminRecordsFromLocality = new HashMap<BigDecimal, TnGeoAdminRecord>();
	
	/**
	 * For each city relation id seen on a LOCALITY-type row, this holds every locality of every
	 * such row. Lists are appended and never replaced, so two rows naming city 7 with localities A
	 * and B give city 7 the list [A, B], and repeats stay in.
	 */
	Map<BigDecimal, List<TnGeoAdminRecord>> cityAdminToLocalityFromAdmin = new HashMap<BigDecimal, List<TnGeoAdminRecord>>();

	

	/**
	 * Set by impl and shared by all three passes; the collect methods need impl to have opened
	 * them first.
	 */
	PrintWriter statsFileWriter = null;
	PrintWriter dataFileWriter = null;
	public void impl(String baseDir, String identifier) throws IOException{
		
		// Both files go under baseDir, which getOutputFileName creates if missing; for identifier
		// x the files are x-stats.csv and x-data.csv.
		String fileNameStats = FileUtil.getOutputFileName(baseDir, identifier
				+ "-stats.csv");
		String fileNameData = FileUtil.getOutputFileName(baseDir, identifier
				+ "-data.csv");
		statsFileWriter = FileUtil.getPrintWriterData(fileNameStats);
		statsFileWriter.println("name, counter");
		dataFileWriter = FileUtil.getPrintWriterData(fileNameData);
		
		
		collectCityRecordsFromAdmin(identifier);
		collectLocalityRecordsFromAdmin(identifier);
		collectRecordsFromStreet(identifier);
		

		
		statsFileWriter.flush();
		statsFileWriter.close();
		dataFileWriter.flush();
		dataFileWriter.close();
	}
	
	/**
	 * Reads every CITY row of the identifier's admin-center table, such as
	 * schema.x_admin_center_compact for identifier x, and records each city it names. The counter
	 * counts rows, not cities, so a row naming two cities adds one.
	 */
	public void collectCityRecordsFromAdmin(String identifier){
		Connection connection = null;
		Statement st = null;
		int counter = 0;
		try{
		connection = TGDBReadConnector.getInstance().getConnection();
		 
		 st = connection
				.createStatement();
		ResultSet set =  null;
		String query = "select * from " + DBConfiguration.getInstance().getGeoCoderCurrentSchema() + "." + identifier + "_" + TABLE_TYPE.admin_center +"_compact where type='CITY' ";
		System.out.println(query);
		
		set = st.executeQuery(query);
		TnGeoAdminCenterRetriever adminRetriever = new TnGeoAdminCenterRetriever();
		while (set.next()) {
			TnGeoAdminCenterRecord adminRecord = adminRetriever.retrieve(set);
			
			List<TnGeoAdminRecord> cities = adminRecord.getCityNames();
			for(TnGeoAdminRecord record: cities){
				cityAdminRecords.put(record.getRelationID(), record);
			}
		
			counter++;
			
		}
		
		statsFileWriter.println("City Processed From Admin," + counter);

		} catch (DBConnectionException e) {
			e.printStackTrace();
			logger.error(e.getMessage(), e);
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error(e.getMessage(), e);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Reads every LOCALITY row of the same admin-center table. Besides indexing each row's
	 * localities, it links every city on the row to all of that row's localities, which lets the
	 * address pass find a locality that carries a missing city's name.
	 */
	public void collectLocalityRecordsFromAdmin(String identifier){

		Connection connection = null;
		Statement st = null;
		int counter = 0;
		try{
			connection = TGDBReadConnector.getInstance().getConnection();
			
			st = connection
			.createStatement();
			ResultSet set =  null;
			String query = "select * from " + DBConfiguration.getInstance().getGeoCoderCurrentSchema() + "." + identifier + "_" + TABLE_TYPE.admin_center +"_compact where type='LOCALITY'";
			System.out.println(query);
			
			
			set = st.executeQuery(query);
			TnGeoAdminCenterRetriever adminRetriever = new TnGeoAdminCenterRetriever();
			while (set.next()) {
				TnGeoAdminCenterRecord adminRecord = adminRetriever.retrieve(set);
			
				List<TnGeoAdminRecord> locality = adminRecord.getLocality();

				for(TnGeoAdminRecord record: locality){
					localityAdminRecords.put(record.getRelationID(), record);
				}
				
				List<TnGeoAdminRecord> cities = adminRecord.getCityNames();
				for(TnGeoAdminRecord record: cities){
					cityAdminRecordsFromLocality.put(record.getRelationID(), record);
					List<TnGeoAdminRecord> locs = cityAdminToLocalityFromAdmin.get(record.getRelationID());
					if(locs==null){
						locs = new ArrayList<TnGeoAdminRecord>();
					}
					locs.addAll(locality);
					cityAdminToLocalityFromAdmin.put(record.getRelationID(), locs);
				}
				
				
				
			
				
				
				counter++;
				
			}
		
		statsFileWriter.println("Locality Processed From Admin," + counter);

		} catch (DBConnectionException e) {
			e.printStackTrace();
			logger.error(e.getMessage(), e);
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error(e.getMessage(), e);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage(), e);
		}
	}
	

	/**
	 * Classifies each sampled address's city and locality references as found or missing against
	 * the admin maps, writes one StreetInfo row per sample to the data file, and writes the totals
	 * to the stats file.
	 */
	public void collectRecordsFromStreet(String identifier){

		Connection connection = null;
		Statement st = null;
		try{
		
			int counter = 0;
			// The city counters count distinct missing city ids, while the locality counters count
			// every missing reference, so one locality id missing on three samples adds three.
			int missingLocalityOtherNumber = 0;
			int missingLocalitySameNumber = 0;
			int missingCityNumber = 0;
			int missingLocalityNumber = 0;
			int missingCitySameAsCountyNumber = 0;
			int missingCityDifferentAsCountyNumber = 0;
			int notEvenCityReferenceNumber = 0;
			
			
			connection = TGDBReadConnector.getInstance().getConnection();
			
			st = connection
			.createStatement();
			
			Set<BigDecimal> missingMainCityId = new HashSet<BigDecimal>();
			
			ResultSet set =  null;
			String addrTable = DBConfiguration.getInstance().getGeoCoderCurrentSchema() + "." + identifier + "_" + TABLE_TYPE.addr + "_compact";
			// The subquery keeps only the smallest id of each city and locality pair, so rows 5
			// and 9 sharing both values yield one sample, row 5.
			String query = "select * from " + 
				addrTable
				+ " WHERE id IN (SELECT MIN(id) FROM "+addrTable+"  GROUP BY city, locality)";
			System.out.println(query);
			
			set = st.executeQuery(query);
			TnGeoAddressRetriever addrRetriever = new TnGeoAddressRetriever();
			dataFileWriter.println(StreetInfo.toStringLabel());
			while (set.next()) {
				StreetInfo si = new StreetInfo();
				TnGeoAddressRecord addrRecord = addrRetriever.retrieve(set);
				si.id = addrRecord.getTngeoId();
				
				si.record = addrRecord;
				
				
			
				// Needs at least one state name; an empty list throws here, the catch below ends
				// the whole pass, and none of the totals are written.
				si.state = addrRecord.getStateNames().get(0).getName().getName();
				// The name joins the official name, the first city and the first state, and commas
				// become @ so the CSV columns stay aligned; Main St, North with Springfield and
				// Ohio gives Main St@ North Springfield Ohio.
				if(addrRecord.getOfficialNames()!=null && addrRecord.getOfficialNames().size()>0){
					si.name = addrRecord.getOfficialNames().get(0).getName();
					if(addrRecord.getCityNames().size()>0){
						si.name += " " + addrRecord.getCityNames().get(0).getName().getName();
					}
					si.name += " " + addrRecord.getStateNames().get(0).getName().getName();
					si.name = si.name.replace(",", "@");
				}
				
				// This is the list of city references of the address.
				List<TnGeoAdminRecord> cities = addrRecord.getCityNames();
				
				// After finding one city. We want to compare whether the main city and it's locality reference both exists in the admin data.
				for(TnGeoAdminRecord city: cities){
					BigDecimal cityId = city.getRelationID();
					// The county names are not compared against admin data, only used for the stats.
					Set<String> countyNames = getNames(addrRecord.getCountyNames());
					String mainLocalityName = city.getName().getName();
					si.countyName = countyNames;
					si.cities.add(city);
					// This flag is overwritten for each city, so with several cities only the last
					// one's result survives; the same holds for the locality flag below.
					if(countyNames.contains(mainLocalityName)){
						si.citySameNameAsCounty = true;
					}else{
						si.citySameNameAsCounty = false;
					}
					if(cityAdminRecords.containsKey(cityId)){
						si.missingType.add("CITY_FOUND");
					}else{
						// The city is not indexed as a CITY center, so this searches the
						// localities linked to it for one with exactly the same name and keeps the
						// first match's relation id.
						List<TnGeoAdminRecord> localities= cityAdminToLocalityFromAdmin.get(cityId);
						if(localities!=null){
							for(TnGeoAdminRecord l: localities){
								if(l.getName().getName().equals(city.getName().getName())){
										si.missingCityIsAvailableAsLocality = l.getRelationID();
										break;
								}
							}
						}
						si.missingType.add("CITY_CENTER_MISSING");
						// The city id never appeared on any LOCALITY row either.
						if(!cityAdminToLocalityFromAdmin.containsKey(cityId)){
							si.missingType.add("CITY_REFERENCE_ALSO_MISSING");
						}
						if(!missingMainCityId.contains(cityId)){
							missingMainCityId.add(cityId);
							missingCityNumber++;
							
							if(!cityAdminToLocalityFromAdmin.containsKey(cityId)){
								notEvenCityReferenceNumber++;
							}
							if(countyNames.contains(mainLocalityName)){
								missingCitySameAsCountyNumber++;
							}else{
								missingCityDifferentAsCountyNumber++;
							}
						}
					
					}
				
				}
				
				List<TnGeoAdminRecord> localities = addrRecord.getLocality();
				// After finding one locality. We want to compare whether the locality and it's reference exists in the admin data.
				for(TnGeoAdminRecord locality: localities){
					BigDecimal localityRelationId = locality.getRelationID();
					si.localities.add(locality);
					String localityName = locality.getName().getName();
					
					// Rebuilt for each locality from all city names on the record; a locality
					// named like any of those cities counts as same-name.
					Set<String> citiesName = getNames(addrRecord.getCityNames());
					if(citiesName.contains(localityName)){
						si.localitySameNameAsCity = true;
					}else{
						si.localitySameNameAsCity = false;
					}
					
					// A missing locality is counted on every sample it appears in, split by
					// whether it shares a city's name.
					if(localityAdminRecords.containsKey(localityRelationId)){
						si.missingType.add("LOCALITY_FOUND");
					}else{
						si.missingType.add("LOCALITY_MISSING");
						missingLocalityNumber++;
						if(citiesName.contains(localityName)){
							missingLocalitySameNumber++;
						}else{
							missingLocalityOtherNumber++;
						}
					}
				}
				
				counter++;
				// println calls StreetInfo.toString, which also echoes the row to standard output.
				dataFileWriter.println(si);
				
			}
			
			// Totals are written only if the whole loop finished without an exception.
			statsFileWriter.println("Total Street Sample Processed," + counter);
			
			statsFileWriter.println("missingCityNumber," + missingCityNumber);
			
			statsFileWriter.println("missingCitySameAsCountyNumber," + missingCitySameAsCountyNumber);
			statsFileWriter.println("missingCityDifferentAsCountyNumber," + missingCityDifferentAsCountyNumber);
			statsFileWriter.println("notEvenCityReferenceNumber," + notEvenCityReferenceNumber);
			
			
			statsFileWriter.println("missingLocalityNumber," + missingLocalityNumber);
			statsFileWriter.println("missingLocalitySameAsCityNumber," + missingLocalitySameNumber);
			statsFileWriter.println("missingLocalityDifferentAsCityNumber," + missingLocalityOtherNumber);

		} catch (DBConnectionException e) {
			e.printStackTrace();
			logger.error(e.getMessage(), e);
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error(e.getMessage(), e);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage(), e);
		}
	
	}

	private Set<String> getNames(List<TnGeoAdminRecord> records) {
		Set<String> names = new HashSet<String>();
		for(TnGeoAdminRecord record: records){
			names.add(record.getName().getName());
		}
		return names;
	}


	enum TABLE_TYPE {
		admin_center, addr
	}

	enum ADMIN_TYPE {
		locality, city, county, state, postal_code
	}
	
	
	/**
	 * Joins the distinct non-null names with colons in hash-set order; a null list, or one with no
	 * usable names, gives an empty string. HashSet.toString separates with a comma and a space, so
	 * {A, B} becomes [A, B] and then A: B.
	 */
	static String toStringAdmin(List<TnGeoAdminRecord> records) {
		if(records==null){
			return "";
		}
		 HashSet<String> names = new HashSet<String>();
		 for(TnGeoAdminRecord adminRecord : records){
			 if(adminRecord.getName()!=null&&adminRecord.getName().getName()!=null){
				 names.add(adminRecord.getName().getName());
			 }
		 }
		 if( names.size() == 0){
			 return "";
		 }else{
			 return names.toString().replace("[", "").replace("]","").replace(",", ":");
		 }
	}
	
	/**
	 * Joins relation ids the same way, without the null checks; {7, 9} gives 7: 9 or 9: 7
	 * depending on hash order.
	 */
	static String toRelationIdAdmin(List<TnGeoAdminRecord> records) {
		 HashSet<String> ids = new HashSet<String>();
		 for(TnGeoAdminRecord adminRecord : records){
				 ids.add(adminRecord.getRelationID().toString());
		 }
		 
		 return ids.toString().replace("[", "").replace("]","").replace(",", ":");
	}
	
	public static class FileUtil {
		public static PrintWriter getPrintWriterData(String fileName)
				throws IOException {
			File data = new File(fileName);

			// FileWriter without an append flag truncates an existing file, so a rerun replaces
			// the old report.
			FileWriter writer = new FileWriter(data);

			BufferedWriter bufferedWriter = new BufferedWriter(writer);
			return new PrintWriter(bufferedWriter);
		}

		/**
		 * Creates basedir with any missing parents but not the file itself; throws
		 * IllegalStateException if the directory cannot be made.
		 */
		public static String getOutputFileName(String basedir, String fileName)
				throws IllegalStateException {
			String outputFile = basedir + File.separator + fileName;
			if (!new File(basedir).exists()) {
				if (!new File(basedir).mkdirs()) {
					throw new IllegalStateException("Could not make output dir : "
							+ basedir);
				}
			}
			return outputFile;
		}
	}
	
	public static class StreetInfo {
		String name;
		BigDecimal id;
		List<TnGeoAdminRecord> localities = new ArrayList<TnGeoAdminRecord>();
		List<TnGeoAdminRecord> cities = new ArrayList<TnGeoAdminRecord>();
		TnGeoAddressRecord record;
		/**
		 * Boxed, so an address with no locality, or no city, leaves the flag null and its column
		 * empty.
		 */
		public Boolean localitySameNameAsCity;
		public Boolean citySameNameAsCounty;
		/**
		 * A TreeSet keeps the tags deduplicated and sorted, so CITY_FOUND prints before
		 * LOCALITY_MISSING.
		 */
		public Set<String> missingType = new TreeSet<String>();
		public Set<String> countyName;
		String state;
		/**
		 * Zero means no same-named locality was found for a missing city.
		 */
		BigDecimal missingCityIsAvailableAsLocality = new BigDecimal(0);
		
		/**
		 * The column order here must match the twelve fields that toString appends.
		 */
		public static String toStringLabel(){
			return "streetName,tngeoId,missingType,City,City-RelationId,CountyName,CitySameNameAsCounty,locality,Locality-RelationId,localitySameNameAsCity,State,missingCityIsAvailableAsLocality";
		}
		
		public String toString(){
			StringBuilder sb = new StringBuilder();
			sb.append(name).append(",");
			sb.append(id).append(",");
			sb.append(this.missingType.toString().replace("[", "").replace("]","").replace(",", ":")).append(",");
			
			sb.append(toStringAdmin(cities)).append(",");
			sb.append(toRelationIdAdmin(cities)).append(",");
			
			sb.append(toStringAdmin(record.getCountyNames())).append(",");
			// The ternary supplies the trailing comma in both branches, so a null flag leaves an
			// empty column instead of dropping one.
			sb.append(this.citySameNameAsCounty==null?",":this.citySameNameAsCounty+",");
			
			
			sb.append(toStringAdmin(localities)).append(",");
			sb.append(toRelationIdAdmin(localities)).append(",");
			sb.append(this.localitySameNameAsCity==null?",":this.localitySameNameAsCity+",");
			
			sb.append(this.state).append(",");
				
			sb.append(this.missingCityIsAvailableAsLocality);
			
			System.out.println(sb.toString());
			
			return sb.toString();
		}
		
	}
	
}
