/*
 * Assigns numeric IDs to address records by storing each distinct address hash code in a
 * region-prefixed table whose serial column supplies a sub-ID. writeTable groups records by hash
 * code, and insert() adds each code unless it is already present, reads back its sub-ID, adds
 * 100000000, and sets the result on every record in the group. Two instance maps collect the
 * results across calls: ID to records, and each record's first UniDB ID to ID. Callers read them
 * through the getters after writeTable. On an SQL error, both maps are cleared and 0 is returned.
 */
package com.fenvovel.search.geocoding.db.writer;

import com.fenvovel.address.common.util.NumericUtils;
import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.exception.WriteDBException;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;
import com.fenvovel.search.geocoding.db.utils.TnGeoDBUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TnGeoAddressIDsWriter extends AbstractTnGeoDataWriter<TnGeoAddressRecord> {

	private static Logger log4j = Logger.getLogger(TnGeoAddressIDsWriter.class);
	/**
	 * Filled by insert() and kept across writeTable calls on the same instance, keyed by generated
	 * ID.
	 */
	private Map<BigDecimal, List<TnGeoAddressRecord>> tnGeoIDTGDBWaysMap = new HashMap<BigDecimal, List<TnGeoAddressRecord>>();
	private BigDecimal jobID;
	/**
	 * Each record contributes only its first UniDB ID. A later record with the same UniDB ID
	 * overwrites the earlier mapping.
	 */
	Map<BigDecimal, BigDecimal> uniDBIdTnGeoIdMap = new HashMap<BigDecimal, BigDecimal>();

	public TnGeoAddressIDsWriter(TnGeoCountry country, String schema, String tableName, BigDecimal jobID) {
		super(country, schema, tableName);
		this.jobID = jobID;
	}

	public TnGeoAddressIDsWriter(TnGeoCountry country, String schema, String tableName) {
		super(country, schema, tableName);
	}

	@Override
	protected void tableKeys() {
		// Only the hash code is inserted; tngeo_sub_id comes from its serial default.
		tableKeys = "(addr_hashcode)";
	}

	@Override
	protected String fullTableName() {
		// get region name
		String regionName = TnGeoDBUtils.getRegionFromSchema(DBConfiguration.getInstance().getGeoCoderCurrentSchema());
		// The region comes from the configured current geocoder schema, not from this writer's
		// schema. Region R and table name T give "schema.R_T".
		return schema + "." + regionName + "_"  + tableName;
	}

	@Override
	public String createTableStatement() {
		StringBuffer sb = new StringBuffer();
		// The primary key on addr_hashcode allows one row, and so one sub-ID, per hash code. The
		// constraint name uses the unprefixed tableName().
		sb.append("CREATE TABLE IF NOT EXISTS ").append(fullTableName()).append("\n").append("(\n")
				.append("  addr_hashcode bigint NOT NULL,\n").append("  tngeo_sub_id serial NOT NULL,\n")
				.append("  CONSTRAINT pk_").append(tableName()).append(" PRIMARY KEY (addr_hashcode)\n").append(")");
		return sb.toString();
	}

	@Override
	protected int writeTable(List<TnGeoAddressRecord> records) {
		long start = System.currentTimeMillis();

		// addr_hashcode -> records sharing that hash code
		Map<Long, List<TnGeoAddressRecord>> addrHashCode_TGDBwayMap = new HashMap<Long, List<TnGeoAddressRecord>>();
		for (TnGeoAddressRecord way : records) {
			long hash_code = way.getIdHashCode();
			way.setIdHashCode(hash_code);
			// Records with equal hash codes share one list and later receive the same ID.
			if (addrHashCode_TGDBwayMap.containsKey(hash_code)) {
				List<TnGeoAddressRecord> wayList = addrHashCode_TGDBwayMap.get(hash_code);
				wayList.add(way);
			} else {
				List<TnGeoAddressRecord> wayList = new ArrayList<TnGeoAddressRecord>();
				wayList.add(way);
				addrHashCode_TGDBwayMap.put(hash_code, wayList);
			}
		}
		// insert data into table: address hash code and id
		TnGeoCountry country = records.get(0).getCountry();
		int totalInsert = 0;
		try {
			totalInsert = insert(addrHashCode_TGDBwayMap, country);
		} catch (WriteDBException e) {
			log4j.error(e.getMessage());
		} finally {
			long end = System.currentTimeMillis();
			// Reports the number of distinct hash codes, whatever insert returned.
			log4j.info( addrHashCode_TGDBwayMap.values().size() + " records have been inserted into address IDs table, elapsed : " + (end - start) + " ms");

		}
		return totalInsert;
	}

	private int insert(Map<Long, List<TnGeoAddressRecord>> addrHashCode_ways_map, TnGeoCountry country) throws WriteDBException {
		int totalInsert = 0;
		Connection conn = null;
		Statement statement = null;
		String sql = null;
		try {
			conn = getConnection();
			// Without a connection, nothing is written and the result maps stay unchanged.
			if (conn == null) {
				return 0;
			}
			statement = conn.createStatement();
			int count = 0;
			for (Map.Entry<Long, List<TnGeoAddressRecord>> entry : addrHashCode_ways_map.entrySet()) {
				// Progress prints every 1000 entries; at count 3000 of 12000 it shows 25%. The
				// "\r" rewrites the same console line.
				if (count % 1000 == 0) {
					double percentage = NumericUtils.trim(
							((double) (count * 100) / (double) addrHashCode_ways_map.size()));
					System.out.print("Generating address IDs... " + percentage + "%" + "\r");
				}
				long addrHashCode = entry.getKey();
				// The insert is skipped when the hash code already exists, so a code seen in an
				// earlier run keeps its earlier sub-ID and therefore its earlier ID.
				sql = "insert into " + fullTableName() + " " + tableKeys + " select '" + addrHashCode
						+ "' where not exists(select * from " + fullTableName() + " where addr_hashcode ='"
						+ addrHashCode + "');";
				statement.executeUpdate(sql);
				sql = "select tngeo_sub_id from " + fullTableName() + " where addr_hashcode='" + addrHashCode + "';";
				ResultSet rs = statement.executeQuery(sql);
				count++;
				// The row is expected to exist here, either just inserted or already present.
				rs.next();
				int sub_id = rs.getInt(1);
				// For example, sub_id 42 gives ID 100000042.
				int id = sub_id + 100000000; // offset so generated IDs start at 100000000
				BigDecimal tnGeoID = new BigDecimal(id);
				for (TnGeoAddressRecord wy : entry.getValue()) {
					wy.setTngeoId(tnGeoID);
					// Only the first UniDB ID from each record's set is mapped to the ID.
					BigDecimal tgdbID = wy.getUniDBIDs().iterator().next();
					uniDBIdTnGeoIdMap.put(tgdbID, tnGeoID);
				}
				tnGeoIDTGDBWaysMap.put(tnGeoID, entry.getValue());
				// Counts hash codes handled, including those already in the table, not rows
				// actually inserted.
				totalInsert++;

			}
			// DEBUG
			if (DBConfiguration.getInstance().isDebug() && uniDBIdTnGeoIdMap.containsKey(DBConfiguration.getInstance().getTrackWayID())) {
				log4j.info("[Track Info] -- TnGeo ID has been generated for given record. " + uniDBIdTnGeoIdMap.get(DBConfiguration.getInstance().getTrackWayID()));
			}
		} catch (SQLException e) {
			log4j.error(e.getMessage());
			log4j.error(sql);
			// the callers get no IDs rather than those of the records written before the error
			tnGeoIDTGDBWaysMap.clear();
			uniDBIdTnGeoIdMap.clear();
			return 0;
		} finally {
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (SQLException e) {
				log4j.error(e.getMessage());
			}
		}
		return totalInsert;
	}
	
	/**
	 * Returns the live map held by this writer.
	 */
	public Map<BigDecimal, List<TnGeoAddressRecord>> getTnGeoIDTGDBWaysMap(){
		return tnGeoIDTGDBWaysMap;
	}
	
	public Map<BigDecimal, BigDecimal> getUniDBIdTnGeoIdMap(){
		return uniDBIdTnGeoIdMap;
	}

	@Override
	protected Connection getConnection() {
		Connection conn = null;
		try {
			// Uses the connector's common connection, not the one StatisticsWriter takes. On
			// failure, the connector is closed and null is returned.
			conn = TGDBConnector.getInstance().getCommonConnection();
		} catch (DBConnectionException e) {
			TGDBConnector.getInstance().close(); 
			e.printStackTrace();
		}
		return conn;
	}

}
