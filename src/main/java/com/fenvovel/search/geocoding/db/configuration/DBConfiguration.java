/*
 * Reads key-value settings from the classpath resource config/config.properties once and serves
 * them to the rest of the geocoding build as typed values: strings, integers with defaults,
 * booleans, BigDecimal IDs, and lists of countries or admin types parsed from delimited strings. A
 * single lazily created instance holds the loaded Properties. When commandMode is on, schema names
 * and several pipeline step flags come from the Commander singleton instead of the file.
 * getCountries can fall back to querying the databases through TGDBConnector and TnGeoDBUtils, and
 * it caches that result in a static list shared by every caller. Call setCommandMode before
 * reading command-dependent values, because each getter checks the flag at call time.
 */
package com.fenvovel.search.geocoding.db.configuration;

import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminType;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.lobby.Commander;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;
import com.fenvovel.search.geocoding.db.utils.TnGeoCollectionUtils;
import com.fenvovel.search.geocoding.db.utils.TnGeoDBUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DBConfiguration {
    /**
     * Static, so the constructor can log before any instance exists.
     */
    private static Logger logger = Logger.getLogger(DBConfiguration.class);
    private static final String PROPERTIES_FILE = "config/config.properties";
    private static final String DB_URL = "url";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String UNIDB_URL = "unidb_url";
    private static final String UNIDB_USERNAME = "unidb_username";
    private static final String UNIDB_PASSWORD = "unidb_password";
    private static final String UNIDB_DATABASE = "unidb_database";
    private static final String COUNTRIES = "countries";
    private static final String GENERATE_ADDRESS = "generate_address";
    private static final String GENERATE_ADMIN = "generate_admin";
    /**
     * Holder for the lazily created singleton returned by getInstance.
     */
    private static DBConfiguration instance = null;
    /**
     * When true, getters such as getUniDBCurrentSchema, loadPBF and createIncrementalDB consult
     * Commander instead of the properties file. It defaults to false, so file values apply until
     * setCommandMode(true) is called.
     */
    private boolean commandMode = false;
    private Properties props;
    private String region = null;
    private String preDataVersion = null;
    private String curDataVersion = null;
    /**
     * Static cache for the country list read from the databases by getCountries. It is filled only
     * when it is empty, so an empty result from the query is fetched again on the next call.
     */
    private static List<TnGeoCountry> countriesFromDB = new ArrayList<>();

    /**
     * Any exception while locating or loading the resource is logged and swallowed. props then
     * holds only what was read before the failure, possibly nothing, so every getter falls back to
     * its default: "" for strings, false for booleans, or the given default for integers.
     */
    protected DBConfiguration() {
        this.props = new Properties();
        InputStream in = null;
        try {
            logger.info("Reading " + PROPERTIES_FILE);
            in = getClass().getClassLoader().getResourceAsStream(PROPERTIES_FILE);
            props.load(in);
            try {
                // Logs only the base url value, never the credential keys.
                logger.info("url = " + props.getProperty(DB_URL));
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            // closeQuietly runs whether the load succeeded or not, so the stream is closed even
            // after a partial read.
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * The first call builds the instance and reads the properties file. Later calls return that
     * same object, so changes to the file after that point are not seen.
     */
    public static DBConfiguration getInstance() {
        if (null == instance) {
            instance = new DBConfiguration();
        }
        return instance;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setCurrentVersion(String curDataVersion) {
        this.curDataVersion = curDataVersion;
    }

    public void setPreviousVersion(String preDataVersion) {
        this.preDataVersion = preDataVersion;
    }

    /**
     * No default applies here: a missing or non-numeric "threads" value makes Integer.parseInt
     * throw NumberFormatException.
     */
    public int getThreads() {
        return Integer.parseInt(getProperty("threads"));
    }

    public String getUniDBPreviousSchema() {
        return getProperty("previous_unidb_schema");
    }

    /**
     * Command mode takes the previous schema from Commander and ignores previous_tngeodb_schema in
     * the file.
     */
    public String getGeoCoderPreviousSchema() {
        if (commandMode) {
            return Commander.getInstance().getPreviousTnGeoSchema();
        } else {
            return getProperty("previous_tngeodb_schema");
        }
    }

    /**
     * This tolerance and the three after it fall back to fixed defaults when the key is blank: 50,
     * 50, 50 and 500 for admin centers. A non-numeric value still throws NumberFormatException.
     */
    public int getShapePointTolerance() {
        return this.getIntegerProperty("shape_point_tolerance", 50);
    }

    public int getAddressPointTolerance() {
        return this.getIntegerProperty("address_point_tolerance", 50);
    }

    public int getIntersectionPointTolerance() {
        return this.getIntegerProperty("intersection_point_tolerance", 50);
    }

    public int getAdminCenterPointTolerance() {
        return this.getIntegerProperty("admin_center_tolerance", 500);
    }

    /**
     * Any result of zero or less becomes 1. For example, a missing key reads as 0 and returns 1,
     * and -4 also returns 1, so at least one loader thread is always requested.
     */
    public int getWayLoaderThreads() {
        int threads = this.getIntegerProperty("generate_address_threads");
        return threads > 0 ? threads : 1;
    }

    public String getUniDBCurrentSchema() {
        if (commandMode) {
            return Commander.getInstance().getUnidbSchema();
        } else {
            return getProperty("current_unidb_schema");
        }
    }

    public String getGeoCoderCurrentSchema() {
        if (commandMode) {
            return Commander.getInstance().getTngeoSchema();
        } else {
            return getProperty("current_tngeodb_schema");
        }
    }

    public String getCommonSchema() {
        return getProperty("common_schema");
    }

    /**
     * Missing keys read as the empty string, never null, so callers can concatenate or compare
     * without null checks.
     */
    private String getProperty(String property) {
        return props.getProperty(property, "");
    }

    /**
     * Blank means false. Otherwise Boolean.parseBoolean returns true only for "true" in any letter
     * case, so "yes" or "1" also read as false.
     */
    private boolean getBooleanProperty(String property) {
        String value = props.getProperty(property, "");
        if (StringUtils.isBlank(value)) {
            return false;
        }
        return Boolean.parseBoolean(value);
    }

    /**
     * Blank reads as 0. Surrounding spaces or non-digits make Integer.parseInt throw
     * NumberFormatException, which is not caught here.
     */
    private int getIntegerProperty(String property) {
        String value = props.getProperty(property, "");
        if (StringUtils.isBlank(value)) {
            return 0;
        }
        return Integer.parseInt(value);
    }

    private int getIntegerProperty(String property, int defaultValue) {
        String value = props.getProperty(property, "");
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }
        return Integer.parseInt(value);
    }

    /**
     * Joins the base url and the database name with a slash. For example, url "U" and database "D"
     * give "U/D". If both keys are missing the result is just "/". getUniDBUrl and getCommonDBUrl
     * build their URLs the same way from their own keys.
     */
    public String getDBUrl() {
        return getProperty(DB_URL) + "/" + getProperty("database");
    }

    public String getUniDBUrl() {
        return getProperty(UNIDB_URL) + "/" + getProperty(UNIDB_DATABASE);
    }

    public String getCommonDBUrl() {
        return getProperty("common_url") + "/" + getProperty("common_database");
    }

    public String getDatabaseName() {
        return getProperty("database");
    }

    public String getUniDBDatabaseName() {
        return getProperty(UNIDB_DATABASE);
    }

    public String getUniDBUsername() {
        return getProperty(UNIDB_USERNAME);
    }

    public String getUniDBPassword() {
        return getProperty(UNIDB_PASSWORD);
    }

    public String getUsername() {
        return getProperty(USERNAME);
    }

    public String getCommonUsername() {
        return getProperty("common_username");
    }

    public String getPassword() {
        return getProperty(PASSWORD);
    }

    public String getCommonPassword() {
        return getProperty("common_password");
    }

    public String getReaderUsername() {
        return getProperty("username_reader");
    }

    public String getReaderPassword() {
        return getProperty("password_reader");
    }

    public boolean generateAddress() {
        return this.getBooleanProperty(GENERATE_ADDRESS);
    }

    public boolean generateAdmin() {
        return this.getBooleanProperty(GENERATE_ADMIN);
    }

    public boolean generateUnCompactTable() {
        return this.getBooleanProperty("write_uncompact_table");
    }

    public boolean generateRampIntersection() {
        return this.getBooleanProperty("generate_ramp_intersection");
    }

    public boolean generateRoundabout() {
        return this.getBooleanProperty("generate_roundabout_intersection");
    }

    public boolean generateCompactTable() {
        return this.getBooleanProperty("write_compact_table");
    }

    /**
     * In command mode the load_pbf property is ignored. Loading happens only when Commander asks
     * to process the PBF and also supplies a non-blank UniDB schema.
     */
    public boolean loadPBF() {
        if (commandMode) {
            if (!Commander.getInstance().isProcessPBF()) {
                return false;
            }
            if (StringUtils.isBlank(Commander.getInstance().getUnidbSchema())) {
                return false;
            }
            return true;
        } else {
            return this.getBooleanProperty("load_pbf");
        }
    }

    /**
     * In command mode a blank Commander UniDB schema vetoes the step. Otherwise, in either mode,
     * the create_tngeo_db property decides.
     */
    public boolean createTnGeoDB() {
        if (commandMode) {
            if (StringUtils.isBlank(Commander.getInstance().getUnidbSchema())) {
                return false;
            }
        }
        return this.getBooleanProperty("create_tngeo_db");
    }

    /**
     * Both createTnGeoDB and generate_admin_boundary must be true, so this step also inherits the
     * command-mode schema veto.
     */
    public boolean generateAdminBoundary() {
        return createTnGeoDB() && this.getBooleanProperty("generate_admin_boundary");
    }

    public boolean cleanBoundaryArray() {
        return this.getBooleanProperty("clean_boundary_array");
    }

    /**
     * In command mode the step runs only when Commander names a previous TnGeo schema, and
     * create_incremental_db is not read.
     */
    public boolean createIncrementalDB() {
        if (commandMode) {
            if (StringUtils.isNotBlank(Commander.getInstance().getPreviousTnGeoSchema())) {
                return true;
            } else {
                return false;
            }
        } else {
            return this.getBooleanProperty("create_incremental_db");
        }
    }

    public boolean migratePublicTables() {
        return this.getBooleanProperty("migrate_public_tables");
    }

    /**
     * Uses the same veto as createTnGeoDB: a blank Commander UniDB schema in command mode returns
     * false before pbf_process is read.
     */
    public boolean processPBF() {
        if (commandMode) {
            if (StringUtils.isBlank(Commander.getInstance().getUnidbSchema())) {
                return false;
            }
        }
        return this.getBooleanProperty("pbf_process");
    }

    public boolean downloadPBF() {
        return this.getBooleanProperty("download_pbf");
    }

    public boolean createSchemas() {
        return this.getBooleanProperty("create_schemas");
    }

    public boolean refillPublicTables() {
        return this.getBooleanProperty("refill_public_tables");
    }

    public boolean generateIncrementalAddress() {
        return this.getBooleanProperty("incremental_address");
    }

    public boolean generateIncrementalAdmin() {
        return this.getBooleanProperty("incremental_admin");
    }

    /**
     * Follows the same pattern as loadPBF: in command mode both Commander's pre-process flag and a
     * non-blank UniDB schema are required, and unidb_preprocess is ignored.
     */
    public boolean preprocessUniDB() {
        if (commandMode) {
            if (!Commander.getInstance().isPreProcessUniDB()) {
                return false;
            }
            if (StringUtils.isBlank(Commander.getInstance().getUnidbSchema())) {
                return false;
            }
            return true;
        } else {
            return this.getBooleanProperty("unidb_preprocess");
        }
    }

    public boolean preProcessAddressPoint() {
        return this.getBooleanProperty("preprocess_address_point");
    }

    public boolean preProcessAdminCenter() {
        return this.getBooleanProperty("preprocess_admin_center");
    }

    public boolean splitWays() {
        return this.getBooleanProperty("preprocess_country_ways");
    }

    public boolean indexAddressTable() {
        return this.getBooleanProperty("preprocess_index_address_table");
    }

    public boolean cleanIntermediateData() {
        return this.getBooleanProperty("clean_intermediate_data");
    }

    public boolean isDebug() {
        return this.getBooleanProperty("debug_flag");
    }

    /**
     * The literal text "null" in any case maps to a real null. A missing key returns "" instead,
     * so callers see two different "no value" results.
     */
    public String getDebugWayIDs() {
        String wayIDs = this.getProperty("debug_specific_way");
        if (StringUtils.equalsIgnoreCase(wayIDs, "null")) {
            return null;
        }
        return wayIDs;
    }

    /**
     * "null" or blank gives BigDecimal.ZERO, which acts as the no-track value. Any other text must
     * be a plain number, or new BigDecimal throws NumberFormatException.
     */
    public BigDecimal getTrackWayID() {
        String wayID = this.getProperty("track_way");
        if (StringUtils.equalsIgnoreCase(wayID, "null") || StringUtils.isBlank(wayID)) {
            return BigDecimal.ZERO;
        } else {
            return new BigDecimal(wayID);
        }
    }

    public String getOsmosisPath() {
        return this.getProperty("osmosis_path");
    }

    public String getScriptsPath() {
        return this.getProperty("scripts");
    }

    public String getPBFPath() {
        return this.getProperty("pbf_path");
    }

    public String getPBFURL() {
        return this.getProperty("pbf_url");
    }

    /**
     * The value is a comma-separated list, such as "12,34", which becomes the set {12, 34};
     * duplicate IDs collapse to one entry. A blank value, a value of only commas, or "null"
     * returns null rather than an empty set, so callers must check for null. Tokens are not
     * trimmed, so "12, 34" throws NumberFormatException on " 34".
     */
    public Set<BigDecimal> getSpecifiedJobIDs() {
        String jobIDString = this.getProperty("debug_specific_area");
        String[] jobIDArray = StringUtils.split(jobIDString, ",");
        if (ArrayUtils.isEmpty(jobIDArray) || StringUtils.equalsIgnoreCase(jobIDString, "null")) {
            return null;
        }
        Set<BigDecimal> jobIDs = new HashSet<>();
        for (String jobID : jobIDArray) {
            jobIDs.add(new BigDecimal(jobID));
        }
        return jobIDs;
    }

    /**
     * The value has the form "AAA:x;BBB:y", with entries separated by ';' and each entry split on
     * ':' into an ISO3 name and a level. The first entry whose name matches country.getIso3Name(),
     * ignoring case, wins. Entries that fail the two-element check are skipped. With no match the
     * level is "l2". For example, "AAA:l3;BBB:l4" returns "l4" for a country whose ISO3 name is
     * bbb.
     */
    public String getBuildLevel(TnGeoCountry country) {
        String concatenatedLevels = this.getProperty("build_level");
        // StringUtils.split drops empty tokens, so a trailing or doubled ';' produces no empty
        // entries.
        String[] concatenatedLevelArray = StringUtils.split(concatenatedLevels, ";");
        if (ArrayUtils.isNotEmpty(concatenatedLevelArray)) {
            for (String levels : concatenatedLevelArray) {
                String[] levelArray = StringUtils.split(levels, ":");
                if (TnGeoCollectionUtils.isSpecifiedLengthArray(levelArray, 2)) {
                    if (StringUtils.equalsIgnoreCase(country.getIso3Name(), levelArray[0])) {
                        return levelArray[1];
                    }
                }
            }
        }
        return "l2";
    }

    /**
     * A value of "all" in any case delegates to getCountries, which may query the databases. A
     * blank value gives an immutable empty list. Otherwise each ';'-separated code goes through
     * TnGeoCountry.parse, and codes that do not parse are logged and left out, so one bad code
     * does not drop the others.
     */
    public List<TnGeoCountry> getCapital2SupportedCountries() {
        String countries = this.getProperty("capital2_center_support");
        if (StringUtils.isBlank(countries)) {
            return Collections.emptyList();
        }
        if (StringUtils.equalsIgnoreCase("all", countries)) {
            return this.getCountries();
        } else {
            String[] countryArray = StringUtils.split(countries, ";");
            if (ArrayUtils.isEmpty(countryArray)) {
                logger.error("The value of capital2_center_support is invalid.");
                return Collections.emptyList();
            }
            List<TnGeoCountry> countryList = new ArrayList<>();
            for (String country : countryArray) {
                TnGeoCountry tnGeoCountry = TnGeoCountry.parse(country);
                if (tnGeoCountry == null) {
                    logger.error("The value of capital2_center_support is invalid.");
                } else {
                    countryList.add(tnGeoCountry);
                }
            }
            return countryList;
        }
    }

    /**
     * Unlike the capital2 and admin-boundary lists, this key has no "all" shortcut: every
     * ';'-separated token, including "all", is passed to TnGeoCountry.parse.
     */
    public List<TnGeoCountry> getLoadPSCCountries() {
        String countries = this.getProperty("load_ps_center_by_build_level");
        if (StringUtils.isBlank(countries)) {
            return Collections.emptyList();
        }
        String[] countryArray = StringUtils.split(countries, ";");
        if (ArrayUtils.isEmpty(countryArray)) {
            logger.error("The value of load_ps_center_by_build_level is invalid.");
            return Collections.emptyList();
        }
        List<TnGeoCountry> countryList = new ArrayList<>();
        for (String country : countryArray) {
            TnGeoCountry tnGeoCountry = TnGeoCountry.parse(country);
            if (tnGeoCountry == null) {
                logger.error("The value of load_ps_center_by_build_level is invalid.");
            } else {
                countryList.add(tnGeoCountry);
            }
        }
        return countryList;
    }

    /**
     * Parses the value the same way as getCapital2SupportedCountries. Here unparseable codes are
     * logged together with the offending token.
     */
    public List<TnGeoCountry> getCountriesSupportAdminBoundary() {
        String countries = this.getProperty("admin_boundary");
        if (StringUtils.isBlank(countries)) {
            return Collections.EMPTY_LIST;
        }
        if (StringUtils.equalsIgnoreCase("all", countries)) {
            return this.getCountries();
        } else {
            String[] countryArray = StringUtils.split(countries, ";");
            if (ArrayUtils.isEmpty(countryArray)) {
                return Collections.emptyList();
            }
            List<TnGeoCountry> countryList = new ArrayList<>();
            for (String country : countryArray) {
                TnGeoCountry tnGeoCountry = TnGeoCountry.parse(country);
                if (tnGeoCountry == null) {
                    logger.error("Country code can not be recognized. " + country);
                    continue;
                } else {
                    countryList.add(tnGeoCountry);
                }
            }
            return countryList;
        }
    }

    /**
     * Reads salvaged_admin_center with the same rules as getCountriesSupportAdminBoundary: "all",
     * blank, or a ';'-separated list of country codes.
     */
    public List<TnGeoCountry> getCountriesSupportSalvageAdminCenter() {
        String countries = this.getProperty("salvaged_admin_center");
        if (StringUtils.isBlank(countries)) {
            return Collections.EMPTY_LIST;
        }
        if (StringUtils.equalsIgnoreCase("all", countries)) {
            return this.getCountries();
        } else {
            String[] countryArray = StringUtils.split(countries, ";");
            if (ArrayUtils.isEmpty(countryArray)) {
                return Collections.emptyList();
            }
            List<TnGeoCountry> countryList = new ArrayList<>();
            for (String country : countryArray) {
                TnGeoCountry tnGeoCountry = TnGeoCountry.parse(country);
                if (tnGeoCountry == null) {
                    logger.error("Country code can not be recognized. " + country);
                    continue;
                } else {
                    countryList.add(tnGeoCountry);
                }
            }
            return countryList;
        }
    }

    /**
     * The value has the form "country:TYPE/TYPE;...". Entries are scanned in order, and the first
     * entry that is either "all" or equal to the given country decides the result. An "all" entry
     * returns at once, so entries after it are never reached. For example, with "all:A/B;XYZ:C"
     * the country XYZ gets A and B, not C. Each returned list is freshly built, so callers may
     * change it.
     */
    public List<TnGeoAdminType> getLimitedAdminTypes(TnGeoCountry country) {
        String cl = this.getProperty("admin_center_limitation");

        if (StringUtils.isBlank(cl)) {
            return Collections.emptyList();
        }
        String[] clArray = StringUtils.split(cl, ";");
        if (ArrayUtils.isEmpty(clArray)) {
            return Collections.emptyList();
        }
        for (String cldef : clArray) {
            String[] cldefArray = StringUtils.split(cldef, ":");
            // Entries that do not split into exactly a key and a type list are ignored, and
            // scanning moves on to the next entry.
            if (!TnGeoCollectionUtils.isSpecifiedLengthArray(cldefArray, 2)) {
                continue;
            }
            if (StringUtils.equalsIgnoreCase(cldefArray[0], "all")) {
                List<TnGeoAdminType> typeList = new ArrayList<>();
                String[] typeCodes = StringUtils.split(cldefArray[1], "/");
                // A matching entry with no type codes returns an empty list. It does not fall
                // through to later entries.
                if (ArrayUtils.isEmpty(typeCodes)) {
                    return Collections.emptyList();
                }
                for (String typeCode : typeCodes) {
                    TnGeoAdminType tnGeoAdminType = TnGeoAdminType.parse(typeCode);
                    if (tnGeoAdminType == null) {
                        logger.error("Can't parse admin type in admin_center_limitation: " + typeCode);
                        continue;
                    }
                    typeList.add(tnGeoAdminType);
                }
                return typeList;
            }
            // An unparseable country code is logged and skipped, so a typo in one entry does not
            // stop a later entry from matching.
            TnGeoCountry tnGeoCountry = TnGeoCountry.parse(cldefArray[0]);
            if (tnGeoCountry == null) {
                logger.error("Can't parse country code in admin_center_limitation: " + cldefArray[0]);
                continue;
            }
            if (tnGeoCountry.equals(country)) {
                List<TnGeoAdminType> typeList = new ArrayList<>();
                String[] typeCodes = StringUtils.split(cldefArray[1], "/");
                if (ArrayUtils.isEmpty(typeCodes)) {
                    return Collections.emptyList();
                }
                for (String typeCode : typeCodes) {
                    TnGeoAdminType tnGeoAdminType = TnGeoAdminType.parse(typeCode);
                    if (tnGeoAdminType == null) {
                        logger.error("Can't parse admin type in admin_center_limitation: " + typeCode);
                        continue;
                    }
                    typeList.add(tnGeoAdminType);
                }
                return typeList;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Commander's country list takes priority even when commandMode is false. The properties file
     * is used only when Commander's list is blank.
     */
    public List<TnGeoCountry> getCountries() {
        String countries = "";
        if (StringUtils.isNotBlank(Commander.getInstance().getCountries())) {
            countries = Commander.getInstance().getCountries();
        } else {
            countries = this.getProperty(COUNTRIES);
        }
        
        // A blank value, or any value ending in "ALL" in any case, switches to the database path.
        // Both connections are fetched on every such call, even when the cache is already filled.
        if (StringUtils.isBlank(countries) || StringUtils.endsWithIgnoreCase(countries, "ALL")) {
            Connection connection = null;
            Connection uniDBConnection = null;
            try {
                connection = TGDBConnector.getInstance().getConnection();
                uniDBConnection = TGDBConnector.getInstance().getUniDBConnection();
                if (connection == null || uniDBConnection == null) {
                    logger.error("Can't create connection with database.");
                    return Collections.emptyList();
                }
            } catch (DBConnectionException e) {
                logger.error(e.getMessage());
                return Collections.emptyList();
            }
            // The static cache is filled only once, using the current schemas from getInstance(),
            // so those schemas follow command mode. The same list object is then returned on every
            // later call, and any change a caller makes to it is seen by all other callers.
            if(CollectionUtils.isEmpty(countriesFromDB)) {
                countriesFromDB = TnGeoDBUtils.getCountriesFromDB(connection, uniDBConnection, getInstance().getUniDBCurrentSchema(), getInstance().getGeoCoderCurrentSchema());
            }
            return countriesFromDB;
        } else {
            // An explicit list is split on ';' and parsed code by code. Codes that do not parse
            // are logged as not generated and dropped, so the result can be shorter than the
            // configured list.
            String[] countryArray = StringUtils.split(countries, ";");
            if (ArrayUtils.isEmpty(countryArray)) {
                return Collections.emptyList();
            }
            List<TnGeoCountry> countryList = new ArrayList<>();
            for (String country : countryArray) {
                TnGeoCountry tnGeoCountry = TnGeoCountry.parse(country);
                if (tnGeoCountry == null) {
                    logger.error("Country code can not be recognized, this country will not be generate. " + country);
                    continue;
                } else {
                    countryList.add(tnGeoCountry);
                }
            }
            return countryList;
        }
    }

    public boolean isCommandMode() {
        return commandMode;
    }

    /**
     * Takes effect on the next getter call, because no value is cached by mode except the database
     * country list in getCountries.
     */
    public void setCommandMode(boolean commandMode) {
        this.commandMode = commandMode;
    }
}
