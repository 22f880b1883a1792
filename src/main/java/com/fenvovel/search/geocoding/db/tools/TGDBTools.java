/*
 * Holds developer utilities for the address tables. diff loads one record by id from an earlier
 * table and a current table and hands both to explainDiff. explainDiff reports an added or deleted
 * record, or prints the door ranges and address points whose MD5 strings differ. main starts the
 * read connector, runs one fixed comparison and closes the connector, while isDoorBehindStreet is
 * a standalone country check.
 */
package com.fenvovel.search.geocoding.db.tools;

import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAddressPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRange;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoUpdateCode;
import com.fenvovel.search.geocoding.db.lobby.TGDBReadConnector;
import com.fenvovel.search.geocoding.db.retrieve.TnGeoAddressRetriever;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TGDBTools {
	/**
	 * If several rows share the id, the last one read is kept; a table with no row leaves null,
	 * which explainDiff reports as added or deleted.
	 */
	public static void diff(BigDecimal tngeoId, String preTable, String curTable){
		Statement st = null;
		try {
			st = TGDBReadConnector.getInstance().getConnection().createStatement();
			
			ResultSet result = st.executeQuery("select * from " + preTable + " where id = " + tngeoId.toString());
			
			TnGeoAddressRecord addressPre = null;
			while(result.next()){
				addressPre = new TnGeoAddressRetriever().retrieve(result);
			}
			
			// Re-executing the Statement closes the first ResultSet under JDBC rules, which is why
			// the earlier record is built before this query.
			result = st.executeQuery("select * from " + curTable + " where id = " + tngeoId.toString());
			
			TnGeoAddressRecord addressCur = null;
			while(result.next()){
				addressCur = new TnGeoAddressRetriever().retrieve(result);
			}
			
			explainDiff(addressPre, addressCur);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (st != null) {
					st.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/*
	 * Countries whose addresses put the door number after the street name.
	 */
	public static boolean isDoorBehindStreet(TnGeoCountry country) {
		// A null country matches no entry and yields false, as the equals contract requires.
		return TnGeoCountry.MEXICO.equals(country) ||
			   TnGeoCountry.ISRAEL.equals(country) ||
			   TnGeoCountry.GERMANY.equals(country) ||
			   TnGeoCountry.AUSTRALIA.equals(country) ||
			   TnGeoCountry.SWITZERLAND.equals(country) ||
			   TnGeoCountry.LIECHTENSTEIN.equals(country) ||
			   TnGeoCountry.NETHERLANDS.equals(country) ||
			   TnGeoCountry.BELGIUM.equals(country) ||
			   TnGeoCountry.PORTUGAL.equals(country) ||
			   TnGeoCountry.DENMARK.equals(country) || 
			   TnGeoCountry.NORWAY.equals(country) ||
			   TnGeoCountry.DENMARK.equals(country)||
			   TnGeoCountry.SWEDEN.equals(country) ||
			   TnGeoCountry.FINDLAND.equals(country) ||
			   TnGeoCountry.ESTONIA.equals(country) ||
			   TnGeoCountry.LITHUANIA.equals(country) ||
			   TnGeoCountry.RUSSIA.equals(country) ||
			   TnGeoCountry.BELARUS.equals(country) ||
			   TnGeoCountry.UKRAINE.equals(country) ||
			   TnGeoCountry.POLAND.equals(country) ||
			   TnGeoCountry.BULGARIA.equals(country) ||
			   TnGeoCountry.ROMANIA.equals(country) ||
			   TnGeoCountry.HUNGARY.equals(country) ||
			   TnGeoCountry.SLOVAKIA.equals(country) ||
			   TnGeoCountry.ALBANIA.equals(country) ||
			   TnGeoCountry.BOSNIA_HERZEGOVINA.equals(country) ||
			   TnGeoCountry.CROATIA.equals(country) ||
			   TnGeoCountry.MONTENEGRO.equals(country) ||
			   TnGeoCountry.SERBIA.equals(country) ||
			   TnGeoCountry.SLOVENIA.equals(country) ||
			   TnGeoCountry.GREECE.equals(country) ||
			   TnGeoCountry.TURKEY.equals(country) ||
			   TnGeoCountry.URUGUAY.equals(country) ||
			   TnGeoCountry.VENEZUELA.equals(country) ||
			   TnGeoCountry.PERU.equals(country) ||
			   TnGeoCountry.CHILE.equals(country) ||
			   TnGeoCountry.ARGENTINA.equals(country) ||
			   TnGeoCountry.BRAZIL.equals(country) ||
			   TnGeoCountry.CHILE.equals(country) ||
			   TnGeoCountry.BAHRAIN.equals(country) ||
			   TnGeoCountry.ISRAEL.equals(country) ||
			   TnGeoCountry.JORDAN.equals(country) ||
			   TnGeoCountry.KUWAIT.equals(country) ||			   
			   TnGeoCountry.OMAN.equals(country) ||
			   TnGeoCountry.LEBANON.equals(country) ||
			   TnGeoCountry.CZECH_REPUBLIC.equals(country);
	}
	
	public static void testCrossStreet(String streetName, String crossStreetName, String postCode) {
		String addrAttrString = "select * from " +
				"geocoder_na_14q3_v2.usa_addr_compact "	+
				"where ((postal_code = '" + postCode + "') and (l4 ? '" + crossStreetName + "') and (street_names ? '" + streetName + "'))";
	}
	
	/**
	 * The null checks run first, so two nulls print Record added; otherwise each range pair and
	 * point pair is compared by its MD5 string.
	 */
	private static void explainDiff(TnGeoAddressRecord pre, TnGeoAddressRecord cur) {
		if(pre == null){
			System.out.println("Record added.");
			return;
		}
		if(cur == null){
			System.out.println("Record deleted.");
			return;
		}
	
		
		List<TGDBDoorRange> rangesPre = pre.getDoorRangeList();
		List<TGDBDoorRange> rangesCur = cur.getDoorRangeList();
		if (rangesPre != rangesCur) {
			// Ranges are compared by index up to the shorter list, so extra ranges in the longer
			// list show up only in the size message.
			int minSize = Math.min(rangesPre.size(), rangesCur.size());
			if(rangesPre.size() != rangesCur.size()){
				System.out.println("Different range size. " + rangesPre.size() + " vs " + rangesCur.size());
			}
			for (int i = 0; i < minSize; ++i) {
				// The comparison ignores case, so MD5 strings that differ only in letter case
				// count as equal.
				if(!StringUtils.equalsIgnoreCase(rangesPre.get(i).toMD5String(), rangesCur.get(i).toMD5String())){
					System.out.println(i + " range are difference. ");
					System.out.println("==>Pre: " + rangesPre.get(i).toMD5String());
					System.out.println("==>Cur: " + rangesCur.get(i).toMD5String());
					// StringUtils.difference returns the second string from its first differing
					// character; for example, abc12 against abd12 gives d12.
					System.out.println("==>The difference: " + StringUtils.difference(rangesPre.get(i).toMD5String(), rangesCur.get(i).toMD5String()));
					System.out.println("********************************************");
				}
			}
		}
		
		List<TGDBAddressPoint> pointsPre = pre.getAddressPointList();
		List<TGDBAddressPoint> pointsCur = cur.getAddressPointList();
		if (pointsPre != pointsCur) {
			// Unlike ranges, points in lists of different sizes are not compared one by one; only
			// the two sizes are printed.
			if(pointsPre.size() != pointsCur.size()){
				System.out.println("Different address points size. " + pointsPre.size() + " vs " + pointsCur.size());
			}else{
				for(int i = 0 ; i < pointsPre.size(); ++i){
					if(!StringUtils.equalsIgnoreCase(pointsPre.get(i).toMD5String(), pointsCur.get(i).toMD5String())){
						System.out.println("==>Pre: " + pointsPre.get(i).toMD5String());
						System.out.println("==>Cur " + pointsCur.get(i).toMD5String());	
						System.out.println("********************************************");
					}
				}
			}
		}
	}

	public static void explainStatusCode(int statusCode) {
		for(TnGeoUpdateCode code : TnGeoUpdateCode.values()){
			
		}
	}
	
	/**
	 * Returns early when the connector cannot start, leaving nothing to close.
	 */
	public static void main(String[] args) {
		if(!TGDBReadConnector.getInstance().start()) {
			System.out.print("Can not connected DB");
			return;
		}
		
		explainStatusCode(16384);
		
		// Compares one fixed record id between two address tables.
		diff(new BigDecimal("10000011"), "geocoder_na_14q2_v3.usa_addr_compact", "geocoder_na_14q3_v3.usa_addr_compact");
		TGDBReadConnector.getInstance().close();
	}
}
