/*
 * Appends update terms, one row each, to a per-country history table whose name depends on whether
 * address or admin center updates are recorded. writeTable builds one INSERT from the column list
 * in tableKeys and nine placeholders, binds each term's fields in that same order, and stamps
 * every row with the time taken once at the start of the call. createTableStatement also sets the
 * table's owner and grants, and getConnection fetches the shared TGDBConnector connection.
 */
package com.fenvovel.search.geocoding.db.writer;

import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoUpdateTerm;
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
import org.apache.log4j.Logger;

public class IncrementTermsWriter extends AbstractTnGeoDataWriter<TnGeoUpdateTerm> {
  private static Logger logger = Logger.getLogger(IncrementTermsWriter.class);
  /**
   * Placeholder count for the INSERT; it has to equal the nine names in tableKeys and the nine
   * setters in writeTable.
   */
  private int column = 9;
  private boolean isAddress = true;

  public IncrementTermsWriter(TnGeoCountry country, String schema, boolean isAddress) {
    // An empty table name is passed up because tableName is overridden to derive the name from the
    // country and isAddress.
    super(country, schema, StringUtils.EMPTY);
    this.isAddress = isAddress;
  }

  @Override
  protected int writeTable(List<TnGeoUpdateTerm> records) {
    // Insert each record as one row; returns 0 if any insert fails
    PreparedStatement prepStatement = null;
    int arrTotalRowUpdated = 0;
    try {
      Connection dbConnection = getConnection();
      List<String> placeHolders = new ArrayList<>(column);
      for (int i = 0; i < column; i++) {
        placeHolders.add("?");
      }
      // id is a serial column left out of tableKeys, so the database assigns it; the statement is
      // prepared once and reused for every record.
      prepStatement =
          dbConnection.prepareStatement(
              "INSERT INTO "
                  + fullTableName()
                  + " "
                  + tableKeys
                  + " VALUES "
                  + "("
                  + StringUtils.join(placeHolders, ",")
                  + ")");
      // Taken once, so all rows written by one call share the same tstamp.
      Date date = new Date();
      for (TnGeoUpdateTerm update : records) {
        int idx = 1;
        prepStatement.setBigDecimal(idx++, update.getTnGeoId());
        prepStatement.setBigDecimal(idx++, update.getUniDBId());
        prepStatement.setBigDecimal(idx++, update.getSpaceId());
        // Status is stored as its getValue text, while updateCode is stored as its enum constant
        // name.
        prepStatement.setString(idx++, update.getUpdateStatus().getValue());
        prepStatement.setString(idx++, update.getUpdateCode().name());
        prepStatement.setString(idx++, update.getPrevious());
        prepStatement.setString(idx++, update.getCurrent());
        prepStatement.setFloat(idx++, update.getDiff());
        prepStatement.setTimestamp(idx++, new Timestamp(date.getTime()));
        prepStatement.executeUpdate();
        arrTotalRowUpdated++;
      }
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
      return 0;
    }
    return arrTotalRowUpdated;
  }

  @Override
  protected void tableKeys() {
    tableKeys =
        "(TnGeoID, UniDBID, space_id, status, updateCode, previous, current, diff, tstamp)";
  }

  @Override
  protected String createTableStatement() {
    // Returns several semicolon-separated statements, the table creation, an owner change to
    // contentwriter and grants for contentwriter and r_content_ro, so whatever runs it has to
    // accept multiple statements in one string.
    return new StringBuilder()
        .append("CREATE TABLE IF NOT EXISTS ")
        .append(fullTableName())
        .append("\n")
        .append("(\n")
        .append("  id serial NOT NULL,\n")
        .append("  TnGeoID bigint ,\n")
        .append("  UniDBID bigint,\n")
        .append("  space_id bigint,\n")
        .append("  status text,\n")
        .append("  updateCode text,\n")
        .append("  previous text,\n")
        .append("  current text,\n")
        .append("  diff float,\n")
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
    if (isAddress) {
      // The ISO3 code is lowercased, so for USA the address table is usa_addr_updates and the
      // admin one usa_admin_center_updates.
      return country.getIso3Name().toLowerCase() + "_addr_updates";
    } else {
      return country.getIso3Name().toLowerCase() + "_admin_center_updates";
    }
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
      // On a DBConnectionException the connector singleton is closed and null is returned.
      dbConnection = TGDBConnector.getInstance().getConnection();
    } catch (DBConnectionException e1) {
      TGDBConnector.getInstance().close();
      e1.printStackTrace();
    }
    return dbConnection;
  }
}
