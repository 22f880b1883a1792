/*
 * Builds lowercase database schema names from continent, product, platform and an optional type,
 * and reads country codes and street accessory keys from a schema's info table. The query methods
 * take a caller-owned Connection, which they never close. They close their own statement and
 * result set, and on SQL errors they log and return the partial list instead of throwing.
 */
package com.fenvovel.search.geocoding.db.api;

import com.fenvovel.address.common.datatype.Continent;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoProduct;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoStreetAccessory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TnGeoAPIUtils {
    private static Logger logger = Logger.getLogger(TnGeoAPIUtils.class);

    /**
     * Any null or blank argument gives "" instead of a partial name.
     */
    public static String generateSchemaName(Continent continent, TnGeoProduct product, String platform) {
        if (continent == null || product == null || StringUtils.isBlank(platform)) {
            return "";
        } else {
            StringBuffer buffer = new StringBuffer();
            buffer.append(product.getName()).append("_geocoder")
                    .append("_").append(continent.name()).append("_").append(platform);
            // Lowercasing covers the whole name, and trim removes outer whitespace only. For
            // example, a product named "Denali", a continent whose name() is NA and the platform
            // "PG" give "denali_geocoder_na_pg".
            return buffer.toString().toLowerCase().trim();
        }
    }

    /**
     * Same layout with "_" plus the type appended, so the type "X" turns the example above into
     * "denali_geocoder_na_pg_x".
     */
    public static String generateSchemaName(Continent continent, TnGeoProduct product, String platform, String type) {
        if (continent == null || product == null || StringUtils.isBlank(platform) || StringUtils.isBlank(type)) {
            return "";
        } else {
            StringBuffer buffer = new StringBuffer();
            buffer.append(product.getName()).append("_geocoder")
                    .append("_").append(continent.name()).append("_").append(platform)
                    .append("_").append(type);
            return buffer.toString().toLowerCase().trim();
        }
    }

    /**
     * If either parse yields null, the null check in the overload returns "".
     */
    public static String generateSchemaName(String continent, String product, String platform) {
        return generateSchemaName(Continent.parse(continent), TnGeoProduct.parse(product), platform);
    }

    public static String generateSchemaName(String continent, String product, String platform, String type) {
        return generateSchemaName(Continent.parse(continent), TnGeoProduct.parse(product), platform, type);
    }

    /**
     * Blank schema or null connection gives an immutable empty list. Otherwise rows keep
     * result-set order, and duplicates are not removed even though the list is named set.
     */
    public static List<TnGeoCountry> getCountries(Connection conn, String dataStoreSchema) {
        if (StringUtils.isBlank(dataStoreSchema) || conn == null) {
            return Collections.emptyList();
        }

        // The schema is concatenated into the SQL, so it must already be a valid schema name such
        // as one from generateSchemaName.
        String sql = "select country from " + dataStoreSchema + ".info";
        List<TnGeoCountry> set = new ArrayList<TnGeoCountry>();
        PreparedStatement stat = null;
        ResultSet result = null;

        try {
            stat = conn.prepareStatement(sql);
            result = stat.executeQuery();
            while (result.next()) {
                String country = result.getString(1);
                // Blank codes are skipped silently. Codes that TnGeoCountry.parse cannot map are
                // logged and skipped, so the list holds only parsed countries.
                if (StringUtils.isNotBlank(country)) {
                    TnGeoCountry co = TnGeoCountry.parse(country);
                    if (co == null){
                        logger.error("Can't recognize country code: " + country);
                    }
                    else {
                        set.add(co);
                    }
                }
            }
        } catch (SQLException e) {
            // Rows added before the failure remain in the returned list.
            logger.error("Can't execute statement: " + sql + ". " + e.getMessage(), e);
        } finally {
            try {
                if (result != null) {
                    result.close();
                }
                if (stat != null) {
                    stat.close();
                }
            } catch (SQLException e) {
                logger.error(e.getMessage(), e);
                // Returns the same list as the normal path; a close failure only adds a log entry.
                return set;
            }
        }

        return set;
    }

    /**
     * streetAccessories must be non-null, because the switch on a null enum throws
     * NullPointerException before any query runs.
     */
    public static List<String> getStreetAccessory(Connection conn, String dataStoreSchema,
                                                  TnGeoCountry country, TnGeoStreetAccessory streetAccessories) {
        if (conn == null || StringUtils.isBlank(dataStoreSchema) || country == null) {
            return Collections.emptyList();
        }

        String access = "";
        switch (streetAccessories) {
            case PREFIX_DIR:
                access = "street_prefix_dirs";
                break;
            case SUFFIX_DIR:
                access = "street_suffix_dirs";
                break;
            case TYPE:
                access = "street_types";
                break;
            default:
                break;
        }
        // Any accessory kind outside the three handled cases leaves access blank and yields an
        // empty list.
        if (StringUtils.isBlank(access)) {
            return Collections.emptyList();
        }

        // Selects the keys of the chosen hstore column through PostgreSQL akeys, restricted to
        // rows whose country equals the country's ISO3 name.
        String sql = "select akeys("+ access + ") from " + dataStoreSchema + ".info where country = '" + country.getIso3Name() + "'";

        PreparedStatement stat = null;
        ResultSet result = null;
        List<String> attrList = new ArrayList<String>();
        try {
            stat = conn.prepareStatement(sql);
            result = stat.executeQuery();
            while (result.next()) {
                // Each row contributes all of its keys in array order. Several rows are
                // concatenated, and duplicates are kept.
                attrList.addAll(Arrays.asList((String[]) result.getArray(1).getArray()));
            }
        } catch (SQLException e) {
            logger.error("Can't execute statement: " + sql + ". " + e.getMessage(), e);
        } finally {
            try {
                if (result != null) {
                    result.close();
                }
                if (stat != null) {
                    stat.close();
                }
            } catch (SQLException e) {
                logger.error(e.getMessage(), e);
                return attrList;
            }
        }

        return attrList;
    }
}
