/*
 * Loads a classpath properties file that maps each country to a pair of integer IDs, and serves
 * them through one shared instance. The constructor reads the file, and getProperty splits each
 * value into an address ID and an admin ID, which go into two maps keyed by the same country. The
 * lookup methods read only those maps and return Integer.MIN_VALUE for any country not loaded.
 */
package com.fenvovel.search.geocoding.db.configuration;

import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.utils.TnGeoCollectionUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AddressIDConfiguration {
    private static Logger logger = Logger.getLogger(AddressIDConfiguration.class);

    private static final String PROPERTIES_FILE = "config/address_id.properties";

    /**
     * Created eagerly when the class loads, so getInstance finds it already set.
     */
    private static AddressIDConfiguration instance = new AddressIDConfiguration();

    private Map<TnGeoCountry, Integer> addressIDsMap = new HashMap<TnGeoCountry, Integer>();
    private Map<TnGeoCountry, Integer> adminIDsMap = new HashMap<TnGeoCountry, Integer>();

    private Properties props = new Properties();

    /**
     * Any failure is logged and swallowed, such as a missing resource, which makes Properties.load
     * throw on a null stream. The instance still exists but may hold no IDs, or only those parsed
     * before the failure.
     */
    private AddressIDConfiguration() {
        InputStream in = null;
        try {
            logger.info("Reading " + PROPERTIES_FILE);
            in = getClass().getClassLoader().getResourceAsStream(PROPERTIES_FILE);
            props.load(in);
            getProperty();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    public static AddressIDConfiguration getInstance() {
        if (null == instance) {
            instance = new AddressIDConfiguration();
        }
        return instance;
    }

    /**
     * Each key must parse as a country and each value must split on "|" into two parts. For
     * example "12|34" stores address ID 12 and admin ID 34. A bad entry is logged and skipped, but
     * a non-numeric part throws out of the whole loop.
     */
    private void getProperty() {
        Set<Entry<Object, Object>> set = props.entrySet();
        for (Entry<Object, Object> e : set) {
            TnGeoCountry country = TnGeoCountry.parse((String) e.getKey());
            if (country == null) {
                logger.error("Wrong format: " + e.getKey());
                continue;
            }
            String[] strs = StringUtils.split((String) e.getValue(), "|");
            if (!TnGeoCollectionUtils.isSpecifiedLengthArray(strs, 2)) {
                logger.error("Wrong format: " + e.getValue());
                continue;
            }
            addressIDsMap.put(country, Integer.parseInt(strs[0]));
            adminIDsMap.put(country, Integer.parseInt(strs[1]));
        }
    }

    /**
     * Missing or null countries yield Integer.MIN_VALUE rather than null.
     */
    public int getAddressID(TnGeoCountry country) {
        return addressIDsMap.containsKey(country) ? addressIDsMap.get(country) : Integer.MIN_VALUE;
    }

    public int getAdminID(TnGeoCountry country) {
        return adminIDsMap.containsKey(country) ? adminIDsMap.get(country) : Integer.MIN_VALUE;
    }
}
