/*
 * Scans the address records of one city and state in a geocoder table through the shared
 * connector, and reports the streets that have the most address points. Each of the three lookups
 * starts the connector, builds a query that matches city and state with single quotes doubled, and
 * reads records until the reader returns null. It keeps the top street's id, the top street's
 * name, or every name above a point threshold. A failed start or reader preparation returns null,
 * while an exception is printed and the values found so far are returned.
 */
package com.fenvovel.search.geocoding.db.tools.testcases;

import com.fenvovel.search.geocoding.db.api.TnGeoProduct;
import com.fenvovel.search.geocoding.db.api.v2.reader.TnGeoAddressReader;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DataStatistic {
	
	
	/**
	 * Uses a strict greater-than, so on a tie the first record read wins. Because points starts at
	 * 0, the method returns null when no record has any address point.
	 */
	public static BigDecimal findMostAddressPointsStreet(String city, String adminName, String geocoderTable, String iso3Name) {
		if (!TGDBConnector.getInstance().start()) {
			return null;
		}
		BigDecimal streetId = null;
		int points = 0;
		try {
			Connection conn = TGDBConnector.getInstance().getConnection();
			
			// Single quotes in city and state are doubled so the values stay inside the SQL
			// literals. The table name is concatenated as given.
			String query = "select * from " + geocoderTable +" where exist(city, '" + StringUtils.replace(city, "'", "''") +"')" +" and exist(state, '" + StringUtils.replace(adminName, "'", "''") +"')";
			
			TnGeoAddressReader reader = new TnGeoAddressReader(query, conn, TnGeoProduct.DENALI_P1, TnGeoCountry.parse(iso3Name));
			if (!reader.prepareReader()) {
				return null;
			}
			while (true) {
				TnGeoAddressRecord r = (TnGeoAddressRecord) reader.next();
				if (r == null) break;
				if (r.getAddressPointList().size() > points) {
					streetId = r.getTngeoId();
					points = r.getAddressPointList().size();
				}
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return streetId;
	}
	/**
	 * Same scan as the id lookup, but it returns the name, or an empty string when no record has
	 * an address point.
	 */
	public static String findMostAddressPointsStreetName(String city, String adminName, String geocoderTable, String iso3Name) {
		if (!TGDBConnector.getInstance().start()) {
			return null;
		}
		int points = 0;
		String streetName = "";
		try {
			Connection conn = TGDBConnector.getInstance().getConnection();
			
			// Reads at most 2000 rows, so the winner is the best street among those rows only.
			String query = "select * from " + geocoderTable +" where exist(city, '" + StringUtils.replace(city, "'", "''") +"')" +" and exist(state, '" + StringUtils.replace(adminName, "'", "''") +"') limit 2000";
			
			TnGeoAddressReader reader = new TnGeoAddressReader(query, conn, TnGeoProduct.DENALI_P1, TnGeoCountry.parse(iso3Name));
			if (!reader.prepareReader()) {
				return null;
			}
			while (true) {
				TnGeoAddressRecord r = (TnGeoAddressRecord) reader.next();
				if (r == null) break;
				if (r.getAddressPointList().size() > points) {
					points = r.getAddressPointList().size();
					System.out.println(points);
					// The name comes from the first official street. If a record has points but no
					// official street, this line throws, and the catch returns the last name kept.
					streetName = r.getOfficialTnGeoStreets().get(0).getStreetName().getName();
					
				}
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return streetName;
	}
	
	/**
	 * Collects, in read order, the name of every street in the first 2000 rows whose point count
	 * exceeds streetNumber. Names that repeat are kept.
	 */
	public static List<String> findMostAddressPointsStreetNames(String city, String adminName, String geocoderTable, String iso3Name, int streetNumber) {
		if (!TGDBConnector.getInstance().start()) {
			return null;
		}
		List<String> streetNames = new ArrayList<String>();
		try {
			Connection conn = TGDBConnector.getInstance().getConnection();
			
			String query = "select * from " + geocoderTable +" where exist(city, '" + StringUtils.replace(city, "'", "''") +"')" +" and exist(state, '" + StringUtils.replace(adminName, "'", "''") +"') limit 2000";
			
			TnGeoAddressReader reader = new TnGeoAddressReader(query, conn, TnGeoProduct.DENALI_P1, TnGeoCountry.parse(iso3Name));
			if (!reader.prepareReader()) {
				return null;
			}
			while (true) {
				TnGeoAddressRecord r = (TnGeoAddressRecord) reader.next();
				if (r == null) break;
				// Example: with a threshold of 150, a street with 151 points is kept and one with
				// exactly 150 is not.
				if (r.getAddressPointList().size() > streetNumber) {
					streetNames.add(r.getOfficialTnGeoStreets().get(0).getStreetName().getName());
				}
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return streetNames;
	}
	public static void main(String[] args) {
		// Lists Richmond, BC streets from the Canadian table that have more than 150 address
		// points.
		List<String> names = DataStatistic.findMostAddressPointsStreetNames("Richmond", "BC", "uber_na_geocoder_15q1_v4.can_addr_compact", "CAN", 150);
		for (String s : names) {
			System.out.println(s);
		}
		System.out.println("done");
	}
}
