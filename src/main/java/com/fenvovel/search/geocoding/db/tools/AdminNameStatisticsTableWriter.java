package com.fenvovel.search.geocoding.db.tools;

import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;
import com.fenvovel.search.geocoding.db.writer.AbstractTnGeoDataWriter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

/**
 * Writes AdminNameStatistics rows into <schema>.<country>_admin_compare_statistics.
 */
public class AdminNameStatisticsTableWriter extends AbstractTnGeoDataWriter<AdminNameStatistics.DBObject> {


    protected AdminNameStatisticsTableWriter(String schemaName) {
        // The country is fixed, so every run writes to the same table whichever country was
        // analysed.
        super(TnGeoCountry.MEXICO, schemaName, "");
    }

    @Override
    protected int writeTable(List<AdminNameStatistics.DBObject> list) {
        PreparedStatement statement = null;
        Connection connection = null;
        int written = 0;

        try {
            connection = getConnection();
            String sql = "INSERT INTO " + fullTableName() + " " + tableKeys + " VALUES " + "(?, ?, ? , ?, ?, ?, ?, ?, ?)";

            statement = connection.prepareStatement(sql);
            for (AdminNameStatistics.DBObject dbObject : list) {

                // Parameter indexes 1 to 9 must stay in the same order as the column list in
                // tableKeys.
                statement.setString(1, dbObject.getName());
                statement.setString(2, dbObject.getFrom_street_friendly_names());
                statement.setString(3, dbObject.getFrom_admin_friendly_names());
                statement.setString(4, dbObject.getFrom_street_ids());
                statement.setString(5, dbObject.getFrom_admin_ids());
                statement.setInt(6, dbObject.getFrom_street_count());
                statement.setInt(7, dbObject.getFrom_admin_count());
                statement.setString(8, dbObject.getDiff_friendly_names());
                statement.setString(9, dbObject.getDiff_ids());
                statement.executeUpdate();
                written++;
            }


        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }


        return written;
    }

    @Override
    protected void tableKeys() {
        // The id column is left out because the serial default fills it.
        tableKeys = "(name, from_street_friendly_names, from_admin_friendly_names, from_street_ids, from_admin_ids,from_street_count,from_admin_count,diff_friendly_names,diff_ids)";
    }

    @Override
    protected String createTableStatement() {
        String cmd = "CREATE TABLE IF NOT EXISTS " + fullTableName() + "\n"
                + "(\n" + "  id serial NOT NULL,\n"
                + "  name text,\n" + "  from_street_friendly_names text,"
                + "  from_admin_friendly_names text,\n" + "  from_street_ids text,\n"
                + "  from_admin_ids text,\n" + "  from_street_count text,\n"
                + "  from_admin_count text,\n" + "  diff_friendly_names text,\n"
                + "  diff_ids text\n" + ")";

        return cmd;
    }

    @Override
    protected String fullTableName() {
        return schema + "." + tableName();
    }

    @Override
    protected String tableName() {
        return country + "_admin_compare_statistics";
    }

    /**
     * If connecting fails, the shared connector is closed and null is returned. writeTable then
     * fails on prepareStatement and returns 0.
     */
    @Override
    protected Connection getConnection() {
        Connection connection = null;
        try {
            connection = TGDBConnector.getInstance().getConnection();
        } catch (DBConnectionException e) {
            TGDBConnector.getInstance().close();
            e.printStackTrace();
        }

        return connection;
    }


}
