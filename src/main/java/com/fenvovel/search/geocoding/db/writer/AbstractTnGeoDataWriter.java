/*
 * Base for writers that store a list of records in a per-country database table. write first has
 * createTable run the subclass's SQL statement on the subclass's connection; only if that succeeds
 * and the list is non-empty does it call tableKeys and then writeTable, returning writeTable's
 * count. Table names join the country's ISO3 name and the base name.
 */
package com.fenvovel.search.geocoding.db.writer;

import com.fenvovel.search.geocoding.db.common.TGDBExecutor;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;

import java.sql.Connection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.Logger;

public abstract class AbstractTnGeoDataWriter<T> implements ITnGeoDataWriter {
  private static Logger logger = Logger.getLogger(AbstractTnGeoDataWriter.class);
  protected TnGeoCountry country;
  protected String schema = "";
  protected String tableName = "";
  protected String tableKeys = "";

  protected AbstractTnGeoDataWriter(TnGeoCountry country, String schema, String tableName) {
    super();
    this.country = country;
    this.schema = schema;
    this.tableName = tableName;
  }

  protected String fullTableName() {
    // For example, schema "geo", ISO3 name "USA" and table "street" give "geo.USA_street".
    return schema + "." + country.getIso3Name() + "_" + tableName;
  }

  protected String tableName() {
    return country.getIso3Name() + "_" + tableName;
  }

  public int write(List<T> records) {
    // The table is created even when records is empty or null; if creation fails, write returns 0
    // before the list is checked.
    boolean readyToCommit = createTable();
    if (!readyToCommit) {
      return 0;
    }

    if (CollectionUtils.isEmpty(records)) {
      return 0;
    }
    // Runs on every write with a non-empty list, always before writeTable.
    tableKeys();
    return writeTable(records);
  }

  protected boolean createTable() {
    boolean readyToCommit = false;
    Connection dbConnection = getConnection();
    String sql = createTableStatement();
    // A false status makes write return 0 without writing.
    boolean status = TGDBExecutor.createTable(dbConnection, sql);
    if (status) {
      readyToCommit = true;
    } else {
      logger.error("Can't create table");
    }
    return readyToCommit;
  }

  protected abstract int writeTable(List<T> elementList);

  protected abstract void tableKeys();

  protected abstract String createTableStatement();

  protected abstract Connection getConnection();
}
