/*
 * Records one row of processing statistics per country in the schema's "info" table, taken from
 * CountryTracker objects. For each tracker, writeTable first deletes any existing row for that
 * country's ISO3 name and then inserts a fresh one. This keeps one current row per country. The
 * inserted values are block-tracker counts, link-length figures, process timings in minutes,
 * street-affix hstores, the server and data versions, and one timestamp shared by the whole batch.
 * The table name is fixed by overriding tableName and fullTableName, so the country and table name
 * passed to the parent are unused here.
 */
package com.fenvovel.search.geocoding.db.writer;

import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;
import com.fenvovel.search.geocoding.db.tracker.CountryTracker;
import com.fenvovel.search.geocoding.db.tracker.LogicBlockName;
import com.fenvovel.search.geocoding.db.tracker.ProcessTracker;
import com.fenvovel.search.geocoding.db.utils.HStoreUtils;
import com.fenvovel.search.geocoding.db.utils.VersionUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TnGeoInfoWriter extends AbstractTnGeoDataWriter<CountryTracker> {
    private static Logger logger = Logger.getLogger(TnGeoInfoWriter.class);
    /**
     * Must equal the 29 names in tableKeys and the 29 values bound in writeTable. The serial id
     * column is left for the database to fill.
     */
    private int column = 29;

    public TnGeoInfoWriter(String schema) {
        // No country and an empty table name are passed because tableName and fullTableName are
        // overridden below.
        super(null, schema, "");
    }

    @Override
    protected int writeTable(List<CountryTracker> buffer) {
        PreparedStatement prepared = null;
        int trxCount = 0;
        Connection connection = null;
        Statement stat = null;
        try {
            connection = getConnection();
            // This plain statement runs the per-country DELETE, while the prepared statement
            // handles the inserts.
            stat = connection.createStatement();

            final List<String> params = new ArrayList<String>(column);
            for (int i = 0; i < column; i++)
                params.add("?");

            final String INSERT_SQL = new StringBuilder().append("INSERT INTO ").append(fullTableName()).append(" ").append(tableKeys).append(" VALUES ").append("(")
                    .append(StringUtils.join(params, ",")).append(")").toString();
            prepared = connection.prepareStatement(INSERT_SQL);

            // Taken once, so every row in this buffer gets the same tstamp.
            Date now = new Date();
            for (CountryTracker ctk : buffer) {
                // Removing the country's existing row before inserting keeps at most one row per
                // ISO3 name from this writer.
                stat.executeUpdate(new StringBuilder().append("DELETE FROM ").append(fullTableName()).append("\n").append("WHERE country = '")
                        .append(ctk.getCountry().getIso3Name()).append("'").toString());

                // Bindings follow the column order of tableKeys, from country at 1 to tstamp at
                // 29.
                int ordinal = 1;
                prepared.setString(ordinal, ctk.getCountry().getIso3Name());

                prepared.setInt(++ordinal, ctk.getBlockTracker(LogicBlockName.WAYS_LOADER).getInput());
                prepared.setInt(++ordinal, ctk.getBlockTracker(LogicBlockName.WAYS_LOADER).getOutput());
                prepared.setInt(++ordinal, ctk.getBlockTracker(LogicBlockName.ADMIN_CENTER_LOADER).getOutput());
                prepared.setInt(++ordinal, ctk.getBlockTracker(LogicBlockName.ADDRESS_POINT_CONTAINTER).getOutput());
                prepared.setInt(++ordinal, ctk.getBlockTracker(LogicBlockName.WAYS_SPLITTER).getOutput());
                prepared.setInt(++ordinal, ctk.getBlockTracker(LogicBlockName.ADDRESS_COMPACTOR).getOutput());
                prepared.setInt(++ordinal, ctk.getBlockTracker(LogicBlockName.ADDRESS_COMPACTOR).getMaxReservedValue());
                prepared.setInt(++ordinal, ctk.getBlockTracker(LogicBlockName.CROSS_STREET_POINTS_GENERATOR).getOutput());

                final int numberOfAddress = ctk.getBlockTracker(LogicBlockName.ADDRESS_COMPACT_TABLE_WRITER).getOutput();
                // Integer mean link length per address, with 0 when there are no addresses to
                // avoid dividing by zero. For example, a total length of 12500 over 50 addresses
                // gives 250.
                final int averageLength = (numberOfAddress > 0) ? (int) (ctk.getLengthOfLinks() / numberOfAddress) : 0;
                prepared.setInt(++ordinal, averageLength);
                prepared.setInt(++ordinal, ctk.getMaxLengthOfLink());
                prepared.setInt(++ordinal, ctk.getMinLengthOfLink());
                prepared.setInt(++ordinal, ctk.getCountNonDoorRangLink());
                prepared.setInt(++ordinal, ctk.getCountNonAddressPointLink());
                prepared.setInt(++ordinal, ctk.getCountNonDoorLink());
                prepared.setInt(++ordinal, numberOfAddress);
                prepared.setInt(++ordinal, ctk.getOutputUniDBIds());
                // The ADDRESS_POINT_CONTAINTER output is bound twice: once as
                // address_point_load_in and again here as address_point_out.
                prepared.setInt(++ordinal, ctk.getBlockTracker(LogicBlockName.ADDRESS_POINT_CONTAINTER).getOutput());
                prepared.setInt(++ordinal, ctk.getBlockTracker(LogicBlockName.ADMIN_CENTER_COMPACT_TABLE_WRITER).getOutput());
                prepared.setString(++ordinal, VersionUtils.getInstance().getServerVersion());
                prepared.setString(++ordinal, DBConfiguration.getInstance().getUniDBCurrentSchema());
                // Millisecond durations become whole minutes by truncation. For example, 150000 ms
                // / 1000 / 60 gives 2.
                long downloadTime = ProcessTracker.getInstance().getDownloadPBFTime() / 1000 / 60;
                prepared.setLong(++ordinal, downloadTime);

                long loadingTime = ProcessTracker.getInstance().getLoadingPBFTime() / 1000 / 60;
                prepared.setLong(++ordinal, loadingTime);
                long preProcessTime = ctk.getPreProcessTime() / 1000 / 60;
                prepared.setLong(++ordinal, preProcessTime);
                prepared.setLong(++ordinal, ctk.getRegularProcessTime() / 1000 / 60);
                // Parameters 26 to 28 are hstore columns built from the tracker's street type and
                // direction maps.
                prepared.setObject(++ordinal, HStoreUtils.toHStore(ctk.getStreetSuffixTypes()));
                prepared.setObject(++ordinal, HStoreUtils.toHStore(ctk.getStreetPrefixDirs()));
                prepared.setObject(++ordinal, HStoreUtils.toHStore(ctk.getStreetSuffixDirs()));
                prepared.setTimestamp(++ordinal, new Timestamp(now.getTime()));

                prepared.executeUpdate();
                trxCount++;
            }
            // Counts rows inserted for the whole buffer.
            return trxCount;
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            return 0;
        }
    }

    @Override
    protected void tableKeys() {
        final StringBuilder KEYS_SQL = new StringBuilder();
        KEYS_SQL.append("(country, ");
        KEYS_SQL.append("addr_retrieved, ");
        KEYS_SQL.append("addr_selected, ");
        KEYS_SQL.append("admin_center_load_in, ");
        KEYS_SQL.append("address_point_load_in, ");
        KEYS_SQL.append("addr_split, ");
        KEYS_SQL.append("addr_compact, ");
        KEYS_SQL.append("addr_max_compact, ");
        KEYS_SQL.append("addr_cross_points, ");
        KEYS_SQL.append("addr_avg_lenth, ");
        KEYS_SQL.append("addr_max_length, ");
        KEYS_SQL.append("addr_min_length, ");
        KEYS_SQL.append("addr_without_door_range, ");
        KEYS_SQL.append("addr_without_address_point, ");
        KEYS_SQL.append("addr_without_any_door, ");
        KEYS_SQL.append("addr_out, ");
        KEYS_SQL.append("unidb_ids_out, ");
        KEYS_SQL.append("address_point_out, ");
        KEYS_SQL.append("admin_center_out, ");
        KEYS_SQL.append("compiler_version, ");
        KEYS_SQL.append("data_version, ");
        KEYS_SQL.append("download_pbf_elapsed_min, ");
        KEYS_SQL.append("loading_pbf_elapsed_min, ");
        KEYS_SQL.append("unidb_process_elapsed_min, ");
        KEYS_SQL.append("tngeo_process_elapsed_min, ");
        KEYS_SQL.append("street_types, ");
        KEYS_SQL.append("street_prefix_dirs, ");
        KEYS_SQL.append("street_suffix_dirs, ");
        KEYS_SQL.append("tstamp");
        KEYS_SQL.append(")");

        tableKeys = KEYS_SQL.toString();
    }

    @Override
    protected String createTableStatement() {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ").append(fullTableName()).append("\n").append("(\n").append("  id serial NOT NULL,\n")
                .append("  country text NOT NULL,\n").append("  addr_retrieved integer,\n").append("  addr_selected integer,\n")
                .append("  admin_center_load_in integer,\n").append("  address_point_load_in integer,\n").append("  addr_split integer,\n")
                .append("  addr_compact integer,\n").append("  addr_max_compact integer,\n").append("  addr_cross_points integer,\n")
                .append("  addr_avg_lenth integer,\n").append("  addr_max_length integer,\n").append("  addr_min_length integer,\n")
                .append("  addr_without_door_range integer,\n").append("  addr_without_address_point integer,\n")
                .append("  addr_without_any_door integer,\n").append("  addr_out integer,\n").append("  unidb_ids_out integer,\n")
                .append("  address_point_out integer,\n").append("  admin_center_out integer,\n").append("  compiler_version text,\n")
                .append("  data_version text,\n").append("  download_pbf_elapsed_min bigint,\n").append("  loading_pbf_elapsed_min bigint,\n")
                .append("  unidb_process_elapsed_min bigint,\n").append("  tngeo_process_elapsed_min bigint,\n").append("  street_types hstore,\n")
                .append("  street_prefix_dirs hstore,\n").append("  street_suffix_dirs hstore,\n").append("  tstamp timestamp\n").append(") ")
                .append("WITH (\n").append("  OIDS=FALSE\n").append(");\n").append("ALTER TABLE ").append(fullTableName()).append("\n")
                .append("  OWNER TO contentwriter;\n").append("GRANT ALL ON TABLE ").append(fullTableName()).append(" TO contentwriter;\n")
                .append("GRANT SELECT ON TABLE ").append(fullTableName()).append(" TO r_content_ro;\n");
        return sql.toString();
    }

    @Override
    protected String fullTableName() {
        return schema + "." + tableName();
    }

    @Override
    protected String tableName() {
        return "info";
    }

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
