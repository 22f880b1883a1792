/*
 * Rewrites the postal-code (zip) centers stored in the per-country compact admin-center tables of
 * the tngeo schema so that each one keeps only the admins listed for it in the unidb schema. The
 * loader queries unidb and builds a map from country to postal-code id to the list of admin ids of
 * levels l1 to l7. The update pass walks that map one country at a time: it reads the matching
 * compact rows, filters each level's admins against the list, deletes the old rows in one
 * transaction and then writes the filtered records back. Both passes share a single connection
 * from the connector singleton, which patch() opens first and closes at the end.
 */
package com.fenvovel.search.geocoding.db.patchs;

import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminRecord;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.exception.RecordParsingException;
import com.fenvovel.search.geocoding.db.exception.StumblingException;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;
import com.fenvovel.search.geocoding.db.retrieve.TnGeoAdminCenterRetriever;
import com.fenvovel.search.geocoding.db.tracker.ProcessTracker;
import com.fenvovel.search.geocoding.db.utils.TnGeoCollectionUtils;
import com.fenvovel.search.geocoding.db.writer.TnGeoAdminCenterWriter;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Runs as a command-line job through main, or programmatically through a constructor followed by
 * patch().
 */
public class PostalCodeCenterOrderPatch {

    private static Logger log4j = Logger.getLogger(PostalCodeCenterOrderPatch.class);

    /**
     * Schema names are concatenated straight into the SQL text: unidbSchema is the source read by
     * the loader, tngeoSchema is the schema whose compact tables are indexed, deleted from and
     * rewritten.
     */
    private String unidbSchema = "";
    private String tngeoSchema = "";

    /**
     * Null means every country found in unidb is processed; otherwise the loader query is narrowed
     * to this country's ISO3 code.
     */
    private TnGeoCountry givenCountry = null;

    /**
     * Leaves givenCountry null, so the patch covers all countries.
     */
    public PostalCodeCenterOrderPatch(String unidbSchema, String tngeoSchema) {
        this.unidbSchema = unidbSchema;
        this.tngeoSchema = tngeoSchema;
    }

    public PostalCodeCenterOrderPatch(String unidbSchema, String tngeoSchema, TnGeoCountry givenCountry) {
        this.unidbSchema = unidbSchema;
        this.tngeoSchema = tngeoSchema;
        this.givenCountry = givenCountry;
    }

    /**
     * Connects, loads, updates and always closes the connector. A load failure yields a partial or
     * empty map rather than an exception, so update still runs on what was loaded.
     */
    public void patch() {

        // When the connector cannot start, nothing is read or written, and the finally block below
        // is not reached because the return comes before the try.
        if (!TGDBConnector.getInstance().start()) {
            log4j.error("Can not connect the database " + DBConfiguration.getInstance().getDBUrl());
            return;
        }

        try {
            Connection connection = TGDBConnector.getInstance().getConnection();
            Map<TnGeoCountry, Map<BigDecimal, List<BigDecimal>>> pcIdsByCountry =  loadPCsWithMultAdmins(connection);

            update(pcIdsByCountry, connection);


        } catch (DBConnectionException e) {
            log4j.error(e);
        } catch (RecordParsingException e) {
            e.printStackTrace();
        } catch (StumblingException e) {
            e.printStackTrace();
        } finally {
            // Runs after both normal completion and the caught exceptions, so the connector is
            // released even when update stops part-way.
            TGDBConnector.getInstance().close();
        }

    }

    /**
     * Returns country to (postal-code id to admin ids). If the query fails, the entries gathered
     * before the SQLException are still returned.
     */
    private Map<TnGeoCountry, Map<BigDecimal, List<BigDecimal>>> loadPCsWithMultAdmins(Connection connection) {

        // Selects columns 1 to 9 in a fixed order (id, pc_admin:l1..l7, iso), which the index loop
        // below relies on. Only rows tagged type=>zip_center that carry at least one of the
        // pc_admin_1 keys for levels l1 to l4 are selected.
        String query = "select id as id,\n" +
                "tags->'pc_admin:l1' as l1, \n" +
                "tags->'pc_admin:l2' as l2, \n" +
                "tags->'pc_admin:l3' as l3,\n" +
                "tags->'pc_admin:l4' as l4,\n" +
                "tags->'pc_admin:l5' as l5,\n" +
                "tags->'pc_admin:l6' as l6,    \n" +
                "tags->'pc_admin:l7' as l7,\n" +
                "tags->'iso' as iso\n" +
                "from " + unidbSchema + ".admin_centers where tags @> 'type=>zip_center' and (exist(tags, 'pc_admin_1:l1') \n" +
                "or exist(tags, 'pc_admin_1:l2') \n" +
                "or exist(tags, 'pc_admin_1:l3')\n" +
                "or exist(tags, 'pc_admin_1:l4'))";

        // Appended after the closing parenthesis of the OR group, so the ISO filter is ANDed with
        // the whole condition.
        if(null != givenCountry){

            query += " and tags @> 'iso=>" + givenCountry.getIso3Name() + "'";
        }

        ResultSet resultSet = null;
        PreparedStatement statement = null;

        Map<TnGeoCountry, Map<BigDecimal, List<BigDecimal>>> pcIdsByCountry = new HashMap<>();

        try {
            long start = System.currentTimeMillis();

            statement = connection.prepareStatement(query);
            // Lets the driver fetch rows in chunks of 1000 instead of holding the whole result at
            // once.
            statement.setFetchSize(1000);
            resultSet = statement.executeQuery();

            int i = 0;
            while (resultSet.next()) {
                // The carriage return redraws the counter on one console line, at rows 0, 100, 200
                // and so on.
                if (i % 100 == 0) {
                    System.out.print("Loading zip center " + i + "\r");
                }
                i++;

                List<BigDecimal> adminIds = new ArrayList<>();

                BigDecimal pcId = resultSet.getBigDecimal(1);
                TnGeoCountry country = TnGeoCountry.parse(resultSet.getString(9));

                // Rows with a null id or an ISO value that TnGeoCountry.parse rejects are skipped,
                // but they are still counted in i and in the final log line.
                if(null != pcId && null != country) {

                    // columns 2..8 hold the admin ids of levels l1..l7
                    for (int index = 2; index < 9; index++) {
                        // Blank level columns are left out, so a row with only l1 and l3 set gives
                        // a list of two ids with no gap for l2.
                        if (StringUtils.isNotBlank(resultSet.getString(index))) {
                            adminIds.add(new BigDecimal(resultSet.getString(index)));
                        }
                    }

                    // A postal-code id seen twice for the same country keeps only the admin list
                    // of the later row, because put replaces the entry.
                    if (pcIdsByCountry.containsKey(country)) {
                        pcIdsByCountry.get(country).put(pcId, adminIds);
                    } else {
                        Map<BigDecimal, List<BigDecimal>> pcAdminsByPCId = new HashMap<>();
                        pcAdminsByPCId.put(pcId, adminIds);

                        pcIdsByCountry.put(country, pcAdminsByPCId);
                    }
                }
            }

            long end = System.currentTimeMillis();
            log4j.info("Loaded zip center successfully." + i + " records have been loaded,  " +
                    "elapsed " + (end - start) + " ms");
        } catch (SQLException e) {
            log4j.error("Loaded zip center failed. " + e.getMessage());
        } finally {
            try {
                if (resultSet != null)
                    resultSet.close();
                if (statement != null)
                    statement.close();
            } catch (SQLException e) {
                log4j.error(e.getMessage());
            }
        }

        return pcIdsByCountry;
    }

    /**
     * Exceptions from the retriever propagate to patch(), which ends the run for all remaining
     * countries. SQL failures are caught per step, so one bad query only affects its own postal
     * code or country.
     */
    private void update(Map<TnGeoCountry, Map<BigDecimal, List<BigDecimal>>> pcIdsByCountry, Connection connection) throws RecordParsingException, StumblingException {

        // COMPACT mode matches the *_admin_center_compact tables queried below, and the writer is
        // built with the same mode.
        TnGeoAdminCenterRetriever retriever = new TnGeoAdminCenterRetriever(TnGeoAddressTableMode.COMPACT);

        for(Map.Entry<TnGeoCountry, Map<BigDecimal, List<BigDecimal>>> entry : pcIdsByCountry.entrySet()){

            ProcessTracker.getInstance().setCurrentTracker(entry.getKey());

            // Builds a hash index on unidb_ids to speed up the per-postal-code equality lookups
            // that follow. If creation fails, for example because the index already exists, the
            // error is printed and the country is still processed.
            String index = "CREATE INDEX " + entry.getKey().getIso3Name().toLowerCase() + "_unidb_ids_hash ON "
                    + tngeoSchema  + "." + entry.getKey().getIso3Name().toLowerCase() + "_admin_center_compact USING hash (unidb_ids);";
            PreparedStatement pStatement = null;
            try {
                pStatement = connection.prepareStatement(index);
                pStatement.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (null != pStatement){
                    try {
                        pStatement.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Holds the filtered records that replace the deleted rows; it is written out only
            // after the delete commits.
            List<TnGeoAdminCenterRecord> tnGeoAdminCenterRecords = new ArrayList<>();

            log4j.info("Processing country " + entry.getKey().getIso3Name());

            int count = 0;
            List<BigDecimal> deleteIds = new ArrayList<>();
            for(Map.Entry<BigDecimal, List<BigDecimal>> entryPC : entry.getValue().entrySet()) {

                // unidb_ids is compared with the postal-code id as text, so the id's string form
                // must match the stored value exactly.
                String query = "select * from " + tngeoSchema + "." +
                        entry.getKey().getIso3Name().toLowerCase() + "_admin_center_compact " +
                        "where unidb_ids = '" + entryPC.getKey() + "'";

                PreparedStatement statement = null;
                ResultSet resultSet = null;
                try {
                    statement = connection.prepareStatement(query);
                    resultSet = statement.executeQuery();

                    TnGeoAdminCenterRecord record = null;
                    // Each row that matches is filtered and queued for rewriting, so a postal code
                    // with several rows adds several records.
                    while (resultSet.next()) {
                        record = retriever.retrieve(resultSet);

                        record = eliminate(record, entryPC.getValue());

                        tnGeoAdminCenterRecords.add(record);
                    }

                    // Only the last row read for the postal code has its tngeo id queued for
                    // deletion; with no row at all, nothing is queued and only an error is logged.
                    if(null == record){
                        log4j.error("No results: " + query);
                    }else {
                        deleteIds.add(record.getTngeoId());
                        count++;
                        if (count % 100 == 0) {
                            System.out.println(count);
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }finally {
                    try {
                        if (resultSet != null)
                            resultSet.close();
                        if (statement != null)
                            statement.close();
                    } catch (SQLException e) {
                        log4j.error(e.getMessage());
                    }
                }
            }

            // Guards that deletes and inserts balance. If postal code A matches one row and B
            // matches two, there are 3 records but 2 delete ids, so this country is skipped with
            // no rows changed.
            if(deleteIds.size() != tnGeoAdminCenterRecords.size()){
                log4j.error("The deleting number is not equal to adding number for country " + entry.getKey());
                continue;
            }

            String table = tngeoSchema  + "." + entry.getKey().getIso3Name().toLowerCase() + "_admin_center_compact";
            // Deletion ids are grouped in buckets of up to 100 so that each IN list stays bounded.
            List<List<BigDecimal>> deleteIdsCollection = TnGeoCollectionUtils.splitToBuckets(deleteIds, 100);
            // the batches of a country are deleted in one transaction: if one fails, none of the country's rows is deleted
            try {
                connection.setAutoCommit(false);
                for(List<BigDecimal> ids : deleteIdsCollection) {

                    String sql = "delete from " + table + " where id in ( " + StringUtils.join(ids, ",") + " )";
                    connection.prepareStatement(sql).executeUpdate();
                }
                connection.commit();
            } catch (SQLException e) {
                e.printStackTrace();
                try {
                    connection.rollback();
                } catch (SQLException re) {
                    log4j.error(re.getMessage());
                }
                // Skips the log and write steps for this country after the rollback; the finally
                // block still restores auto-commit before the loop moves on.
                continue;
            } finally {
                try {
                    // Restores auto-commit so the index creation and lookups for later countries
                    // are not left inside an open transaction.
                    connection.setAutoCommit(true);
                } catch (SQLException e) {
                    log4j.error(e.getMessage());
                }
            }

            log4j.info(deleteIds.size() + " records have deleted.");

            // Writes into the same <iso3>_admin_center_compact table that was just cleared.
            TnGeoAdminCenterWriter writer = new TnGeoAdminCenterWriter(entry.getKey(),
                    tngeoSchema, "admin_center_compact", TnGeoAddressTableMode.COMPACT);
            int writed = writer.write(tnGeoAdminCenterRecords);

            // The deletions are already committed at this point, so a shortfall in written rows is
            // only logged.
            if( writed != deleteIds.size()) {
                log4j.error("Error: the number of added is not equal to delete size.");
            }

            log4j.info(writed + " records have been added.");

        }

    }

    /**
     * Changes the given record in place for all seven levels and returns that same object; levels
     * that are null or empty are left as they were.
     */
    private TnGeoAdminCenterRecord eliminate(TnGeoAdminCenterRecord tnGeoAdminCenterRecord, List<BigDecimal> ids) {

        tnGeoAdminCenterRecord.setAdminL1(eliminate(tnGeoAdminCenterRecord.getAdminL1(), ids));
        tnGeoAdminCenterRecord.setAdminL2(eliminate(tnGeoAdminCenterRecord.getAdminL2(), ids));
        tnGeoAdminCenterRecord.setAdminL3(eliminate(tnGeoAdminCenterRecord.getAdminL3(), ids));
        tnGeoAdminCenterRecord.setAdminL4(eliminate(tnGeoAdminCenterRecord.getAdminL4(), ids));
        tnGeoAdminCenterRecord.setAdminL5(eliminate(tnGeoAdminCenterRecord.getAdminL5(), ids));
        tnGeoAdminCenterRecord.setAdminL6(eliminate(tnGeoAdminCenterRecord.getAdminL6(), ids));
        tnGeoAdminCenterRecord.setAdminL7(eliminate(tnGeoAdminCenterRecord.getAdminL7(), ids));

        return tnGeoAdminCenterRecord;
    }

    // keeps only the admins whose relation id is among the given ids
    private List<TnGeoAdminRecord> eliminate(List<TnGeoAdminRecord> tnGeoAdminRecords, List<BigDecimal> ids){

        // Null or empty input is returned unchanged, so a null level stays null instead of
        // becoming an empty list.
        if(CollectionUtils.isEmpty(tnGeoAdminRecords)){
            return tnGeoAdminRecords;
        }

        List<TnGeoAdminRecord> left = new ArrayList<>();
        for(TnGeoAdminRecord record : tnGeoAdminRecords){
            // contains matches by equals, so for BigDecimal ids a value of 5 would not match 5.0.
            // An empty id list drops every admin of a non-empty level.
            if(ids.contains(record.getRelationID())){
                left.add(record);
            }
        }

        return left;
    }

    /**
     * Options: -us/--unidbSchema and -ts/--tngeoSchema are required, -ctr/--country is optional.
     * With no arguments, only the Start and Done banners are logged.
     */
    public static void main(String args[]) {
        log4j.info("***************************************************************************");
        log4j.info("*                                   Start                                 *");
        log4j.info("***************************************************************************");

        if (ArrayUtils.isNotEmpty(args)) {

            CommandLineParser parser = new BasicParser();
            Options options = new Options();

            options.addOption("us", "unidbSchema", true,
                    "unidb schema.");

            options.addOption("ts", "tngeoSchema", true,
                    "tngeo schema.");

            options.addOption("ctr", "country", true,
                    "country.");


            try {
                CommandLine cmd = parser.parse(options, args);
                // When either schema option is absent, nothing runs and no message explains why.
                if (cmd.hasOption("unidbSchema") && cmd.hasOption("tngeoSchema")) {

                    String unidbSchema = cmd.getOptionValue("unidbSchema");
                    String tngeoSchema = cmd.getOptionValue("tngeoSchema");
                    TnGeoCountry country = null;

                    PostalCodeCenterOrderPatch postalCodeCenterOrderPatch = null;
                    if(cmd.hasOption("country")){
                        country = TnGeoCountry.parse(cmd.getOptionValue("country"));
                        // An unrecognised country code returns before the patch runs, so the Done
                        // banner is not logged.
                        if(null == country){
                            log4j.error("Wrong country code.");
                            return;
                        }

                        postalCodeCenterOrderPatch = new PostalCodeCenterOrderPatch(
                                unidbSchema, tngeoSchema, country);
                    }else {
                        postalCodeCenterOrderPatch = new PostalCodeCenterOrderPatch(unidbSchema, tngeoSchema);
                    }

                    postalCodeCenterOrderPatch.patch();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }

        log4j.info("***************************************************************************");
        log4j.info("*                          Done                                           *");
        log4j.info("***************************************************************************");
    }

}
