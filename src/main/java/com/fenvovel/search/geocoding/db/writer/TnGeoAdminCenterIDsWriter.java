/*
 * Gives each admin center record an id through a table that maps its UniDB hash to a serial sub
 * id. For every record, writeTable inserts the hash only if absent, then reads back its sub id and
 * adds 1000. The result is stored on the record and in the global UniDB-to-tngeo admin map, so a
 * hash seen before reuses its earlier id. The table is named from the region of the current
 * geocoder schema and reached through the common connection.
 */
package com.fenvovel.search.geocoding.db.writer;

import com.fenvovel.address.common.util.NumericUtils;
import com.fenvovel.search.geocoding.db.common.GlobalMemoryData;
import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;
import com.fenvovel.search.geocoding.db.utils.TnGeoDBUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Write admin table ids: assign id value for admin.
 * 
 */
public class TnGeoAdminCenterIDsWriter extends AbstractTnGeoDataWriter<TnGeoAdminCenterRecord>
{

    private static Logger logger = Logger.getLogger(TnGeoAdminCenterIDsWriter.class);

    /**
     * Constructor.
     * 
     * @param country
     * @param schema
     * @param tableName
     */
    public TnGeoAdminCenterIDsWriter(TnGeoCountry country, String schema, String tableName)
    {
        super(country, schema, tableName);
    }

    @Override
    protected int writeTable(List<TnGeoAdminCenterRecord> records)
    {
        Statement stmt = null;
        int writeNum = 0;
        ResultSet rs = null;
        try
        {
            long startTime = System.currentTimeMillis();
            Connection conn = getConnection();
            // A failed connection gives 0 written instead of an exception.
            if (conn == null)
            {
                return 0;
            }
            stmt = conn.createStatement();

            for (TnGeoAdminCenterRecord record : records)
            {
                // Progress is printed on the first record and every 1000 records after it.
                if (writeNum % 1000 == 0)
                {
                    long endTime = System.currentTimeMillis();
                    double percent = NumericUtils.trim((double) (writeNum * 100) / records.size());
                    System.out.print("Writing address IDs... " + percent + "%" + ". elapsed "
                            + (endTime - startTime) + " ms" + "\r");
                }

                long unidbHash = record.getIdHashCode();
                // Long.MIN_VALUE marks a record with no usable hash; it is logged and skipped
                // without counting.
                if (Long.MIN_VALUE == unidbHash)
                {
                    logger.error("Can't generate id for record " + record.getTngeoId());
                    continue;
                }

                BigDecimal unidbID = BigDecimal.valueOf(unidbHash);
                // The insert is guarded by NOT EXISTS, so a repeated hash leaves the existing row
                // and its serial sub id unchanged, and the follow-up select returns the same id
                // both times.
                String sql = "insert into " + fullTableName() + " " + this.tableKeys + "select '" + unidbID + "'"
                        + " where not exists( select * from " + fullTableName() + " where " + this.tableKeys + "='"
                        + unidbID + "');";
                stmt.executeUpdate(sql);

                rs = stmt.executeQuery("select tngeo_sub_id from " + fullTableName() + " where unidb_id='" + unidbID
                        + "';");
                rs.next();
                // Sub ids are offset by 1000, e.g. the first serial value 1 becomes tngeo id 1001.
                int tngeoId = rs.getInt(1) + 1000;
                record.setTngeoId(new BigDecimal(tngeoId));

                // Shared in-memory map from UniDB admin id to the assigned tngeo id, filled for
                // every record written.
                GlobalMemoryData.getInstance().getUniDBAdminIdTnGeoMap().put(unidbID, tngeoId);

                writeNum++;
            }
            long endTime = System.currentTimeMillis();
            logger.info(writeNum + " records have been inserted into table" + ", elapsed " + (endTime - startTime)
                    + " ms.");

            return writeNum;
        } catch (SQLException sqe)
        {
            logger.error(sqe.getMessage(), sqe);
            return 0;
        } finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
            } catch (SQLException sqe)
            {
                logger.error(sqe.getMessage(), sqe);
            }
        }

    }

    @Override
    protected void tableKeys()
    {
        // Used both as the INSERT column list and as the column in the NOT EXISTS comparison.
        tableKeys = "(unidb_id)";

    }

    @Override
    protected String fullTableName()
    {
        // The table name is prefixed with the region from the configured current geocoder schema,
        // e.g. schema.<region>_tableName.
        String countryCode = TnGeoDBUtils.getRegionFromSchema(DBConfiguration.getInstance()
                .getGeoCoderCurrentSchema());
        return schema + "." + countryCode + "_" + tableName;
    }

    @Override
    protected String createTableStatement()
    {
        // tngeo_sub_id is serial, so the database assigns it on insert, and unidb_id as primary
        // key allows at most one row per hash.
        return "CREATE TABLE IF NOT EXISTS " + fullTableName() + "\n" + "(\n" + "  unidb_id bigint NOT NULL,\n"
                + "  tngeo_sub_id serial NOT NULL,\n" + "  CONSTRAINT pk_" + tableName()
                + " PRIMARY KEY (unidb_id)" + ")";
    }

    @Override
    protected Connection getConnection()
    {
        Connection conn = null;
        try
        {
            // Uses the common connection rather than the one TnGeoAddressWriter uses; on failure
            // the connector is closed and null returned.
            conn = TGDBConnector.getInstance().getCommonConnection();
        } catch (DBConnectionException e)
        {
            TGDBConnector.getInstance().close();
            e.printStackTrace();
        }
        return conn;
    }

}
