/*
 * Recomputes the md5 column of each country's compact address and admin center tables from the
 * records' compare hash codes. A caller or the command line supplies a schema and an optional
 * semicolon list of countries; an empty list means every country the database reports. For each
 * country the address table is processed first, then the admin center table. All ids are read
 * first, then rows are loaded in groups of ids and turned into records, and one update per id
 * writes the hash back. The shared connector is started once and closed after all countries, and
 * the process tracker is pointed at each country before its rows are read.
 */
package com.fenvovel.search.geocoding.db.tools.update;

import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.exception.RecordParsingException;
import com.fenvovel.search.geocoding.db.exception.StumblingException;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;
import com.fenvovel.search.geocoding.db.retrieve.TnGeoAddressRetriever;
import com.fenvovel.search.geocoding.db.retrieve.TnGeoAdminCenterRetriever;
import com.fenvovel.search.geocoding.db.tracker.ProcessTracker;
import com.fenvovel.search.geocoding.db.utils.TnGeoCollectionUtils;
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

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MD5UpdateTool
{
    private static Logger log4j = Logger.getLogger(MD5UpdateTool.class);

    /**
     * Update.
     *
     * @param dbSchema the db schema
     * @param countries the countries
     */
    public static void update(String dbSchema, String countries)
    {
        List<TnGeoCountry> updateCountries = new ArrayList<>();
        // Entries are split on semicolons, so "A;B" gives two. Any entry that TnGeoCountry.parse
        // returns null for is dropped; if none survive, the list is empty and the overload below
        // falls back to all countries from the database.
        if (StringUtils.isNotBlank(countries))
        {
            String[] tempCountries = StringUtils.split(countries, ";");
            for (String str : tempCountries)
            {
                TnGeoCountry country = TnGeoCountry.parse(str);
                if (country != null)
                {
                    updateCountries.add(country);
                }
            }
        }

        update(dbSchema, updateCountries);
    }

    /**
     * Update.
     *
     * @param dbSchema the db schema
     * @param updateCountries the update countries
     */
    public static void update(String dbSchema, List<TnGeoCountry> updateCountries)
    {
        // When the connector cannot start, only the URL is logged and nothing is updated; the
        // finally block that closes the connector is not reached on this path.
        if (!TGDBConnector.getInstance().start())
        {
            log4j.error("Can not connect the database " + DBConfiguration.getInstance().getDBUrl());
            return;
        }
        try
        {
            Connection connection = TGDBConnector.getInstance().getConnection();
            // A null or empty list is replaced by the countries that getCountriesFromDB returns
            // for this schema.
            if (CollectionUtils.isEmpty(updateCountries))
            {
                updateCountries = TnGeoDBUtils.getCountriesFromDB(
                        connection, null, StringUtils.EMPTY, dbSchema);
            }
            // The catch blocks sit outside this loop, so the first exception stops all remaining
            // countries. Its stack trace is printed and the connector is still closed in the
            // finally block.
            for (TnGeoCountry country : updateCountries)
            {
                log4j.info("Starting address md5 update for country " + country.getIso3Name());
                updateAddress(country, connection, dbSchema);
                log4j.info("Starting admin center md5 update for country " + country.getIso3Name());
                updateAdminCenter(country, connection, dbSchema);
            }
        } catch (DBConnectionException e)
        {
            e.printStackTrace();
        } catch (SQLException e)
        {
            e.printStackTrace();
        } catch (RecordParsingException e)
        {
            e.printStackTrace();
        } catch (StumblingException e)
        {
            e.printStackTrace();
        } finally
        {
            TGDBConnector.getInstance().close();
        }

    }

    /**
     * Update address.
     *
     * @param country the country
     * @param connection the connection
     * @param dbSchema the db schema
     * @throws SQLException the SQL exception
     * @throws RecordParsingException the record parsing exception
     * @throws StumblingException the stumbling exception
     */
    public static void updateAddress(TnGeoCountry country, Connection connection, String dbSchema)
            throws SQLException, RecordParsingException, StumblingException
    {
        ProcessTracker.getInstance().setCurrentTracker(country);
        String query = "select id from " + dbSchema + "." + country.getIso3Name() + "_addr_compact";
        ResultSet resultSet = null;
        // One Statement serves the id query, every group query and every update. Under JDBC each
        // new execution closes the statement's open ResultSet, so all ids must be loaded before
        // the group queries, and each group's hashes must be collected in a map before any update
        // runs.
        Statement stmt = connection.createStatement();
        stmt.setFetchSize(1000);
        resultSet = stmt.executeQuery(query);
        List<Integer> ids = new ArrayList<>(500000);
        int i = 0;
        while (resultSet.next())
        {
            // Progress is printed before the increment, at 0, 10000, 20000 and so on. The carriage
            // return lets each figure overwrite the last one on the console.
            if (i % 10000 == 0)
            {
                System.out.print("Loading ids " + i + "\r");
            }
            i++;
            ids.add(resultSet.getInt(1));
        }
        // Ids are grouped by splitToBuckets with a size argument of 1000, and each group becomes
        // one IN list; the map below is sized for one such group.
        List<List<Integer>> subIds = TnGeoCollectionUtils.splitToBuckets(ids, 1000);
        for (List<Integer> subIdsList : subIds)
        {
            query = "select * from " + dbSchema + "." + country.getIso3Name() +
                    "_addr_compact" + " where id in (" + StringUtils.join(subIdsList, ",") + ")";
            Map<Integer, BigDecimal> map = new HashMap<>(1000);
            resultSet = stmt.executeQuery(query);
            while (resultSet.next())
            {
                // A new compact-mode retriever is built for every row and maps the current
                // ResultSet row to a record.
                TnGeoAddressRetriever retriever = new TnGeoAddressRetriever(TnGeoAddressTableMode.COMPACT);
                TnGeoAddressRecord record = retriever.retrieve(resultSet);
                // The compare hash is set to Long.MIN_VALUE and then read back, and the value read
                // back is what gets stored. Wrapping it in BigDecimal makes the update text a
                // plain decimal integer, so -42 is written as -42.
                record.setCompareHashCode(Long.MIN_VALUE);
                long hashcode = record.getCompareHashCode();
                // The map is keyed by record id, so if an id repeats within a group, only the last
                // row's hash is kept.
                map.put(record.getTngeoId().intValue(), new BigDecimal(hashcode));
            }
            for (Map.Entry<Integer, BigDecimal> entry : map.entrySet())
            {
                // One UPDATE runs per id, with the schema, country name, hash and id concatenated
                // into the SQL text.
                stmt.executeUpdate("update " + dbSchema + "." + country.getIso3Name() +
                        "_addr_compact" + " set md5 = " + entry.getValue() + " where id = " +
                        entry.getKey());
            }
            // Here i still holds the total id count, and it drops by each group's size. With 2500
            // ids in groups of 1000, 1000 and 500, the log shows 1500, then 500, then 0.
            i = i - subIdsList.size();
            log4j.info("Remaining: " + i);
        }
    }

    /**
     * Update admin center.
     *
     * @param country the country
     * @param connection the connection
     * @param dbSchema the db schema
     * @throws SQLException the SQL exception
     * @throws RecordParsingException the record parsing exception
     * @throws StumblingException the stumbling exception
     */
    public static void updateAdminCenter(TnGeoCountry country, Connection connection, String dbSchema)
            throws SQLException, RecordParsingException, StumblingException
    {
        // This follows the same steps as updateAddress, including the shared Statement and the
        // per-group map, but applies them to the admin center compact table using admin center
        // retrievers and records.
        ProcessTracker.getInstance().setCurrentTracker(country);
        String query = "select id from " + dbSchema + "." + country.getIso3Name() +
                "_admin_center_compact";
        ResultSet resultSet = null;
        Statement stmt = connection.createStatement();
        stmt.setFetchSize(1000);
        resultSet = stmt.executeQuery(query);
        List<Integer> ids = new ArrayList<>(500000);
        int i = 0;
        while (resultSet.next())
        {
            if (i % 10000 == 0)
            {
                System.out.print("Loading ids " + i + "\r");
            }
            i++;
            ids.add(resultSet.getInt(1));
        }
        List<List<Integer>> subIds = TnGeoCollectionUtils.splitToBuckets(ids, 1000);
        for (List<Integer> subIdsList : subIds)
        {
            query = "select * from " + dbSchema + "." + country.getIso3Name() +
                    "_admin_center_compact" + " where id in (" + StringUtils.join(subIdsList, ",") +
                    ")";
            Map<Integer, BigDecimal> map = new HashMap<>(1000);
            resultSet = stmt.executeQuery(query);
            while (resultSet.next())
            {
                TnGeoAdminCenterRetriever retriever = new TnGeoAdminCenterRetriever(
                        TnGeoAddressTableMode.COMPACT);
                TnGeoAdminCenterRecord record = retriever.retrieve(resultSet);
                // As in updateAddress, the hash is set to Long.MIN_VALUE, read back, and then
                // stored as a plain decimal.
                record.setCompareHashCode(Long.MIN_VALUE);
                long hashcode = record.getCompareHashCode();
                map.put(record.getTngeoId().intValue(), new BigDecimal(hashcode));
            }
            for (Map.Entry<Integer, BigDecimal> entry : map.entrySet())
            {
                stmt.executeUpdate("update " + dbSchema + "." + country.getIso3Name() +
                        "_admin_center_compact" + " set md5 = " + entry.getValue() +
                        " where id = " + entry.getKey());
            }
            // Counts down from the total loaded ids by each group's size, as in updateAddress.
            i = i - subIdsList.size();
            log4j.info("Remaining: " + i);
        }
    }

    /**
     * The main method.
     *
     * @param args the arguments
     */
    public static void main(String[] args)
    {
        log4j.info("***************************************************************************");
        log4j.info("*             md5 update process                                          *");
        log4j.info("***************************************************************************");
        // Without arguments, only the banner lines are logged and nothing runs.
        if (ArrayUtils.isNotEmpty(args))
        {
            CommandLineParser parser = new BasicParser();
            Options options = new Options();
            // Each option takes a value and can be given by its short or long name, for example
            // -ts or --tngeo_schema.
            options.addOption("ts", "tngeo_schema", true, "the TnGeo schema.");
            options.addOption("ctr", "countries", true, "countries." );
            try
            {
                CommandLine commandLine = parser.parse( options, args);
                String tngeoSchema = StringUtils.EMPTY;
                String countries = StringUtils.EMPTY;
                if (commandLine.hasOption("tngeo_schema"))
                {
                    tngeoSchema = commandLine.getOptionValue("tngeo_schema");
                }
                if (commandLine.hasOption("countries"))
                {
                    countries = commandLine.getOptionValue("countries");
                }
                // The schema is mandatory; if it is blank, the method returns before the closing
                // banner. The countries option may be omitted.
                if (StringUtils.isBlank(tngeoSchema))
                {
                    log4j.error("Error parameters.");
                    return;
                }
                // The word all, in any case, becomes an empty string, which update treats like no
                // countries given, so every country from the database is processed.
                if (StringUtils.equalsIgnoreCase(countries, "all"))
                {
                    countries = StringUtils.EMPTY;
                }
                log4j.info("Parameters: " + tngeoSchema);
                update(tngeoSchema, countries);
            } catch (ParseException e)
            {
                // A malformed command line prints the parse error and falls through to the closing
                // banner without updating anything.
                e.printStackTrace();
            }
        }
        log4j.info("***************************************************************************");
        log4j.info("*             md5 update is end                                          *");
        log4j.info("***************************************************************************");
    }
}
