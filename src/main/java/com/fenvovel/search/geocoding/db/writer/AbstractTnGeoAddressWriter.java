/*
 * Describes the per-country address table: its insert column list, its CREATE TABLE statement, and
 * how a connection is fetched from the shared TGDBConnector. The column list in tableKeys follows
 * the created table's column order, with id first and tngeo_id last.
 */
package com.fenvovel.search.geocoding.db.writer;

import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;

import java.sql.Connection;
import java.util.List;

import org.apache.log4j.Logger;

public class AbstractTnGeoAddressWriter extends AbstractTnGeoDataWriter<TnGeoAddressRecord> {
  private static Logger logger = Logger.getLogger(AbstractTnGeoAddressWriter.class);

  public AbstractTnGeoAddressWriter(TnGeoCountry country, String schema, String tableName) {
    super(country, schema, tableName);
  }

  @Override
  public int writeTable(List<TnGeoAddressRecord> elementList) {
    return 0;
  }

  @Override
  protected void tableKeys() {
    // Lists all fourteen columns of the table created below in the same order, including id, which
    // has no default and so has to be supplied on insert.
    tableKeys =
        "(id, door_range, address_points, street_names, country, state, county, city, locality, "
            + "sub_locality, neighbourhood, postal_code, intersected_way_ids, tngeo_id)";
  }

  @Override
  protected String createTableStatement() {
    // The hstore columns need the PostgreSQL hstore extension in the target database. The primary
    // key constraint is named pk_ plus the bare table name without the schema, while the table
    // itself is created under fullTableName.
    return new StringBuilder()
        .append("CREATE TABLE IF NOT EXISTS ")
        .append(fullTableName())
        .append("\n")
        .append("(\n")
        .append("  id bigint NOT NULL,\n")
        .append("  door_range text,\n")
        .append("  address_points hstore,\n")
        .append("  street_names hstore,\n")
        .append("  country hstore,\n")
        .append("  state hstore,\n")
        .append("  county hstore,\n")
        .append("  city hstore,\n")
        .append("  locality hstore,\n")
        .append("  sub_locality hstore,\n")
        .append("  neighbourhood hstore,\n")
        .append("  postal_code text,\n")
        .append("  intersected_way_ids text,\n")
        .append("  tngeo_id bigint,\n")
        .append("  CONSTRAINT pk_")
        .append(tableName())
        .append(" PRIMARY KEY (id)")
        .append(")")
        .toString();
  }

  @Override
  protected Connection getConnection() {
    Connection dbConnection = null;
    try {
      // On a connection failure the connector singleton is closed and null is returned, so callers
      // receive a null connection.
      dbConnection = TGDBConnector.getInstance().getConnection();
    } catch (DBConnectionException e1) {
      TGDBConnector.getInstance().close();
      e1.printStackTrace();
    }
    return dbConnection;
  }
}
