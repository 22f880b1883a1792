/*
 * Loads a classpath properties file that maps each country to a comma-separated list of language
 * codes, and serves those lists through one lazily created shared instance. The constructor reads
 * the file, getProperty fills the map, and getLanguages only reads it.
 */
package com.fenvovel.search.geocoding.db.configuration;

import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AddressLanguagesConfiguration {
    private static Logger logger = Logger.getLogger(AddressLanguagesConfiguration.class);

    private static final String PROPERTIES_FILE = "config/address_languages.properties";

    /**
     * Built on the first getInstance call, not at class load.
     */
    private static AddressLanguagesConfiguration instance = null;

    private Properties props = new Properties();
    private Map<TnGeoCountry, List<String>> languageMap = new HashMap<TnGeoCountry, List<String>>();

    /**
     * Load or parse errors are logged and swallowed, leaving the map empty or partly filled.
     */
    private AddressLanguagesConfiguration() {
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

    public static AddressLanguagesConfiguration getInstance() {
        if (null == instance) {
            instance = new AddressLanguagesConfiguration();
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    private void getProperty() {
        Set<Entry<Object, Object>> set = props.entrySet();
        for (Entry e : set) {
            TnGeoCountry country = TnGeoCountry.parse((String) e.getKey());
            if (country == null) {
                logger.error("Wrong format: " + e.getKey());
                continue;
            }
            // For example "en,fr" gives [en, fr]. An empty value splits to an empty array and is
            // not stored, so that country falls back to the empty list.
            String[] languages = StringUtils.split((String) e.getValue(), ",");
            if (ArrayUtils.isNotEmpty(languages)) {
                // Arrays.asList gives a fixed-size list backed by the split array, which callers
                // receive directly.
                languageMap.put(country, Arrays.asList(languages));
            }
        }
    }

    public List<String> getLanguages(TnGeoCountry country) {
        // Unknown countries get the shared immutable empty list, never null.
        return languageMap.containsKey(country) ? languageMap.get(country) : Collections.EMPTY_LIST;
    }
}
