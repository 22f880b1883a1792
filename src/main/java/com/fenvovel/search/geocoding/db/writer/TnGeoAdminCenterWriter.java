/*
 * Writes admin-center records into a PostgreSQL table whose trailing columns depend on the table
 * mode given to the constructor. createTableStatement builds the DDL and records the column count,
 * and tableKeys uses that count to build the column list. writeTable then prepares one INSERT with
 * that many placeholders and binds each record's fields by position in the same order. The first
 * 15 columns are the same in every mode. UN_COMPACT adds one more column, COMPACT adds two and
 * INCREMENTAL adds three. Inserts run one record at a time, and a failing record is logged and
 * skipped.
 */
package com.fenvovel.search.geocoding.db.writer;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.util.NumericUtils;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.PGHStore;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoUpdateCode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoUpdateDetails;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;
import com.fenvovel.search.geocoding.db.utils.HilbertUtil;
import com.fenvovel.search.geocoding.db.utils.TnGeoDBDataFormatUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TnGeoAdminCenterWriter extends AbstractTnGeoDataWriter<TnGeoAdminCenterRecord> {
    private static Logger logger = Logger.getLogger(TnGeoAdminCenterWriter.class);
    /**
     * Chooses both the source of the id column and which trailing columns exist. The constructor
     * overwrites this default.
     */
    private TnGeoAddressTableMode mode = TnGeoAddressTableMode.UN_COMPACT;
    /**
     * Set only by createTableStatement. Until then it is 0, which leaves tableKeys unassigned and
     * gives the INSERT no placeholders.
     */
    private int column = 0;

    /**
     * Order matters: it must match BASIC_STATEMENTS and the positional binding in writeTable,
     * where id is parameter 1 and hilbert_key is parameter 15.
     */
    private final List<String> BASIC_FIELDS = new ArrayList<String>();

    {
        BASIC_FIELDS.add("id");
        BASIC_FIELDS.add("names");
        BASIC_FIELDS.add("country");
        BASIC_FIELDS.add("state");
        BASIC_FIELDS.add("county");
        BASIC_FIELDS.add("city");
        BASIC_FIELDS.add("locality");
        BASIC_FIELDS.add("sub_locality");
        BASIC_FIELDS.add("neighbourhood");
        BASIC_FIELDS.add("postal_code");
        BASIC_FIELDS.add("type");
        BASIC_FIELDS.add("population");
        BASIC_FIELDS.add("mask_value");
        BASIC_FIELDS.add("point");
        BASIC_FIELDS.add("hilbert_key");
    }

    /**
     * Column definitions in the same order as BASIC_FIELDS. The eight location columns are hstore
     * and hilbert_key is bigint.
     */
    private final List<String> BASIC_STATEMENTS;

    {
        BASIC_STATEMENTS = new ArrayList<String>();
        BASIC_STATEMENTS.add("id bigint NOT NULL");

        BASIC_STATEMENTS.add("names hstore");
        BASIC_STATEMENTS.add("country hstore");
        BASIC_STATEMENTS.add("state hstore");
        BASIC_STATEMENTS.add("county hstore");
        BASIC_STATEMENTS.add("city hstore");
        BASIC_STATEMENTS.add("locality hstore");
        BASIC_STATEMENTS.add("sub_locality hstore");
        BASIC_STATEMENTS.add("neighbourhood hstore");

        BASIC_STATEMENTS.add("postal_code text");
        BASIC_STATEMENTS.add("type text");
        BASIC_STATEMENTS.add("population text");
        BASIC_STATEMENTS.add("mask_value text");
        BASIC_STATEMENTS.add("point text");
        BASIC_STATEMENTS.add("hilbert_key bigint");
    }

    public TnGeoAdminCenterWriter(final TnGeoCountry country, final String schema, final String tableName,
                                  final TnGeoAddressTableMode mode) {
        super(country, schema, tableName);
        this.mode = mode;
    }

    @Override
    protected int writeTable(final List<TnGeoAdminCenterRecord> buffer) {
        int trxCount = 0;
        long start = System.currentTimeMillis();
        PreparedStatement prepared = null;
        final Connection conn = getConnection();
        try {
            // One placeholder per table column. For example, COMPACT gives 15 + 2 = 17
            // placeholders.
            final List<String> params = new ArrayList<String>(column);
            for (int i = 0; i < column; i++)
                params.add("?");

            // Depends on tableKeys already holding the parenthesised column list, so its column
            // order sets the binding order below.
            final String INSERT_SQL =
                    new StringBuilder().append("INSERT INTO ")
                            .append(fullTableName()).append(" ")
                            .append(tableKeys)
                            .append(" VALUES ").append("(")
                            .append(StringUtils.join(params, ","))
                            .append(")").toString();

            logger.info("Sql before execute :" + INSERT_SQL);
            prepared = conn.prepareStatement(INSERT_SQL);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            return 0;
        }

        int i = 0, total = buffer.size();
        for (final TnGeoAdminCenterRecord record : buffer) {
            try {
                // i counts only successful inserts, so progress prints when that count is a
                // multiple of 10000. The "\r" overwrites the same console line.
                if (i % 10000 == 0) {
                    long elapsed = System.currentTimeMillis();
                    // For example, i = 10000 with total = 40000 gives 10000 * 100 / 40000.0 = 25.0
                    // before trimming.
                    double percent = NumericUtils.trim(i * 100 / (double) total);
                    System.out.print("Writing admin centers... " + percent + "%" + ". elapsed " + (elapsed - start) + " ms" + "\r");
                }

                int ordinalIdx = 1;
                if (TnGeoAddressTableMode.UN_COMPACT.equals(mode)) {
                    // UN_COMPACT takes the first element of the UniDB ID collection as the primary
                    // key, so that collection must not be empty. The tngeo id goes into the extra
                    // tngeo_id column instead.
                    prepared.setBigDecimal(ordinalIdx, record.getUniDBIDs().iterator().next());
                } else {
                    prepared.setBigDecimal(ordinalIdx, record.getTngeoId());
                }

                // Official names come first, then alternatives, merged into the single names
                // hstore. Either list may be null or empty.
                List<TGDBAttributeName> names = new ArrayList<TGDBAttributeName>();
                if (CollectionUtils.isNotEmpty(record.getOfficialNames())) names.addAll(record.getOfficialNames());
                if (CollectionUtils.isNotEmpty(record.getAlternativeNames())) names.addAll(record.getAlternativeNames());
                prepared.setObject(++ordinalIdx, TnGeoDBDataFormatUtils.attrNameToHStore(names));

                // Admin levels L1 to L7 map in order to the country through neighbourhood columns,
                // which are parameters 3 to 9.
                final PGHStore country = TnGeoDBDataFormatUtils.toAdminHStore(record.getAdminL1());
                final PGHStore state = TnGeoDBDataFormatUtils.toAdminHStore(record.getAdminL2());
                final PGHStore county = TnGeoDBDataFormatUtils.toAdminHStore(record.getAdminL3());
                final PGHStore city = TnGeoDBDataFormatUtils.toAdminHStore(record.getAdminL4());
                final PGHStore locality = TnGeoDBDataFormatUtils.toAdminHStore(record.getAdminL5());
                final PGHStore subLocality = TnGeoDBDataFormatUtils.toAdminHStore(record.getAdminL6());
                final PGHStore neighourhood = TnGeoDBDataFormatUtils.toAdminHStore(record.getAdminL7());
                prepared.setObject(++ordinalIdx, country);
                prepared.setObject(++ordinalIdx, state);
                prepared.setObject(++ordinalIdx, county);
                prepared.setObject(++ordinalIdx, city);
                prepared.setObject(++ordinalIdx, locality);
                prepared.setObject(++ordinalIdx, subLocality);
                prepared.setObject(++ordinalIdx, neighourhood);

                // Parameters 10 to 14 are stored as text. Population and mask value are written as
                // decimal strings, and the point uses its toString form.
                prepared.setString(++ordinalIdx, record.getPostalCode());
                prepared.setString(++ordinalIdx, record.getAdminType().toString());
                prepared.setString(++ordinalIdx, Integer.toString(record.getPopulation()));
                prepared.setString(++ordinalIdx, Integer.toString(record.getMaskValue()));
                prepared.setString(++ordinalIdx, record.getPoint().toString());
                // Parameter 15 is a spatial key computed from the point's latitude and longitude.
                prepared.setBigDecimal(++ordinalIdx, new BigDecimal(getHilbertKey(record)));

                // Mode-specific columns start at parameter 16, in the same order that tableKeys
                // appends their names.
                if (TnGeoAddressTableMode.UN_COMPACT.equals(mode)) {
                    prepared.setBigDecimal(++ordinalIdx, record.getTngeoId());
                } else if (TnGeoAddressTableMode.COMPACT.equals(mode)) {
                    // The UniDB IDs are stored as one comma-separated string, and the compare hash
                    // code goes into the md5 column.
                    prepared.setString(++ordinalIdx, StringUtils.join(record.getUniDBIDs(), ","));
                    prepared.setBigDecimal(++ordinalIdx, BigDecimal.valueOf(record.getCompareHashCode()));
                } else if (TnGeoAddressTableMode.INCREMENTAL.equals(mode)) {
                    prepared.setString(++ordinalIdx, record.getStatus().getValue());

                    final TnGeoUpdateDetails updateDetails = record.getUpdateDetails();
                    Set<String> updateCodeStrSet = new HashSet<>();
                    // Converting through a set drops duplicate update codes, and the array order
                    // is not fixed.
                    for (TnGeoUpdateCode updateCode : updateDetails.getUpdateCodes()) {
                        updateCodeStrSet.add(updateCode.toString());
                    }
                    final String[] updateCodes = updateCodeStrSet.toArray(new String[updateCodeStrSet.size()]);
                    prepared.setArray(++ordinalIdx, conn.createArrayOf("text", updateCodes));

                    final String[] explains = updateDetails.getMessages().toArray(new String[updateDetails.getMessages().size()]);
                    prepared.setArray(++ordinalIdx, conn.createArrayOf("text", explains));
                }

                // Each record is its own INSERT. The counters advance only after it succeeds.
                prepared.executeUpdate();
                trxCount++;
                i++;
            } catch (SQLException e) {
                logger.error(e.getMessage(), e);
            }
        }
        try {
            prepared.close();
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }

        long end = System.currentTimeMillis();
        logger.info(trxCount + " records have been inserted into table"
                + ", elapsed " + (end - start) + " ms.");
        return trxCount;
    }

    @Override
    protected void tableKeys() {
        final List<String> copy = new ArrayList<String>(BASIC_FIELDS);
        if (TnGeoAddressTableMode.UN_COMPACT.equals(mode)) {
            copy.add("tngeo_id");
        } else if (TnGeoAddressTableMode.COMPACT.equals(mode)) {
            copy.add("unidb_ids");
            copy.add("md5");
        } else if (TnGeoAddressTableMode.INCREMENTAL.equals(mode)) {
            copy.add("status");
            copy.add("update_code");
            copy.add("explains");
        }

        // The list is assigned only when its size equals column, which holds only after
        // createTableStatement ran for the same mode. Otherwise tableKeys keeps its previous
        // value.
        if (column == copy.size()) {
            tableKeys = "( " + StringUtils.join(copy, ",") + " )";
        }
    }

    @Override
    protected String createTableStatement() {
        final List<String> copy = new ArrayList<String>(BASIC_STATEMENTS);
        if (TnGeoAddressTableMode.UN_COMPACT.equals(mode)) {
            copy.add("tngeo_id bigint");
        } else if (TnGeoAddressTableMode.COMPACT.equals(mode)) {
            copy.add("unidb_ids text");
            copy.add("md5 bigint");
        } else if (TnGeoAddressTableMode.INCREMENTAL.equals(mode)) {
            copy.add("status text");
            copy.add("update_code text[]");
            copy.add("explains text[]");
        }

        final String fieldsStat = StringUtils.join(copy, ",");
        column = copy.size();

        StringBuilder sql = new StringBuilder();
        // One string with several statements: create the table if it is absent with id as the
        // primary key, then set the owner role and grant full and read-only access.
        sql.append("CREATE TABLE IF NOT EXISTS ").append(fullTableName())
                .append("( ").append(fieldsStat)
                .append(",  CONSTRAINT pk_").append(tableName()).append(" PRIMARY KEY (id))\n")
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

    /**
     * Uses the fixed level argument 7 for HilbertUtil.getHilbertKey.
     */
    private long getHilbertKey(TnGeoAdminCenterRecord record) {
        GeoCode gc = record.getPoint();
        return HilbertUtil.getHilbertKey(gc.getLatitude(), gc.getLongitude(), 7);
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
