/*
 * Opens up to three PostgreSQL JDBC connections (tngeo, UniDB and common) from settings read from
 * DBConfiguration, and hands them out through one shared instance. start() must run before any
 * getter is used. It loads the driver, then opens tngeo, UniDB and common in that order. The UniDB
 * and common steps reuse the tngeo connection when their own URL is blank or matches the tngeo
 * URL. Any failure closes every connection and makes start() return false, after which the getters
 * throw DBConnectionException until a later start() succeeds.
 */
package com.fenvovel.search.geocoding.db.lobby;

import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Database connector with common & tngeo & unidb module
 */
public class TGDBConnector {

    private static Logger log4j = Logger.getLogger(TGDBConnector.class);
    private String url = "";
    private String user = "";
    private String password = "";
    /**
     * Main tngeo connection. It is null until startTnGeoConnection succeeds and again after
     * close(), and the UniDB and common fields may point to this same object.
     */
    private Connection con = null;

    // for common & tngeo & unidb module
    private Connection commonCon = null;
    private String commonUrl = "";
    private String commonUser = "";
    private String commonPassword = "";

    /**
     * May refer to the same object as con instead of holding its own connection; see
     * startUniDBConnection.
     */
    private Connection unidbCon = null;
    private String unidbUrl = "";
    private String unidbUser = "";
    private String unidbPassword = "";

    private static TGDBConnector instance = null;

    /**
     * All nine settings are copied once here, so later values from DBConfiguration are not picked
     * up by this instance.
     */
    private TGDBConnector() {
        url = DBConfiguration.getInstance().getDBUrl();
        user = DBConfiguration.getInstance().getUsername();
        password = DBConfiguration.getInstance().getPassword();

        commonUrl = DBConfiguration.getInstance().getCommonDBUrl();
        commonUser = DBConfiguration.getInstance().getCommonUsername();
        commonPassword = DBConfiguration.getInstance().getCommonPassword();

        unidbUrl = DBConfiguration.getInstance().getUniDBUrl();
        unidbUser = DBConfiguration.getInstance().getUniDBUsername();
        unidbPassword = DBConfiguration.getInstance().getUniDBPassword();
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static TGDBConnector getInstance() {
        if (instance == null) {
            instance = new TGDBConnector();
        }
        return instance;
    }

    /**
     * Order matters because the UniDB and common steps may copy con, so tngeo must be opened
     * first. Returns true only when all three steps succeed.
     */
    public boolean start() {
        try {
            Class.forName("org.postgresql.Driver");
        } catch (ClassNotFoundException e) {
            log4j.error("ERROR: Can't find org.postgresql.Driver.", e);
            return false;
        }

        // create connection for tngeo schema
        if (!startTnGeoConnection()) {
            log4j.info("Can't create conenction for tngeo schema, Please check.");
            close();
            return false;
        }

        if (!startUniDBConnection()) {
            log4j.info("Can't create conenction for UniDB schema, Please check.");
            close();
            return false;
        }
        // create connection for common schema, use tngeo connection if common
        // releated connection doesn't exist
        if (!startCommonConnection()) {
            log4j.info("Can't create conenction for common schema, uses tngeo connection for common schema.");
            close();
            return false;
        }

        return true;
    }

    public boolean startTnGeoConnection() {
        try {
            // Keeps an existing connection if the driver confirms it within a two-second timeout;
            // otherwise the old one is closed and replaced.
            if ((con != null) && (con.isValid(2))) {
                return true;
            }
            close(con);
            con = DriverManager.getConnection(url, user, password);
        } catch (SQLException e) {
            log4j.error(e.getMessage(), e);
            return false;
        }
        return true;
    }

    private boolean startUniDBConnection() {
        // If unidbUrl is empty, or equals url ignoring letter case, unidbCon becomes the tngeo
        // connection and no separate login happens, even when the UniDB user differs.
        if (StringUtils.isBlank(unidbUrl) || StringUtils.equalsIgnoreCase(url, unidbUrl)) {
            unidbCon = con;
            return true;
        }

        try {
            if ((unidbCon != null) && (unidbCon.isValid(2))) {
                return true;
            }
            close(unidbCon);
            unidbCon = DriverManager.getConnection(unidbUrl, unidbUser, unidbPassword);
        } catch (SQLException e) {
            log4j.error(e.getMessage(), e);
            return false;
        }
        return true;
    }

    private boolean startCommonConnection() {
        // Unlike UniDB, common also falls back when its user or password is blank, so a common URL
        // without credentials shares the tngeo connection.
        if (StringUtils.isBlank(commonUrl) || StringUtils.isBlank(commonUser) || StringUtils.isBlank(commonPassword) || StringUtils.equalsIgnoreCase(url, commonUrl)) {
            commonCon = con;
            return true;
        }

        try {
            if ((commonCon != null) && (commonCon.isValid(2))) {
                return true;
            }
            close(commonCon);
            commonCon = DriverManager.getConnection(commonUrl, commonUser, commonPassword);
        } catch (SQLException e) {
            log4j.error(e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Only null is checked, so a connection that was closed or broke elsewhere is still returned.
     */
    public Connection getConnection() throws DBConnectionException {
        if (con == null) {
            throw new DBConnectionException("Exception: the connection is invalid.");
        }
        return con;
    }

    public Connection getUniDBConnection() throws DBConnectionException {
        if (unidbCon == null) {
            throw new DBConnectionException("Exception: the connection is invalid.");
        }
        return unidbCon;
    }

    public Connection getCommonConnection() throws DBConnectionException {
        if (commonCon == null) {
            throw new DBConnectionException("Exception: the connection is invalid.");
        }
        return commonCon;
    }

    /**
     * A shared object may be closed more than once, which JDBC treats as a no-op on an already
     * closed connection. Setting the fields to null afterwards makes the getters throw and forces
     * the start methods to reconnect.
     */
    public void close() {
        close(con);
        close(unidbCon);
        close(commonCon);
        con = null;
        unidbCon = null;
        commonCon = null;
    }

    /**
     * Logs any SQLException instead of throwing it. Assigning null here only changes the
     * parameter, so callers must clear their own field, as close() does.
     */
    public void close(Connection connection) {
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (SQLException e) {
            log4j.error(e.getMessage());
        }
    }
}
