/*
 * Database helpers for geocoder schemas: they derive a region from a schema name, read the version
 * of the configured current schema, list the countries present in a schema, and check a result set
 * for a column. getCountriesFromDB builds one of two SQL strings from whichever schema name is
 * given, runs it, and parses each returned row into a TnGeoCountry. The other methods work
 * independently of it and of each other.
 */
package com.fenvovel.search.geocoding.db.utils;

import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.TnGeoSchema;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TnGeoDBUtils {
    private static Logger logger = Logger.getLogger(TnGeoDBUtils.class);
    /**
     * Group 1 captures the word characters between the fixed prefix and the geocoder or unidb
     * token, and the whole name must match.
     */
    private final static Pattern SCHEMA_PATTERN = Pattern.compile("^uber_(\\w+)_(geocoder|unidb)_.*$");

    public static String getRegionFromSchema(String schemaName) {
        // A schemaName that does not match the pattern yields an empty string.
        Matcher matcher = SCHEMA_PATTERN.matcher(schemaName);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return "";
    }

    /**
     * Get current schema version from the configured current schema
     */
    public static int getCurrentSchemaVersion() {
        // Returns 0 when no current schema is configured or TnGeoSchema cannot parse it, so that
        // case cannot be told apart from a parsed version of 0.
        String currentSchema = DBConfiguration.getInstance().getGeoCoderCurrentSchema();

        if (StringUtils.isBlank(currentSchema)) {
            return 0;
        }

        TnGeoSchema schema = new TnGeoSchema();
        if (schema.parse(currentSchema)) {
            return schema.getVersion();
        }

        return 0;
    }

    public static List<TnGeoCountry> getCountriesFromDB(Connection sourceConn, Connection destConn, String sourceSchema, String destSchema) {
        List<TnGeoCountry> countries = new ArrayList<>();
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            // A non-blank sourceSchema takes precedence over destSchema; with both blank, an
            // immutable empty list is returned without using either connection.
            if (StringUtils.isNotBlank(sourceSchema)) {
                statement = destConn.prepareStatement(getAllCountriesFromUniDB(sourceSchema));
            } else if (StringUtils.isNotBlank(destSchema)) {
                statement = sourceConn.prepareStatement(getAllCountriesFromTnGeoDB(destSchema));
            } else {
                return Collections.EMPTY_LIST;
            }
            rs = statement.executeQuery();
            // Only column 1 is read: blank values are skipped silently, and codes that
            // TnGeoCountry.parse rejects are logged as errors and skipped.
            while (rs.next()) {
                String countryStr = rs.getString(1);
                if (StringUtils.isNotBlank(countryStr)) {
                    TnGeoCountry country = TnGeoCountry.parse(countryStr);
                    if (country == null) {
                        logger.error("Can't recognize country code: " + countryStr);
                        continue;
                    }
                    countries.add(country);
                }
            }
        } catch (SQLException e) {
            // The SQL is rebuilt only for the log message, and the countries collected before the
            // failure are still returned.
            String sql = StringUtils.isNotBlank(sourceSchema) ? getAllCountriesFromUniDB(sourceSchema)
                    : getAllCountriesFromTnGeoDB(destSchema);
            logger.error("Can't execute statement: " + sql + ". " + e.getMessage());
        } finally {
            // The result set is closed before its statement, and a close failure is logged without
            // discarding the collected countries.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException e) {
                logger.error(e.getMessage());
                return countries;
            }
        }

        return countries;
    }

    private static String getAllCountriesFromUniDB(String sourceSchema) {
        StringBuilder builder = new StringBuilder();
        // Grouping by the iso key of tags returns each distinct value once.
        builder.append("select tags->'iso' from ").append(sourceSchema).append(".relations").append(" group by tags->'iso'");
        return builder.toString();
    }

    private static String getAllCountriesFromTnGeoDB(String destSchema) {
        StringBuilder builder = new StringBuilder();
        // Only info rows whose addr_out is above zero contribute countries.
        builder.append("select country").append(" from ").append(destSchema).append(".info").append(" where addr_out > 0");
        return builder.toString();
    }

    public static boolean hasColumn(ResultSet rs, String columnName) throws SQLException {
        ResultSetMetaData rsmd = rs.getMetaData();
        int columns = rsmd.getColumnCount();
        // JDBC column indexes start at 1, and names are matched against getColumnName with
        // case-sensitive equals.
        for (int x = 1; x <= columns; x++) {
            if (columnName.equals(rsmd.getColumnName(x))) {
                return true;
            }
        }
        return false;
    }
}
