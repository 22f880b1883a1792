/*
 * Builds a four-part version string once, when the class loads, from version.properties on the
 * classpath, and hands it out through a lazily created singleton; if loading fails the value stays
 * "Unknown".
 */
package com.fenvovel.search.geocoding.db.utils;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Reads the server version from version.properties on the classpath.
 */
public class VersionUtils {
    // Log4j
    private static final Logger log4j = Logger.getLogger(VersionUtils.class);

    // File names.
    private static final String SERVER_VERSION_FILE = "version.properties";
    private static String serverVersion = "Unknown";

    // Variables.
    private static Properties props = new Properties();
    private static VersionUtils instance = null;

    static {
        System.out.println("Reading version.properties");
        try {
            // If the resource is absent, getResourceAsStream returns null and load throws, which
            // the catch below handles.
            props.load(VersionUtils.class.getClassLoader().getResourceAsStream(SERVER_VERSION_FILE));
            StringBuilder serverVersionBuilder = new StringBuilder();
            // A missing key appends "null" instead of failing, so major 1, minor 2, no patch and
            // build 7 give "1.2.null.7".
            serverVersionBuilder.append(props.getProperty("version.major.number"));
            serverVersionBuilder.append(".");
            serverVersionBuilder.append(props.getProperty("version.minor.number"));
            serverVersionBuilder.append(".");
            serverVersionBuilder.append(props.getProperty("version.patch.number"));
            serverVersionBuilder.append(".");
            serverVersionBuilder.append(props.getProperty("build.number"));

            // Assigned only after all four parts are appended, so a failure partway leaves
            // "Unknown".
            serverVersion = serverVersionBuilder.toString();
        } catch (Exception e) {
            log4j.error("Failed to read version.properties for server.");
        }
    }

    /**
     * Private constructor.
     */
    private VersionUtils() {
    }

    /**
     * Singleton implementation.
     * @return VersionUtils
     */
    public static VersionUtils getInstance() {
        // The instance holds no state of its own; every instance returns the same static version.
        if (instance == null) {
            instance = new VersionUtils();
        }

        return instance;
    }

    /**
     * Gets the Server Version
     * @return the server version, or "Unknown" if it could not be read
     */
    public String getServerVersion() {
        return serverVersion;
    }
}
