/*
 * Stores named compiling parameters, each with its value and the time it was written, in the
 * compiling_info table of the given schema. addInfo first makes sure the table exists through the
 * inherited createTable, then fills the column list through tableKeys. It deletes any earlier row
 * for the key and then inserts the new row, so a key ends up holding its latest value. Connections
 * come from the shared TGDBConnector instance.
 */
package com.fenvovel.search.geocoding.db.writer;

import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TnGeoCompilingInfo extends AbstractTnGeoDataWriter<String> {
    public TnGeoCompilingInfo(final String schema) {
        super(null, schema, "");
    }

    public void addInfo(String key, String value) {
        // If createTable reports failure, nothing is deleted or written.
        if (!createTable()) {
            return;
        }
        // This must run before INSERT_SQL is built, because it sets the inherited tableKeys field
        // that the statement embeds.
        tableKeys();

        Connection connection = null;
        PreparedStatement deleteStat = null;
        PreparedStatement prepared = null;
        try {
            connection = getConnection();
            deleteStat = connection.prepareStatement(new StringBuilder().append("DELETE FROM ")
                    .append(fullTableName()).append("\n")
                    .append("WHERE compiling_parameter = ?").toString());

            // There are three placeholders, one for each column listed in tableKeys: parameter,
            // value and timestamp.
            final List<String> params = new ArrayList<String>(3);
            for (int i = 0; i < 3; i++)
                params.add("?");

            final String INSERT_SQL =
                    new StringBuilder().append("INSERT INTO ")
                            .append(fullTableName()).append(" ")
                            .append(tableKeys)
                            .append(" VALUES ").append("(")
                            .append(StringUtils.join(params, ","))
                            .append(")").toString();
            prepared = connection.prepareStatement(INSERT_SQL);

            // Deleting before inserting keeps one current row per parameter; for example,
            // addInfo("x","2") after addInfo("x","1") leaves only the row with "2".
            deleteStat.setString(1, key);
            deleteStat.executeUpdate();

            // ordinal steps through 1, 2 and 3 in the column order given by tableKeys.
            int ordinal = 1;
            prepared.setString(ordinal, key);
            prepared.setString(++ordinal, value);
            Date now = new Date();
            prepared.setTimestamp(++ordinal, new Timestamp(now.getTime()));

            prepared.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int writeTable(List<String> buffer) {
        return 0;
    }

    @Override
    protected void tableKeys() {
        tableKeys = "(compiling_parameter, compiling_value, tstamp)";
    }

    @Override
    protected String createTableStatement() {
        StringBuilder sql = new StringBuilder();
        // The id column is serial, so inserts leave it to the database. The same script also sets
        // the table owner and grants access to two roles.
        sql.append("CREATE TABLE IF NOT EXISTS ").append(fullTableName()).append("\n")
                .append("(\n")
                .append("  id serial NOT NULL,\n")
                .append("  compiling_parameter text NOT NULL,\n")
                .append("  compiling_value text NOT NULL,\n")
                .append("  tstamp timestamp\n")
                .append(") ")
                .append("WITH (\n")
                .append("  OIDS=FALSE\n")
                .append(");\n")
                .append("ALTER TABLE ").append(fullTableName()).append("\n")
                .append("  OWNER TO contentwriter;\n")
                .append("GRANT ALL ON TABLE ").append(fullTableName())
                .append(" TO contentwriter;\n")
                .append("GRANT SELECT ON TABLE ").append(fullTableName())
                .append(" TO r_content_ro;\n");
        return sql.toString();
    }

    @Override
    protected String fullTableName() {
        return schema + "." + tableName();
    }

    @Override
    protected String tableName() {
        return "compiling_info";
    }

    @Override
    protected Connection getConnection() {
        Connection connection = null;
        try {
            // If the connection fails, the connector is closed and null is returned.
            connection = TGDBConnector.getInstance().getConnection();
        } catch (DBConnectionException e) {
            TGDBConnector.getInstance().close();
            e.printStackTrace();
        }
        return connection;
    }
}
