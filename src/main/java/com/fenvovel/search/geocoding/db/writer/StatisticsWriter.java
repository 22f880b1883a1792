/*
 * Stores one row of per-country statistics in the schema's "statistic" table and replaces any
 * earlier row for the same country. The constructor fills BASIC_FIELDS, which drives both the
 * column list built by tableKeys() and the number of "?" markers in writeTable's INSERT.
 * createTableStatement declares the same columns plus a serial id. For each statistics object,
 * writeTable deletes rows with its country's ISO3 name and then inserts a new row, binding counts
 * as integers and maps as hstore values. Connections come from TGDBConnector.
 */
package com.fenvovel.search.geocoding.db.writer;

import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;
import com.fenvovel.search.geocoding.db.statistics.CountryStatistics;
import com.fenvovel.search.geocoding.db.utils.HStoreUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class StatisticsWriter extends AbstractTnGeoDataWriter<CountryStatistics> {
    
    private static Logger logger = Logger.getLogger(StatisticsWriter.class);
    /**
     * Column names in bind order. writeTable's setX calls and createTableStatement's columns must
     * follow this same sequence, or values land in the wrong columns; with 19 entries the INSERT
     * has 19 markers.
     */
    private final List<String> BASIC_FIELDS = new ArrayList<>();
    
    public StatisticsWriter(String schema) {
        // No country and an empty table name are passed up, because tableName() below always
        // returns "statistic" and fullTableName builds the name from it.
        super(null, schema, "");
        
        BASIC_FIELDS.add("country");
        BASIC_FIELDS.add("countOfAddress");
        BASIC_FIELDS.add("countOfAddressPoint");
        BASIC_FIELDS.add("countOfAddressRange");
        BASIC_FIELDS.add("countOfEmptyDoorAddress");
        BASIC_FIELDS.add("countOfHighway");
        BASIC_FIELDS.add("countOfLocalWay");
        BASIC_FIELDS.add("countOfCrossStreet");
        BASIC_FIELDS.add("roadTypeMap");
        BASIC_FIELDS.add("roadPrefixDirMap");
        BASIC_FIELDS.add("roadSuffixDirMap");
        BASIC_FIELDS.add("doorNumberPatternMap");
        BASIC_FIELDS.add("mostPopularStreetNameMap");
        BASIC_FIELDS.add("streetNameWithNonWordCharMap");
        BASIC_FIELDS.add("maxLengthStreetName");
        BASIC_FIELDS.add("minLengthStreetName");
        BASIC_FIELDS.add("countOfAdminCenter");
        BASIC_FIELDS.add("adminCentersMap");
        BASIC_FIELDS.add("addressAttrAvailabilityMap");
    }
    
    @Override
    protected int writeTable(List<CountryStatistics> statisticsList) {
        Connection connection = null;
        Statement stat = null;
        PreparedStatement ps = null;
        int totalInsert = 0;
        
        try {
            connection = getConnection();
            stat = connection.createStatement();
            
            // One marker per field, so the VALUES clause becomes "(?,?,…,?)" with
            // BASIC_FIELDS.size() markers.
            List<String> placehoders = new ArrayList<>(BASIC_FIELDS.size());
            for (int j = 0; j < BASIC_FIELDS.size(); j++) {
                placehoders.add("?");
            }
            
            // Prepared once and reused for every country; tableKeys must already hold the column
            // list from tableKeys() when this runs.
            ps = connection.prepareStatement("INSERT INTO " + fullTableName() + " " + tableKeys + " VALUES " + "(" + StringUtils.join(placehoders, ",") + ")");
            
            for (CountryStatistics statistics : statisticsList) {
                //delete the statistic with same country
                String statement = "DELETE FROM " + fullTableName() + "\n" + "WHERE country = '" + statistics.getCountry().getIso3Name() + "'";
                // Running the delete before the insert leaves one row per country. If the list
                // holds the same country twice, the second delete removes the first insert, but
                // totalInsert still counts both.
                stat.executeUpdate(statement);
                
                // JDBC parameters are 1-based. Each index++ advances in BASIC_FIELDS order, so the
                // country is bound first and addressAttrAvailabilityMap is bound 19th.
                int index = 1;
                ps.setString(index++, statistics.getCountry().getIso3Name());
                ps.setInt(index++, statistics.getCountOfAddress());
                ps.setInt(index++, statistics.getCountOfAddressPoint());
                ps.setInt(index++, statistics.getCountOfAddressRange());
                ps.setInt(index++, statistics.getCountOfEmptyDoorAddress());
                ps.setInt(index++, statistics.getCountOfHighway());
                ps.setInt(index++, statistics.getCountOfLocalWay());
                ps.setInt(index++, statistics.getCountOfCrossStreet());
                // Map-valued statistics go through HStoreUtils.toHStore so they match the hstore
                // columns declared in createTableStatement.
                ps.setObject(index++, HStoreUtils.toHStore(statistics.getRoadTypeMap()));
                ps.setObject(index++, HStoreUtils.toHStore(statistics.getRoadPrefixDirMap()));
                ps.setObject(index++, HStoreUtils.toHStore(statistics.getRoadSuffixDirMap()));
                ps.setObject(index++, HStoreUtils.toHStore(statistics.getDoorNumberPatternMap()));
                ps.setObject(index++, HStoreUtils.toHStore(statistics.getMostPopularStreetNameMap()));
                ps.setObject(index++, HStoreUtils.toHStore(statistics.getStreetNameWithNonWordCharMap()));
                ps.setInt(index++, statistics.getMaxLengthStreetName());
                ps.setInt(index++, statistics.getMinLengthStreetName());
                ps.setInt(index++, statistics.getCountOfAdminCenter());
                ps.setObject(index++, HStoreUtils.toHStore(statistics.getAdminCentersMap()));
                ps.setObject(index++, HStoreUtils.toHStore(statistics.getAddressAttrAvailabilityMap()));
                
                // Each insert adds one row, so totalInsert is the number of countries written.
                totalInsert += ps.executeUpdate();
            }
        } catch (SQLException e) {
            // An SQLException ends the loop. Countries written before it stay in the table, and
            // their count is still returned.
            logger.error(e.getMessage(), e);
        }
        return totalInsert;
    }
    
    @Override
    protected void tableKeys() {
        // Gives "( country,countOfAddress,…,addressAttrAvailabilityMap )", the column list placed
        // before VALUES in the INSERT.
        tableKeys = "( " + StringUtils.join(BASIC_FIELDS, ",") + " )";
    }
    
    @Override
    protected String createTableStatement() {
        StringBuffer sb = new StringBuffer();
        // The id column is absent from BASIC_FIELDS, so PostgreSQL fills it from its serial
        // sequence. The hstore columns need that type available in the database. The same script
        // also sets the table owner and grants access.
        sb.append("CREATE TABLE IF NOT EXISTS ").append(fullTableName()).append("\n").append("(\n").append("  id serial NOT NULL,\n")
            .append("  country text NOT NULL,\n").append("  countOfAddress integer,\n").append("  countOfAddressPoint integer,\n")
            .append("  countOfAddressRange integer,\n").append("  countOfEmptyDoorAddress integer,\n").append("  countOfHighway integer,\n")
            .append("  countOfLocalWay integer,\n").append("  countOfCrossStreet integer,\n").append("  roadTypeMap hstore,\n")
            .append("  roadPrefixDirMap hstore,\n").append("  roadSuffixDirMap hstore,\n").append("  doorNumberPatternMap hstore,\n")
            .append("  mostPopularStreetNameMap hstore,\n").append("  streetNameWithNonWordCharMap hstore,\n").append("  maxLengthStreetName integer,\n")
            .append("  minLengthStreetName integer,\n").append("  countOfAdminCenter integer,\n").append("  adminCentersMap hstore,\n")
            .append("  addressAttrAvailabilityMap hstore\n").append(") ").append("WITH (\n").append("  OIDS=FALSE\n").append(");\n").append("ALTER TABLE ")
            .append(fullTableName()).append("\n").append("  OWNER TO contentwriter;\n").append("GRANT ALL ON TABLE ").append(fullTableName())
            .append(" TO contentwriter;\n").append("GRANT SELECT ON TABLE ").append(fullTableName()).append(" TO r_content_ro;\n");
        return sb.toString();
    }
    
    @Override
    protected String fullTableName() {
        // For schema "geo" this yields "geo.statistic".
        return schema + "." + tableName();
    }
    
    @Override
    protected String tableName() {
        return "statistic";
    }
    
    @Override
    protected Connection getConnection() {
        // If TGDBConnector fails, the connector is closed and null is returned to the caller.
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
