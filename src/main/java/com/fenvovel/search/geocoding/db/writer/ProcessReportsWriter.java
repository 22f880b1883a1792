/*
 * Records per-country processing statistics in one shared table, data_process_reports, inside the
 * given schema. Each CountryTracker contributes one row per logic block tracker, taken in the
 * order sortBlocTrackers returns, with input and output counts, joined details, the elapsed value
 * and a timestamp shared by the whole call. No country is passed to the base class because the
 * table name is fixed and each row's country comes from its tracker.
 */
package com.fenvovel.search.geocoding.db.writer;

import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;
import com.fenvovel.search.geocoding.db.tracker.CountryTracker;
import com.fenvovel.search.geocoding.db.tracker.LogicBlockTracker;
import com.fenvovel.search.geocoding.db.utils.ObjectComparator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ProcessReportsWriter extends AbstractTnGeoDataWriter<CountryTracker> {
  private static Logger logger = Logger.getLogger(ProcessReportsWriter.class);

  public ProcessReportsWriter(String schema) {
    // Country is null because neither tableName nor writeTable uses the inherited country.
    super(null, schema, StringUtils.EMPTY);
  }

  @Override
  protected int writeTable(List<CountryTracker> countryTrackers) {
    // Insert one row per logic block of each country; returns 0 if any insert fails
    PreparedStatement prepStatement = null;
    int arrTotalRowUpdated = 0;
    try {
      Connection dbConnection = getConnection();
      // Seven placeholders, one per name in tableKeys; id is a serial column and is filled by the
      // database.
      prepStatement =
          dbConnection.prepareStatement(
              "INSERT INTO "
                  + fullTableName()
                  + " "
                  + tableKeys
                  + " VALUES "
                  + "(?, ?, ? , ? , ? , ?, ?"
                  + ")");
      // One timestamp for the whole call, so every row from this list of trackers shares tstamp.
      Date date = new Date();
      for (CountryTracker countryTracker : countryTrackers) {
        // Map values are copied into a fresh list for sortBlocTrackers, whose result fixes the row
        // order of blocks within a country.
        for (LogicBlockTracker block :
            ObjectComparator.sortBlocTrackers(
                new ArrayList<>(countryTracker.getBlockTrackerMap().values()))) {
          int idx = 1;
          prepStatement.setString(idx++, countryTracker.getCountry().getName());
          prepStatement.setString(idx++, block.getLogicName().name());
          prepStatement.setInt(idx++, block.getInput());
          prepStatement.setInt(idx++, block.getOutput());
          // Details are joined with semicolons into the single text column, so entries a and b
          // become a;b.
          prepStatement.setString(idx++, StringUtils.join(block.getDetails(), ";"));
          prepStatement.setLong(idx++, block.getElapsed());
          prepStatement.setTimestamp(idx++, new Timestamp(date.getTime()));
          prepStatement.executeUpdate();
          arrTotalRowUpdated++;
        }
      }
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
      return 0;
    }
    return arrTotalRowUpdated;
  }

  @Override
  protected void tableKeys() {
    tableKeys = "(country, task, input, output, details, elapsed, tstamp)";
  }

  @Override
  protected String createTableStatement() {
    // As in the update-terms writer, the string holds create, owner and grant statements separated
    // by semicolons; apart from id, only country is NOT NULL.
    return new StringBuilder()
        .append("CREATE TABLE IF NOT EXISTS ")
        .append(fullTableName())
        .append("\n")
        .append("(\n")
        .append("  id serial NOT NULL,\n")
        .append("  country text NOT NULL,\n")
        .append("  task text,\n")
        .append("  input integer,\n")
        .append("  output integer,\n")
        .append("  details text,\n")
        .append("  elapsed bigint,\n")
        .append("  tstamp timestamp\n")
        .append(") ")
        .append("WITH (\n")
        .append("  OIDS=FALSE\n")
        .append(");\n")
        .append("ALTER TABLE ")
        .append(fullTableName())
        .append("\n")
        .append("  OWNER TO contentwriter;\n")
        .append("GRANT ALL ON TABLE ")
        .append(fullTableName())
        .append(" TO contentwriter;\n")
        .append("GRANT SELECT ON TABLE ")
        .append(fullTableName())
        .append(" TO r_content_ro;\n")
        .toString();
  }

  @Override
  protected String fullTableName() {
    return schema + "." + tableName();
  }

  @Override
  protected String tableName() {
    return "data_process_reports";
  }

  /**
   * Get DB connection
   *
   * @return the connection, or null if it could not be obtained
   */
  @Override
  protected Connection getConnection() {
    Connection dbConnection = null;
    try {
      // A failed connection closes the connector singleton and yields null.
      dbConnection = TGDBConnector.getInstance().getConnection();
    } catch (DBConnectionException e1) {
      TGDBConnector.getInstance().close();
      e1.printStackTrace();
    }
    return dbConnection;
  }
}
