/*
 * Rebuilds TnGeo address and admin-center sub-id tables in a new id schema from the records of an
 * existing TnGeo schema. For each country, a method loads every id from the compact table, reads
 * the full records in buckets, derives each sub id by subtracting a fixed offset from the record's
 * tngeo id, and inserts hash-code/sub-id pairs into the new table. After all countries are done,
 * it restarts the new table's sub-id sequence 100 above the old table's last value. main builds
 * the old and new table names from the id schemas and region and runs the address pass before the
 * admin pass. Each pass starts the shared TGDBConnector and closes it in its finally block, so the
 * two passes run one after the other, each with its own connection.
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
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * <pre>
 * Tool for generating TnGeo address/admin sub ids by reusing the addr_hashcodes/unidb_ids in previous tngeo build.
 * </pre>
 */
public class IDUpdateTool {
  /**
   * Shared by both passes and main for progress and error reporting.
   */
  private static Logger log4j = Logger.getLogger(IDUpdateTool.class);

  /**
   * A blank countryString or "all" processes every country found in the old schema, while a
   * semicolon-separated list processes only the entries TnGeoCountry.parse accepts.
   */
  public static void generateAddrIDTable(String oldTgeoSchema, String oldAddrIdTable,
      String newAddrIdTable, String countryString) {
    // If the connection cannot start, nothing is read or written and the sequence is left
    // untouched.
    if (!TGDBConnector.getInstance().start()) {
      log4j.error("Can not connect the database " + DBConfiguration.getInstance().getDBUrl());
      return;
    }
    try {
      Connection connection = TGDBConnector.getInstance().getConnection();
      List<TnGeoCountry> listOfCountries = new ArrayList<>();
      if (StringUtils.isBlank(countryString) || StringUtils
          .equalsIgnoreCase(countryString, "all")) {
        listOfCountries = TnGeoDBUtils
            .getCountriesFromDB(connection, null, "", oldTgeoSchema);
      }
      else {
        String[] splits = StringUtils.split(countryString, ";");
        for (String s : splits) {
          TnGeoCountry country = TnGeoCountry.parse(s);
          // Unrecognised country codes are dropped without any log message.
          if (country != null) {
            listOfCountries.add(country);
          }
        }
      }
      for (TnGeoCountry country : listOfCountries) {
        log4j.info("loading record for country : " + country.getIso3Name());
        // The tracker is switched per country before that country's rows are read.
        ProcessTracker.getInstance().setCurrentTracker(country);

        String countryTable = country.getIso3Name() + "_addr_compact";
        String selectAddrCompact = "select id from " + oldTgeoSchema + "." + countryTable;
        ResultSet rs = null;
        Statement statement = connection.createStatement();
        // The fetch size hints that the driver should pull ids 1000 at a time rather than the
        // whole table at once.
        statement.setFetchSize(1000);
        rs = statement.executeQuery(selectAddrCompact);

        // load all ids of the country.
        List<Integer> idList = new ArrayList<>(500000);
        int count = 0;
        while (rs.next()) {
          // Progress is printed every 10000 ids, with a carriage return so each update overwrites
          // the same console line.
          if (count % 10000 == 0) {
            System.out.print("Loading ids " + count + "\r");
          }
          count++;
          idList.add(rs.getInt(1));
        }
        // This map spans the whole country, so a hash code repeated in a later bucket is still
        // caught as a duplicate.
        Map<BigDecimal, Integer> hashCodeIDMap = new HashMap<>(count);
        // Split the ids into buckets.
        List<List<Integer>> buckets = TnGeoCollectionUtils.splitToBuckets(idList, 1000);
        for (List<Integer> bucket : buckets) {
          String query = "select * from " + oldTgeoSchema + "." + country.getIso3Name()
              + "_addr_compact where id in ( " + StringUtils.join(bucket, ",") + ")";
          // Running a new query on the same Statement closes its previous result set, which is why
          // all ids were fully read into idList first.
          ResultSet addrRecordRS = statement.executeQuery(query);
          // Collects only this bucket's sub id to hash code pairs, so each bucket is written and
          // released before the next one is read.
          Map<Integer, BigDecimal> memMap = new HashMap<>(1000);
          while (addrRecordRS.next()) {
            // read the compact record from base table.
            TnGeoAddressRecord record =
                new TnGeoAddressRetriever(TnGeoAddressTableMode.COMPACT).retrieve(addrRecordRS);
            // For example, a tngeo id of 100000123 gives an address sub id of 123.
            BigDecimal addrId = record.getTngeoId().subtract(new BigDecimal(100000000));
            long addrHashcode = record.getIdHashCode();
            // The first record with a given hash code keeps it; any later record with the same
            // hash is logged and not inserted.
            if (hashCodeIDMap.containsKey(new BigDecimal(addrHashcode))) {
              log4j.error(
                  "Duplicated hash code : " + addrId + " and " + hashCodeIDMap.get(new
                      BigDecimal(addrHashcode)));
              continue;
            }
            hashCodeIDMap.put(new BigDecimal(addrHashcode), addrId.intValue());
            memMap.put(addrId.intValue(), new BigDecimal(addrHashcode));
          }
          // writeToDB prints SQL errors and does not rethrow them, so a failed bucket does not
          // stop the remaining buckets.
          writeToDB(newAddrIdTable, memMap, connection);
          // count is reused as the number of ids still to process and falls to zero after the last
          // bucket.
          count = count - bucket.size();
          log4j.info("Remaining " + count);
        }
      }
      // This runs once after all countries, reading the old table's sequence, which is named after
      // the table plus "_tngeo_sub_id_seq".
      String sequenceQuery = "SELECT last_value FROM " + oldAddrIdTable + "_tngeo_sub_id_seq;";
      ResultSet rs = null;
      rs = connection.createStatement().executeQuery(sequenceQuery);
      // If the query returns no row, the value stays at Integer.MIN_VALUE before the 100 is added.
      int newStartID = Integer.MIN_VALUE;
      while (rs.next()) {
        newStartID = rs.getInt(1);
      }
      // For example, an old last_value of 5000 restarts the new sequence at 5100, leaving a gap of
      // 100 above every id carried over.
      newStartID = newStartID + 100;
      String alterSequenceQuery =
          "alter SEQUENCE " + newAddrIdTable + "_tngeo_sub_id_seq RESTART WITH " + newStartID;
      connection.createStatement().executeUpdate(alterSequenceQuery);

    }
    catch (DBConnectionException e) {
      e.printStackTrace();
    }
    catch (SQLException e) {
      e.printStackTrace();
    }
    catch (RecordParsingException e) {
      e.printStackTrace();
    }
    catch (StumblingException e) {
      e.printStackTrace();
    }
    finally {
      // Closing here lets the next pass call start() on the singleton again.
      TGDBConnector.getInstance().close();
    }
  }

  /**
   * Same flow as the address pass, but over the "_admin_center_compact" tables, with an offset of
   * 1000 and a per-country id list presized for 100000 entries.
   */
  public static void generateAdminIDTable(String oldTgeoSchema, String oldAdminIdTable,
      String newAdminIdTable, String countryString) {
    if (!TGDBConnector.getInstance().start()) {
      log4j.error("Can not connect the database " + DBConfiguration.getInstance().getDBUrl());
      return;
    }
    try {
      Connection connection = TGDBConnector.getInstance().getConnection();
      List<TnGeoCountry> listOfCountries = new ArrayList<>();
      if (StringUtils.isBlank(countryString) || StringUtils
          .equalsIgnoreCase(countryString, "all")) {
        listOfCountries = TnGeoDBUtils
            .getCountriesFromDB(connection, null, "", oldTgeoSchema);
      }
      else {
        String[] splits = StringUtils.split(countryString, ";");
        for (String s : splits) {
          TnGeoCountry country = TnGeoCountry.parse(s);
          if (country != null) {
            listOfCountries.add(country);
          }
        }
      }
      for (TnGeoCountry country : listOfCountries) {
        log4j.info("Starting loading admin center for country : " + country.getIso3Name());
        ProcessTracker.getInstance().setCurrentTracker(country);
        String countryTable = country.getIso3Name() + "_admin_center_compact";
        String selectAddrCompact = "select id from " + oldTgeoSchema + "." + countryTable;
        ResultSet rs = null;
        Statement statement = connection.createStatement();
        statement.setFetchSize(1000);
        rs = statement.executeQuery(selectAddrCompact);
        // load all ids of the country.
        List<Integer> idList = new ArrayList<>(100000);
        int count = 0;
        while (rs.next()) {
          if (count % 10000 == 0) {
            System.out.print("Loading ids " + count + "\r");
          }
          count++;
          idList.add(rs.getInt(1));
        }
        Map<BigDecimal, Integer> hashCodeIDMap = new HashMap<>(count);
        // Split the ids into buckets.
        List<List<Integer>> buckets = TnGeoCollectionUtils.splitToBuckets(idList, 1000);
        for (List<Integer> bucket : buckets) {
          Map<Integer, BigDecimal> memMap = new HashMap<>(1000);
          String query = "select * from " + oldTgeoSchema + "." + country.getIso3Name()
              + "_admin_center_compact where id in ( " + StringUtils.join(bucket, ",") + " )";
          ResultSet adminRecordRS = statement.executeQuery(query);
          while (adminRecordRS.next()) {
            TnGeoAdminCenterRecord adminRecord =
                new TnGeoAdminCenterRetriever(TnGeoAddressTableMode.COMPACT)
                    .retrieve(adminRecordRS);
            // For example, a tngeo id of 1500 gives a sub id of 500.
            BigDecimal unidbId =
                adminRecord.getTngeoId().subtract(new BigDecimal(1000));
            long adminidHashcode = adminRecord.getIdHashCode();
            if (hashCodeIDMap.containsKey(new BigDecimal(adminidHashcode))) {
              log4j.error(
                  "Duplicated hash code : " + unidbId + " and " + hashCodeIDMap.get(new
                      BigDecimal(adminidHashcode)));
              continue;
            }
            hashCodeIDMap.put(new BigDecimal(adminidHashcode), unidbId.intValue());
            memMap.put(unidbId.intValue(), new BigDecimal(adminidHashcode));
          }
          // Inserts into the unidb_id column rather than addr_hashcode, using the admin record's
          // id hash code as the value.
          writeToAdminDB(newAdminIdTable, memMap, connection);
          count = count - bucket.size();
          log4j.info("Remaining " + count);
        }
      }
      // The new sequence is restarted the same way as in the address pass, 100 above the old admin
      // table's last value.
      String sequenceQuery = "SELECT last_value FROM " + oldAdminIdTable + "_tngeo_sub_id_seq;";
      ResultSet rs = null;
      rs = connection.createStatement().executeQuery(sequenceQuery);
      int newStartID = Integer.MIN_VALUE;
      while (rs.next()) {
        newStartID = rs.getInt(1);
      }
      newStartID = newStartID + 100;
      String alterSequenceQuery =
          "alter SEQUENCE " + newAdminIdTable + "_tngeo_sub_id_seq RESTART WITH " + newStartID;
      connection.createStatement().executeUpdate(alterSequenceQuery);
    }
    catch (DBConnectionException e) {
      e.printStackTrace();
    }
    catch (SQLException e) {
      e.printStackTrace();
    }
    catch (RecordParsingException e) {
      e.printStackTrace();
    }
    catch (StumblingException e) {
      e.printStackTrace();
    }
    finally {
      TGDBConnector.getInstance().close();
    }
  }

  /**
   * Issues one INSERT per map entry, writing the hash code to addr_hashcode and the sub id to
   * tngeo_sub_id, in HashMap iteration order. The first SQL error stops the rest of this bucket
   * and is only printed. The statement is closed in every case.
   */
  private static void writeToDB(String tableName, Map<Integer, BigDecimal> idHashCodeMap,
      Connection connection) {
    Statement statement = null;
    try {
      statement = connection.createStatement();
      for (Map.Entry<Integer, BigDecimal> entry : idHashCodeMap.entrySet()) {
        statement.executeUpdate("insert into " + tableName
            + " (addr_hashcode, tngeo_sub_id) values ("
            + entry.getValue() + ", " + entry.getKey() +")");
      }
    }
    catch (SQLException e) {
      e.printStackTrace();
    }
    finally {
      try {
        if (statement != null) {
          statement.close();
        }
      }
      catch (SQLException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Same as writeToDB, but the hash code goes into the unidb_id column of the admin id table.
   */
  private static void writeToAdminDB(String tableName, Map<Integer, BigDecimal> idHashCodeMap,
      Connection connection) {
    Statement statement = null;
    try {
      statement = connection.createStatement();
      for (Map.Entry<Integer, BigDecimal> entry : idHashCodeMap.entrySet()) {
        statement.executeUpdate("insert into " + tableName
            + " (unidb_id, tngeo_sub_id) values ("
            + entry.getValue() + ", " + entry.getKey() +")");
      }
    }
    catch (SQLException e) {
      e.printStackTrace();
    }
    finally {
      try {
        if (statement != null) {
          statement.close();
        }
      }
      catch (SQLException e) {
        e.printStackTrace();
      }
    }
  }

  public static void main(String[] args) {

    log4j.info("***************************************************************************");
    log4j.info("*             Starting a database process                                 *");
    log4j.info("***************************************************************************");
    // With no arguments, only the banner is logged and nothing runs.
    if (!ArrayUtils.isNotEmpty(args)) {
      return;
    }

    CommandLineParser parser = new BasicParser();
    Options options = new Options();
    options.addOption("ts", "tngeo_schema", true, "the TnGeo schema.");
    options.addOption("ois", "old_id_schema", true, "the old id schema.");
    options.addOption("nis", "new_id_schema", true, "the new id schema.");
    options.addOption("re", "region", true, "the region.");
    options.addOption("ctr", "countries", true, "the countries.");
    CommandLine line = null;
    try {
      line = parser.parse(options, args);
      String tgeoSchema = "";
      String oldIdSchema = "";
      String newIdSchema = "";
      String region = "";
      String countries = "";
      if (line.hasOption("tngeo_schema")) {
        tgeoSchema = line.getOptionValue("tngeo_schema");
      }
      if (line.hasOption("old_id_schema")) {
        oldIdSchema = line.getOptionValue("old_id_schema");
      }
      if (line.hasOption("new_id_schema")) {
        newIdSchema = line.getOptionValue("new_id_schema");
      }
      if (line.hasOption("region")) {
        region = line.getOptionValue("region");
      }
      if (line.hasOption("countries")) {
        countries = line.getOptionValue("countries");
      }
      // Region and countries are optional; an empty region yields table names such as
      // "schema._addr_id".
      if (StringUtils.isBlank(tgeoSchema) || StringUtils.isBlank(oldIdSchema) ||
          StringUtils.isBlank(newIdSchema)) {
        log4j.error("Error parameters.");
        return;
      }

      log4j.info("Parameters: " + tgeoSchema + ", " + oldIdSchema + ", " + newIdSchema);
      // Update address sub_id.
      String oldAddrIdTable = oldIdSchema + "." + region + "_addr_id";
      String newAddrIdTable = newIdSchema + "." + region + "_addr_id";
      generateAddrIDTable(tgeoSchema, oldAddrIdTable, newAddrIdTable, countries);

      // Update admin sub_id.
      String oldAdminIdTable = oldIdSchema + "." + region + "_admin_id";
      String newAdminIdTable = newIdSchema + "." + region + "_admin_id";

      // Runs after the address pass regardless of its outcome, because that pass swallows its own
      // errors.
      generateAdminIDTable(tgeoSchema, oldAdminIdTable, newAdminIdTable, countries);

    }
    catch (ParseException e) {
      // An unparseable command line is printed and neither pass runs.
      e.printStackTrace();
    }
  }
}
