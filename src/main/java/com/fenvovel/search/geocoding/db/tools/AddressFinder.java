/*
 * Each public helper first requires TGDBConnector.start() to succeed, takes the shared connection
 * through getConnection, builds a SQL select by string concatenation and reads rows either
 * directly or through a TnGeoAddressReader or TnGeoAdminCenterReader until next() returns null.
 * Lookup helpers return null or Collections.EMPTY_LIST when the connector or reader cannot be
 * prepared, and print or swallow exceptions, so a caller may receive a partial result rather than
 * an error. The diff helpers load one record by id from each of two tables and compare update
 * codes or hash codes. main sets the tracker country and runs one such comparison, and the private
 * helpers count permutations or print combinations to stdout.
 */
package com.fenvovel.search.geocoding.db.tools;

import com.fenvovel.address.common.utils.HashingUtil;
import com.fenvovel.search.geocoding.db.api.TnGeoProduct;
import com.fenvovel.search.geocoding.db.api.v2.reader.TnGeoAddressReader;
import com.fenvovel.search.geocoding.db.api.v2.reader.TnGeoAdminCenterReader;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAddressPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRange;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRangeSegment;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoUpdateDetails;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;
import com.fenvovel.search.geocoding.db.tracker.ProcessTracker;
import com.fenvovel.search.geocoding.db.utils.TGDBDoorRangeUtils;
import com.fenvovel.search.geocoding.db.utils.TnGeoAdminNameUtils;
import com.fenvovel.search.geocoding.db.utils.TnGeoUpdateUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class AddressFinder {

	/**
	 * tempMethod runs first, and then the tracker's current country is set before
	 * printUpdateDetails builds its readers; both tables are queried for the same id.
	 */
	public static void main(String[] args) {
		tempMethod();

		ProcessTracker.getInstance().setCurrentTracker(TnGeoCountry.US);
		printUpdateDetails("uber_na_geocoder_16q1_v13.usa_addr_compact", 101013128,
				"uber_na_geocoder_16q2_v14.usa_addr_compact", 101013128, TnGeoCountry.US);
	}

	/**
	 * Returns null when the connector will not start, otherwise a list of countries from
	 * schemaName.info whose admin_center_out is positive. A row with admin_center_out 0 or less is
	 * skipped, and a failure midway returns whatever was collected before it.
	 */
	public static List<TnGeoCountry> getAllCountries(String schemaName) {

		if (!TGDBConnector.getInstance().start()) {
			return null;
		}
		List<TnGeoCountry> countryList = new ArrayList<>();
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			Connection conn = getConnection();

			// schemaName is pasted into the statement as is, so it must already be a valid schema
			// identifier.
			ps = conn.prepareStatement("select * from " + schemaName + ".info");
			ps.setFetchSize(100);
			rs = ps.executeQuery();
			while (rs.next()) {
				String name = rs.getString("country");
				int adminCount = rs.getInt("admin_center_out");
				if (adminCount > 0) {
					countryList.add(TnGeoCountry.parse(name));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (ps != null) {
					ps.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return countryList;
	}

	/**
	 * Returns the tngeo id of the first record in tableName that has the street in street_names,
	 * the exact zip, and the door. Within each record, address points are checked before door
	 * ranges. Returns null when nothing matches, when start or prepareReader fails, or when any
	 * exception is thrown.
	 */
	public static BigDecimal findDoorNumberByZip(String doorNumer, TnGeoCountry country, String tableName, String street, String zip) {

		if (!TGDBConnector.getInstance().start()) {
			return null;
		}
		try {
			Connection conn = getConnection();

			// single quotes are doubled so the values stay inside their SQL literals
			String query = "select * from " + tableName + " where exist(street_names, '" + StringUtils.replace(street, "'", "''")
					+ "') and postal_code = '" + StringUtils.replace(zip, "'", "''") + "' ";
			// The printed query shows the escaped values, so a street O'Hara appears as 'O''Hara'.
			System.out.println(query);
			TnGeoAddressReader reader = new TnGeoAddressReader(query, conn, TnGeoProduct.DENALI_P1, country);
			reader.setFetchSize(100);
			if (!reader.prepareReader()) {
				return null;
			}
			TnGeoAddressRecord record = null;
			while ((record = (TnGeoAddressRecord) reader.next()) != null) {
				if (CollectionUtils.isNotEmpty(record.getAddressPointList())) {
					for (TGDBAddressPoint point : record.getAddressPointList()) {
						// The match ignores case, so door "12a" equals "12A". Under StringUtils a
						// null doorNumer also equals a null point door.
						if (StringUtils.equalsIgnoreCase(point.getPointUnit().getDoor(), doorNumer)) {
							System.out.println("Found given door in address points : " + point.getHeader().getTnGeoID());
							System.out.println("Record ID: " + record.getTngeoId());
							return record.getTngeoId();
						}
					}
				}

				if (CollectionUtils.isNotEmpty(record.getDoorRangeList())) {
					for (TGDBDoorRange doorRange : record.getDoorRangeList()) {
						// A door range counts as a hit as soon as it yields any segment for the
						// door. Every returned segment is printed before the record id is
						// returned.
						List<TGDBDoorRangeSegment> segs = TGDBDoorRangeUtils.findDoorRangeSegment(doorRange, doorNumer);
						if (CollectionUtils.isNotEmpty(segs)) {
							System.out.println("Found given door in door range in record: " + record.getTngeoId());
							for (TGDBDoorRangeSegment seg : segs) {
								System.out.println(seg.toString());
							}
							return record.getTngeoId();
						}
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Only the first record each query yields is used. The records go to getAddressUpdateCodes in
	 * argument order, table1's record first, and its codes, messages and terms are printed. A
	 * failed prepare for either reader returns without output.
	 */
	public static void printUpdateDetails(String table1, int id1, String table2, int id2, TnGeoCountry country) {
		if (!TGDBConnector.getInstance().start()) {
			return;
		}
		try {
			Connection conn = getConnection();

			String query1 = "select * from " + table1 + " where id = " + id1;
			String query2 = "select * from " + table2 + " where id = " + id2;

			TnGeoAddressReader reader = new TnGeoAddressReader(query1, conn, TnGeoProduct.NON_LIMITATION_PROD, country);
			reader.setFetchSize(100);
			if (!reader.prepareReader()) {
				return;
			}
			TnGeoAddressRecord record1 = null;
			record1 = (TnGeoAddressRecord) reader.next();

			// The same connection serves the second reader.
			reader = new TnGeoAddressReader(query2, conn, TnGeoProduct.NON_LIMITATION_PROD, country);
			reader.setFetchSize(100);
			if (!reader.prepareReader()) {
				return;
			}
			TnGeoAddressRecord record2 = null;
			record2 = (TnGeoAddressRecord) reader.next();

			TnGeoUpdateDetails details = TnGeoUpdateUtils.getAddressUpdateCodes(record1, record2);
			System.out.println(details.getUpdateCodes());
			System.out.println(details.getMessages());
			System.out.println(details.getUpdateTerms());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the same pair of records as printUpdateDetails and computes their update details. It
	 * then overwrites each record's compare hash with Long.MIN_VALUE and compares the values the
	 * getters return afterwards.
	 */
	public static void addressDiff(String table1, int id1, String table2, int id2, TnGeoCountry country) {
		if (!TGDBConnector.getInstance().start()) {
			return;
		}
		try {
			Connection conn = getConnection();

			String query1 = "select * from " + table1 + " where id = " + id1;
			String query2 = "select * from " + table2 + " where id = " + id2;

			TnGeoAddressReader reader = new TnGeoAddressReader(query1, conn, TnGeoProduct.NON_LIMITATION_PROD, country);
			reader.setFetchSize(100);
			if (!reader.prepareReader()) {
				return;
			}
			TnGeoAddressRecord record1 = null;
			record1 = (TnGeoAddressRecord) reader.next();

			reader = new TnGeoAddressReader(query2, conn, TnGeoProduct.NON_LIMITATION_PROD, country);
			reader.setFetchSize(100);
			if (!reader.prepareReader()) {
				return;
			}
			TnGeoAddressRecord record2 = null;
			record2 = (TnGeoAddressRecord) reader.next();

			TnGeoUpdateDetails details = TnGeoUpdateUtils.getAddressUpdateCodes(record1, record2);

			long c1 = record1.getCompareHashCode();
			// v1 holds what getCompareHashCode returns after the overwrite. record2 gets the same
			// overwrite below, so the comparison is between the two read-backs, not the stored
			// hashes.
			record1.setCompareHashCode(Long.MIN_VALUE);
			long v1 = record1.getCompareHashCode();
			long idHash1 = record1.getIdHashCode();
			long v2 = record2.getIdHashCode();
			// c1 is replaced by the long value of the MD5 that HashingUtil computes for the id
			// hash followed by a fixed digit string.
			c1 = HashingUtil.encodeMD5(idHash1 + "21168201007").longValue();
			long c2 = record2.getCompareHashCode();
			record2.setCompareHashCode(Long.MIN_VALUE);
			// A difference between the two read-backs only prints an empty line.
			if (v1 != record2.getCompareHashCode()) {
				System.out.println();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Follows the same steps as addressDiff for admin center records, without computing update
	 * details. Each record's compare hash is read before and after it is overwritten with
	 * Long.MIN_VALUE.
	 */
	public static void adminDiff(String table1, int id1, String table2, int id2, TnGeoCountry country) {

		if (!TGDBConnector.getInstance().start()) {
			return;
		}

		try {
			Connection conn = getConnection();

			String query1 = "select * from " + table1 + " where id = " + id1;
			String query2 = "select * from " + table2 + " where id = " + id2;

			TnGeoAdminCenterReader reader = new TnGeoAdminCenterReader(query1, conn, TnGeoProduct.NON_LIMITATION_PROD, country);
			reader.setFetchSize(100);
			if (!reader.prepareReader()) {
				return;
			}
			TnGeoAdminCenterRecord record1 = null;
			record1 = (TnGeoAdminCenterRecord) reader.next();

			reader = new TnGeoAdminCenterReader(query2, conn, TnGeoProduct.NON_LIMITATION_PROD, country);
			reader.setFetchSize(100);
			if (!reader.prepareReader()) {
				return;
			}
			TnGeoAdminCenterRecord record2 = null;
			record2 = (TnGeoAdminCenterRecord) reader.next();

			long c1 = record1.getCompareHashCode();
			record1.setCompareHashCode(Long.MIN_VALUE);
			long hashCode = record1.getCompareHashCode();

			long v1 = record1.getIdHashCode();
			long v2 = record2.getIdHashCode();

			long hashCode2 = record2.getCompareHashCode();
			record2.setCompareHashCode(Long.MIN_VALUE);
			if (hashCode != record2.getCompareHashCode()) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns up to topCount strings of the form "City,State" for the most populous CITY rows of
	 * the country's admin center table. A row whose official city name is blank is skipped, so
	 * fewer than topCount strings may come back.
	 */
	public static List<String> getTopCityString(TnGeoCountry country, String schema, int topCount) {
		if (!TGDBConnector.getInstance().start()) {
			// Collections.EMPTY_LIST is immutable, so a caller that adds to the result fails on
			// this path but not on the success path.
			return Collections.EMPTY_LIST;
		}

		List<String> results = new ArrayList<>();
		try {
			Connection conn = getConnection();
			// The table name is the schema, a dot, the country's ISO3 name and
			// "_admin_center_compact". Population is cast to int for ordering, so a topCount of 3
			// ends the query with "limit 3".
			String query = "select * from " + schema + "." + country.getIso3Name() +
					"_admin_center_compact where type = 'CITY' order by cast(population as int) DESC limit " + topCount;
			System.out.println(query);
			TnGeoAdminCenterReader reader = new TnGeoAdminCenterReader(query, conn, TnGeoProduct.DENALI_P1, country);
			reader.setFetchSize(100);
			if (!reader.prepareReader()) {
				return Collections.EMPTY_LIST;
			}
			TnGeoAdminCenterRecord record = null;

			while ((record = (TnGeoAdminCenterRecord) reader.next()) != null) {
				String cityString = TnGeoAdminNameUtils.getOfficialName(record.getCityNames());
				String admin1 = TnGeoAdminNameUtils.getOfficialName(record.getStateNames());
				if (StringUtils.isBlank(cityString)) {
					continue;
				}
				// If getOfficialName returns null for the state, string concatenation appends the
				// text "null" after the comma.
				cityString += "," + admin1;
				results.add(cityString);
			}
		} catch (Exception e) {

		}
		return results;
	}


	/**
	 * Returns whole records of the given adminType, most populous first, capped at topCount.
	 * Quotes in adminType are doubled to keep it inside the literal, and an exception returns the
	 * records read so far.
	 */
	public static List<TnGeoAdminCenterRecord> getTopAdminRecord(TnGeoCountry country, String schema,
																 String adminType, int topCount) {
		if (!TGDBConnector.getInstance().start()) {
			return Collections.EMPTY_LIST;
		}

		List<TnGeoAdminCenterRecord> results = new ArrayList<>();
		try {
			Connection conn = getConnection();
			String query = "select * from " + schema + "." + country.getIso3Name() + "_admin_center_compact where type = '"
					+ StringUtils.replace(adminType, "'", "''") +
					"' order by cast(population as int) DESC limit " + topCount;
			TnGeoAdminCenterReader reader = new TnGeoAdminCenterReader(query, conn, TnGeoProduct.DENALI_P1, country);
			reader.setFetchSize(100);
			if (!reader.prepareReader()) {
				return Collections.EMPTY_LIST;
			}
			TnGeoAdminCenterRecord record = null;

			while ((record = (TnGeoAdminCenterRecord) reader.next()) != null) {
				results.add(record);
			}
		} catch (Exception e) {

		}
		return results;
	}


	/**
	 * Returns up to countNeed records of adminType in random order, drawn only from rows whose
	 * population cast to int is above zero.
	 */
	public static List<TnGeoAdminCenterRecord> getRandomAdminRecord(TnGeoCountry country, String schema,
																	String adminType, int countNeed) {
		if (!TGDBConnector.getInstance().start()) {
			return Collections.EMPTY_LIST;
		}

		List<TnGeoAdminCenterRecord> results = new ArrayList<>();
		try {
			Connection conn = getConnection();
			String query = "select * from " + schema + "." + country.getIso3Name() + "_admin_center_compact where type = '"
					+ StringUtils.replace(adminType, "'", "''") +
					"' and cast(population as int) > 0 order by Random() DESC limit " + countNeed;
			TnGeoAdminCenterReader reader = new TnGeoAdminCenterReader(query, conn, TnGeoProduct.DENALI_P1, country);
			reader.setFetchSize(100);
			if (!reader.prepareReader()) {
				return Collections.EMPTY_LIST;
			}
			TnGeoAdminCenterRecord record = null;

			while ((record = (TnGeoAdminCenterRecord) reader.next()) != null) {
				results.add(record);
			}
		} catch (Exception e) {

		}
		return results;
	}

	/**
	 * Builds every ordering of the five strings by nesting one loop per position and skipping
	 * strings already placed. Reference comparison works here because the five literals have
	 * different contents and so are different objects. The printed count is 5 × 4 × 3 × 2 × 1 =
	 * 120.
	 */
	private static void tempMethod() {
		List<String> temp = new ArrayList<>();
		temp.add("l321168334007");
		temp.add("l521168380007");
		temp.add("l421168379007");
		temp.add("l121041602007");
		temp.add("l221168201007");

		List<List<String>> all = new ArrayList<>();
		for (String t1 : temp) {
			for (String t2 : temp) {
				if (t2 == t1) {
					continue;
				}
				for (String t3 : temp) {
					if (t3 == t2 || t3 == t1) {
						continue;
					}
					for (String t4 : temp) {
						if (t4 == t3 || t4 == t2 || t4 == t1) {
							continue;
						}
						for (String t5 : temp) {
							if (t5 == t4 || t5 == t3 || t5 == t2 || t5 == t1) {
								continue;
							}
							List<String> one = new ArrayList<>();
							one.add(t1);
							one.add(t2);
							one.add(t3);
							one.add(t4);
							one.add(t5);
							all.add(one);
						}
					}
				}
			}
		}
		System.out.println(all.size());
	}

	/**
	 * Prints nothing unless a holds elements and m lies between 1 and a.length. Otherwise it
	 * prints each m-element combination in input order, so {A, B, C} with m = 2 prints "A B", "A
	 * C" and "B C".
	 */
	private static void combine(String[] a, int m) {
		if (null == a || a.length == 0 || m <= 0 || m > a.length)
			return;

		String[] result = new String[m];
		getCombination(a, m, 0, result, 0);
	}

	/**
	 * m counts the elements still to pick, index is the next slot in result, and begin is the
	 * first usable position in a. Continuing from i + 1 keeps positions increasing, so no
	 * combination is printed twice. Branches that run out of elements before m reaches 0 end
	 * without printing.
	 */
	private static void getCombination(String[] a, int m, int begin, String[] result, int index) {
		// 如果已经找到一个组合
		if (m == 0) {
			// 打印组合中的所有元素
			for (int i = 0; i < index; i++)
				System.out.print(result[i] + " ");
			System.out.println();
			return;
		}

		// 从begin开始找到一个元素
		// 填充index位置的元素
		for (int i = begin; i < a.length; i++) {
			// The slot is overwritten on each loop pass, so result only holds a finished
			// combination at the moment m reaches 0.
			result[index] = a[i];
			// 将剩下的m-1个元素已经组合好的index+1中，寻找剩下的m-1个
			getCombination(a, m - 1, i + 1, result, index + 1);
		}
	}

	/**
	 * On DBConnectionException the connector is closed and null is returned. A caller's next use
	 * of the connection then throws, and that caller's own catch block handles it.
	 */
	private static Connection getConnection() {
		Connection conn = null;
		try {
			conn = TGDBConnector.getInstance().getConnection();
		} catch (DBConnectionException e) {
			TGDBConnector.getInstance().close();
			e.printStackTrace();
		}
		return conn;
	}
}
