/*
 * Writes door-range/address records as rows of an address table through one prepared INSERT, and
 * builds the matching CREATE TABLE statement and column list. The column set is a fixed base of 18
 * fields plus trailing fields that depend on the table mode: tngeo_id for UN_COMPACT,
 * unidb_ids/md5/linestring for COMPACT, and status/update_code/explains for INCREMENTAL.
 * createTableStatement records the column count in column, tableKeys() only builds the column list
 * when that count matches, and writeTable uses both for its placeholders. So the table statement
 * must be built before the keys and before any write.
 */
package com.fenvovel.search.geocoding.db.writer;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.util.NumericUtils;
import com.fenvovel.search.geocoding.db.common.TGDBObjectTransfer;
import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.PGHStore;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoUpdateCode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoUpdateDetails;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;
import com.fenvovel.search.geocoding.db.retrieve.TnGeoGeomRetriever;
import com.fenvovel.search.geocoding.db.tracker.LogicBlockName;
import com.fenvovel.search.geocoding.db.tracker.ProcessTracker;
import com.fenvovel.search.geocoding.db.utils.HilbertUtil;
import com.fenvovel.search.geocoding.db.utils.TnGeoDBDataFormatUtils;

import java.math.BigDecimal;
import java.sql.Array;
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

/**
 * Basic door range/address pair table writer
 */
public class TnGeoAddressWriter extends AbstractTnGeoDataWriter<TnGeoAddressRecord>
{

    protected static Logger logger = Logger.getLogger(AbstractTnGeoAddressWriter.class);

    /**
     * Chooses which trailing columns are declared, listed and bound. Each branch in
     * createTableStatement, tableKeys and writeTable tests the same mode in the same order, so the
     * three stay aligned.
     */
    protected TnGeoAddressTableMode mode = TnGeoAddressTableMode.UN_COMPACT;

    /**
     * Number of table columns, which is also the number of INSERT placeholders. It stays 0 until
     * createTableStatement runs, and it is the value tableKeys() checks before building the column
     * list.
     */
    protected int column = 0;

    /**
     * Base column names, listed in the exact order that writeTable binds parameter indexes.
     * Reordering one entry without the matching setter in writeTable puts values into the wrong
     * columns.
     */
    protected final List<String> BASIC_FIELDS = new ArrayList<>();

    /**
     * Column definitions for the same base columns, position for position with BASIC_FIELDS.
     */
    protected List<String> BASIC_STATEMENTS;

    /**
     * Construct method.
     * 
     * @param country
     * @param schema
     * @param tableName
     * @param mode
     */
    public TnGeoAddressWriter(TnGeoCountry country, String schema, String tableName, TnGeoAddressTableMode mode)
    {
        super(country, schema, tableName);

        this.BASIC_FIELDS.add("id");
        this.BASIC_FIELDS.add("door_range");
        this.BASIC_FIELDS.add("address_points");
        this.BASIC_FIELDS.add("street_names");
        this.BASIC_FIELDS.add("country");
        this.BASIC_FIELDS.add("state");
        this.BASIC_FIELDS.add("county");
        this.BASIC_FIELDS.add("city");
        this.BASIC_FIELDS.add("locality");
        this.BASIC_FIELDS.add("sub_locality");
        this.BASIC_FIELDS.add("neighbourhood");
        this.BASIC_FIELDS.add("postal_code");
        this.BASIC_FIELDS.add("rich_postal_code");
        this.BASIC_FIELDS.add("rich_postal_code_lat");
        this.BASIC_FIELDS.add("intersected_way_ids");
        this.BASIC_FIELDS.add("link_length");
        this.BASIC_FIELDS.add("address_point_density");
        this.BASIC_FIELDS.add("hilbert_key");

        this.BASIC_STATEMENTS = new ArrayList<String>();
        this.BASIC_STATEMENTS.add("id bigint NOT NULL");
        this.BASIC_STATEMENTS.add("door_range text[]");
        this.BASIC_STATEMENTS.add("address_points hstore");
        this.BASIC_STATEMENTS.add("street_names hstore");
        this.BASIC_STATEMENTS.add("country hstore");
        this.BASIC_STATEMENTS.add("state hstore");
        this.BASIC_STATEMENTS.add("county hstore");
        this.BASIC_STATEMENTS.add("city hstore");
        this.BASIC_STATEMENTS.add("locality hstore");
        this.BASIC_STATEMENTS.add("sub_locality hstore");
        this.BASIC_STATEMENTS.add("neighbourhood hstore");
        this.BASIC_STATEMENTS.add("postal_code text");
        this.BASIC_STATEMENTS.add("rich_postal_code text[]");
        this.BASIC_STATEMENTS.add("rich_postal_code_lat text[]");
        this.BASIC_STATEMENTS.add("intersected_way_ids text");
        this.BASIC_STATEMENTS.add("link_length float(2)");
        this.BASIC_STATEMENTS.add("address_point_density float(2)");
        this.BASIC_STATEMENTS.add("hilbert_key bigint");

        // Set after the lists are filled, so mode-specific columns are only decided when the table
        // statement and keys are built.
        this.mode = mode;
    }

    @Override
    public int writeTable(List<TnGeoAddressRecord> records)
    {
        PreparedStatement stmt = null;
        int writeNum = 0;
        try
        {
            logger.info("Writing table " + mode.name() + " ...");
            long startTime = System.currentTimeMillis();
            // getConnection returns null when the connector fails; the later prepareStatement call
            // then throws, and the generic catch turns that into a return of 0.
            Connection conn = getConnection();

            // PreparedStatement
            List<String> pholders = new ArrayList<>(column);
            // With column still 0 the placeholder list is empty, so the statement cannot match the
            // table's columns.
            for (int i = 0; i < column; i++)
            {
                pholders.add("?");
            }

            String sql = "INSERT INTO " + fullTableName() + " " + this.tableKeys + " VALUES " + "(" + StringUtils.join(pholders, ",") + ")";
            stmt = conn.prepareStatement(sql);
            int idCount = 0;
            int apCount = 0;
            for (TnGeoAddressRecord record : records)
            {
                // Progress is printed on the first record and then every 10000 records. For
                // example, 20000 of 80000 written gives 20000*100/80000 = 25 before trimming.
                if (writeNum % 10000 == 0)
                {
                    long endTime = System.currentTimeMillis();
                    double percent = NumericUtils.trim((double) (writeNum * 100) / records.size());
                    System.out.print("Writing address... " + percent + "%" + ". elapsed " + (endTime - startTime) + " ms" + "\r");
                }

                int index = 1;

                // The id column holds the first UniDB id in UN_COMPACT mode, because there the
                // tngeo id is written to its own trailing column. In every other mode the tngeo id
                // itself is the primary key.
                if (TnGeoAddressTableMode.UN_COMPACT.equals(mode))
                {
                    stmt.setBigDecimal(index, record.getUniDBIDs().iterator().next());
                } else
                {
                    stmt.setBigDecimal(index, record.getTngeoId());
                }

                // Door ranges are list of strings.
                String[] dr = new String[record.getDoorRangeList().size()];
                // Each door range is turned into one string, so the column holds a text array in
                // list order; an empty list gives an empty array.
                for (int i = 0; i < record.getDoorRangeList().size(); i++)
                {
                    dr[i] = TnGeoDBDataFormatUtils.toDoorRangeString(record.getDoorRangeList().get(i));
                }
                stmt.setArray(++index, conn.createArrayOf("text", dr));

                stmt.setObject(++index, TGDBObjectTransfer.addressPointToHStore(record.getAddressPointList()));
                // Summed over all records, this total goes to the address point block tracker once
                // every row has been written.
                apCount += record.getAddressPointList().size();

                // Official names come before alternative names, and both go into one hstore for
                // street_names.
                List<TGDBAttributeName> streets = new ArrayList<>();
                streets.addAll(record.getOfficialNames());
                streets.addAll(record.getAlternativeNames());
                stmt.setObject(++index, TnGeoDBDataFormatUtils.attrNameToHStore(streets));

                // Admin levels 1 to 7 map by position onto the country, state, county, city,
                // locality, sub_locality and neighbourhood columns.
                PGHStore admin1 = TnGeoDBDataFormatUtils.toAdminHStore(record.getAdminL1());
                PGHStore admin2 = TnGeoDBDataFormatUtils.toAdminHStore(record.getAdminL2());
                PGHStore admin3 = TnGeoDBDataFormatUtils.toAdminHStore(record.getAdminL3());
                PGHStore admin4 = TnGeoDBDataFormatUtils.toAdminHStore(record.getAdminL4());
                PGHStore admin5 = TnGeoDBDataFormatUtils.toAdminHStore(record.getAdminL5());
                PGHStore admin6 = TnGeoDBDataFormatUtils.toAdminHStore(record.getAdminL6());
                PGHStore admin7 = TnGeoDBDataFormatUtils.toAdminHStore(record.getAdminL7());

                stmt.setObject(++index, admin1);
                stmt.setObject(++index, admin2);
                stmt.setObject(++index, admin3);
                stmt.setObject(++index, admin4);
                stmt.setObject(++index, admin5);
                stmt.setObject(++index, admin6);
                stmt.setObject(++index, admin7);

                stmt.setObject(++index, record.getPostalCode());

                // The same Array variable is reused for the rich postal codes and then their _lat
                // counterpart; each is bound before it is replaced.
                Array tmp = conn.createArrayOf("text", record.getRichPostalCodes().toArray());
                stmt.setObject(++index, tmp);
                tmp = conn.createArrayOf("text", record.getRichPostalCodesLat().toArray());
                stmt.setObject(++index, tmp);

                stmt.setString(++index, TGDBObjectTransfer.intersectedStreetString(record));

                double length = record.getLength();
                stmt.setFloat(++index, (float) length);
                int apSize = record.getAddressPointList().size();

                // Address point density is points per unit of length, e.g. 12 points over a length
                // of 48.0 gives 0.25. A length of 0 yields Infinity as a double, or NaN when there
                // are no points either.
                stmt.setFloat(++index, (float) ((apSize) / length));

                // Required to set the Hilbert key for the address record for the point location
                stmt.setBigDecimal(++index, new BigDecimal(getHilbertKey(record)));

                // The mode-specific trailing values follow, bound in the same order tableKeys()
                // lists them: one column for UN_COMPACT and three for COMPACT or INCREMENTAL.
                if (TnGeoAddressTableMode.UN_COMPACT.equals(mode))
                {
                    stmt.setBigDecimal(++index, record.getTngeoId());
                } else
                {
                    if (TnGeoAddressTableMode.COMPACT.equals(mode))
                    {
                        // The full UniDB id set goes into unidb_ids, while the id column above
                        // already carries the tngeo id.
                        stmt.setArray(++index, conn.createArrayOf("bigint", record.getUniDBIDs().toArray()));
                        // The md5 column receives the record's compare hash code as a bigint.
                        stmt.setBigDecimal(++index, BigDecimal.valueOf(record.getCompareHashCode()));
                        // linestring
                        stmt.setObject(++index, TnGeoGeomRetriever.retrieveAddrLineString(record.getLineString()));
                    } else
                    {
                        if (TnGeoAddressTableMode.INCREMENTAL.equals(mode))
                        {
                            stmt.setString(++index, record.getStatus().getValue());
                            TnGeoUpdateDetails tnGeoUpdateDetails = record.getUpdateDetails();
                            // Collecting into a set drops duplicate update codes, so the stored
                            // array's order follows the HashSet and not the original list.
                            Set<String> UpdateCodeStrList = new HashSet<>();
                            for (TnGeoUpdateCode tnGeoupdateCode : tnGeoUpdateDetails.getUpdateCodes())
                            {
                                UpdateCodeStrList.add(tnGeoupdateCode.toString());
                            }
                            String[] tnGeoupdateCodeStrarray = UpdateCodeStrList
                                    .toArray(new String[UpdateCodeStrList.size()]);
                            stmt.setArray(++index, conn.createArrayOf("text", tnGeoupdateCodeStrarray));
                            String[] explainsStrArray = tnGeoUpdateDetails.getMessages()
                                    .toArray(new String[tnGeoUpdateDetails.getMessages().size()]);
                            stmt.setArray(++index, conn.createArrayOf("text", explainsStrArray));
                        }
                    }
                }

                // Rows are executed one by one with no batching.
                stmt.executeUpdate();

                // Only in debug mode, logs when this record contains the configured way id being
                // tracked.
                if (DBConfiguration.getInstance().isDebug() && record.getUniDBIDs().contains(DBConfiguration.getInstance().getTrackWayID()))
                {
                    logger.info("[Track Info] -- The given way has been wrote. ");
                }

                writeNum++;
                // Counts every UniDB id a record carries, not records, so one record can add
                // several.
                idCount += record.getUniDBIDs().size();
            }

            long endTime = System.currentTimeMillis();
            logger.info(writeNum + " records have been inserted into table " + fullTableName() + ", elapsed "
                    + (endTime - startTime) + " ms.");

            // Tracker totals are only added when the whole loop finishes; any exception skips
            // them.
            ProcessTracker.getInstance().getCurrentTracker().addOutputUniDBIds(idCount);
            ProcessTracker.getInstance().getCurrentTracker().getBlockTracker(LogicBlockName.ADDRESS_POINT_CONTAINTER)
                    .addOutput(apCount);

        } catch (SQLException e)
        {
            // On any failure the method returns 0, not the number of rows already executed.
            logger.error(e.getMessage(), e);
            return 0;
        } catch (Exception e)
        {
            logger.error(e.getMessage(), e);
            e.printStackTrace();
            return 0;
        } finally
        {
            try
            {
                if (stmt != null)
                {
                    stmt.close();
                }
            } catch (SQLException e)
            {
                logger.error(e.getMessage(), e);
            }
        }

        return writeNum;
    }

    @Override
    protected void tableKeys()
    {
        // Copies the base names so that repeated calls never add mode columns to the shared list.
        List<String> fieldList = new ArrayList<>(this.BASIC_FIELDS);
        if (TnGeoAddressTableMode.UN_COMPACT.equals(mode))
        {
            fieldList.add("tngeo_id");
        } else
        {
            if (TnGeoAddressTableMode.COMPACT.equals(mode))
            {
                fieldList.add("unidb_ids");
                fieldList.add("md5");
                fieldList.add("linestring");
            } else
            {
                if (TnGeoAddressTableMode.INCREMENTAL.equals(mode))
                {
                    fieldList.add("status");
                    fieldList.add("update_code");
                    fieldList.add("explains");
                }
            }
        }

        // The key string is only set when the column count from createTableStatement matches this
        // list. Otherwise tableKeys keeps its previous value.
        if (this.column == fieldList.size())
        {
            this.tableKeys = "( " + StringUtils.join(fieldList, ",") + " )";
        }
    }

    @Override
    protected String createTableStatement()
    {
        // Copied for the same reason as in tableKeys(): mode columns must not accumulate in
        // BASIC_STATEMENTS.
        List<String> statementList = new ArrayList<String>(this.BASIC_STATEMENTS);
        if (TnGeoAddressTableMode.UN_COMPACT.equals(mode))
        {
            statementList.add("tngeo_id bigint");
        } else
        {
            if (TnGeoAddressTableMode.COMPACT.equals(mode))
            {
                statementList.add("unidb_ids bigint[]");
                statementList.add("md5 bigint");
                statementList.add("linestring geometry");
            } else
            {
                if (TnGeoAddressTableMode.INCREMENTAL.equals(mode))
                {
                    statementList.add("status text");
                    statementList.add("update_code text[]");
                    statementList.add("explains text[]");
                }
            }
        }
        String statementStr = StringUtils.join(statementList, ",");
        // Side effect that writeTable and tableKeys() rely on: 19 for UN_COMPACT, 21 for COMPACT
        // or INCREMENTAL.
        this.column = statementList.size();

        StringBuilder sb = new StringBuilder();
        // Besides creating the table with id as primary key, the returned script sets the owner to
        // contentwriter and grants read-only access to r_content_ro. All of this runs only if the
        // caller executes the whole multi-statement string.
        sb.append("CREATE TABLE IF NOT EXISTS ").append(fullTableName()).append("( ").append(statementStr)
                .append(",  CONSTRAINT pk_").append(tableName()).append(" PRIMARY KEY (id))\n").append("WITH (\n")
                .append("  OIDS=FALSE\n").append(");\n").append("ALTER TABLE ").append(fullTableName()).append("\n")
                .append("  OWNER TO contentwriter;\n").append("GRANT ALL ON TABLE ").append(fullTableName())
                .append(" TO contentwriter;\n").append("GRANT SELECT ON TABLE ").append(fullTableName())
                .append(" TO r_content_ro;\n");
        return sb.toString();
    }

    /**
     * Picks the first shape point of the first door range, and falls back to the display point of
     * the first address point. When neither list has an entry it returns 0.
     */
    protected long getHilbertKey(TnGeoAddressRecord record)
    {
        GeoCode point = null;
        if (CollectionUtils.isNotEmpty(record.getDoorRangeList()))
        {
            point = record.getDoorRangeList().get(0).getShapePoints().get(0).getPoint();

        }

        if (point == null && CollectionUtils.isNotEmpty(record.getAddressPointList()))
        {
            point = record.getAddressPointList().get(0).getDisplayPoint();
        }

        if (point != null)
        {
            // Latitude and longitude are passed with the fixed argument 7 that HilbertUtil takes.
            return HilbertUtil.getHilbertKey(point.getLatitude(), point.getLongitude(), 7);
        }

        // no location available
        return 0;
    }

    @Override
    protected Connection getConnection()
    {
        Connection conn = null;
        try
        {
            conn = TGDBConnector.getInstance().getConnection();
        } catch (DBConnectionException e)
        {
            // On failure the whole connector is closed and null is returned, so callers must
            // handle a null connection.
            TGDBConnector.getInstance().close();
            e.printStackTrace();
        }
        return conn;
    }
}
