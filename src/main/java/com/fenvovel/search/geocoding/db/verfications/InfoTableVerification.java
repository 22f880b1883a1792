/*
 * Reads the info table of a schema into a map from country to a cursor placed on that country's
 * row. The base and current schemas are given to the constructor, and readBaseTable and
 * readCurrentTable fill baseRSMap and currentRSMap through the shared getRSMap. Rows are first
 * copied into a CachedRowSet, so the per-country cursors stay usable after the statement and its
 * result set are closed.
 */
package com.fenvovel.search.geocoding.db.verfications;

import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * Info table verification.
 *
 */
public class InfoTableVerification extends AbstractRegressionVerification {
    private static final String INFO_TABLE_NAME = "info";

    /**
     * Each value is a cursor already placed on its country's row. readBaseTable replaces the whole
     * map, and currentRSMap below is replaced the same way by readCurrentTable.
     */
    private Map<TnGeoCountry, ResultSet> baseRSMap = new HashMap<TnGeoCountry, ResultSet>();
    private Map<TnGeoCountry, ResultSet> currentRSMap = new HashMap<TnGeoCountry, ResultSet>();

    public InfoTableVerification(String baseSchema, String currentSchema) {
        super(baseSchema, currentSchema);
    }

    @Override
    public String getVerificationName() {
        return "Info_Table_Verification";
    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public String getDescription() {
        return null;
    }

    /**
     * For schema "s1" the query is "select * from s1.info". Rows whose country column does not
     * parse are skipped. If two rows parse to the same country, the later row replaces the earlier
     * one in the map.
     */
    private Map<TnGeoCountry, ResultSet> getRSMap(String schema) {
        final String infoTableSql = "select * from " + schema + "." + INFO_TABLE_NAME;
        final Map<TnGeoCountry, ResultSet> rsMap = new HashMap<TnGeoCountry, ResultSet>();
        Statement stmt = null;
        ResultSet rs = null;
        TnGeoCountry country = null;

        try {
            stmt = TGDBConnector.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(infoTableSql);
            // a copy of the rows, so that each country keeps a cursor on its own row once rs is closed
            CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
            rows.populate(rs);
            while (rows.next()) {
                country = TnGeoCountry.parse(rows.getString("country"));
                if (null != country) {
                    // createShared gives a separate cursor over the same cached rows, which starts
                    // before the first row. absolute moves it to the row being read, so the third
                    // row gives absolute(3).
                    ResultSet row = rows.createShared();
                    row.absolute(rows.getRow());
                    rsMap.put(country, row);
                }
            }

        } catch (DBConnectionException e) {
            // whatever was read so far is returned
        } catch (SQLException e) {
            // whatever was read so far is returned
        } finally {
            // This runs on success and on failure alike. A failure while closing is only printed,
            // and the map is still returned.
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return rsMap;
    }

    @Override
    protected void readBaseTable() {
        baseRSMap = getRSMap(baseSchema);
    }

    @Override
    protected void readCurrentTable() {
        currentRSMap = getRSMap(currentSchema);
    }
}
