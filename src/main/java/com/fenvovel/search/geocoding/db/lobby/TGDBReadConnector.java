/*
 * Holds one lazily created, reusable read-only PostgreSQL connection, using credentials read from
 * the database configuration when the single instance is built. Callers must call start before
 * getConnection, which throws while no connection is open. start keeps a connection that passes a
 * two-second validity check and otherwise reconnects. close releases the connection and clears the
 * field, so the next start opens a new one.
 */
package com.fenvovel.search.geocoding.db.lobby;

import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Database readonly connector.
 */
public class TGDBReadConnector {

    private static Logger log4j = Logger.getLogger(TGDBReadConnector.class);
    private String url = "";
    private String user = "";
    private String password = "";
    private Connection con = null;

    private static TGDBReadConnector instance = null;

    private TGDBReadConnector() {
        url = DBConfiguration.getInstance().getDBUrl();
        user = DBConfiguration.getInstance().getReaderUsername();
        password = DBConfiguration.getInstance().getReaderPassword();
    }

    public static TGDBReadConnector getInstance() {
        if (instance == null) {
            instance = new TGDBReadConnector();
        }
        return instance;
    }

    public boolean start() {
        try {
            Class.forName("org.postgresql.Driver");
        } catch (ClassNotFoundException e) {
            log4j.error("ERROR: Can't find org.postgresql.Driver.");
            return false;
        }

        try {
            if ((con != null) && (con.isValid(2))) {
                return true;
            }
            // Drops a stale connection before reopening so the old one is not left open.
            close();
            con = DriverManager.getConnection(url, user, password);
        } catch (SQLException e) {
            // Reached when isValid throws while a connection is held; clearing it makes
            // getConnection fail rather than return a broken connection.
            if (con != null) {
                close();
            }
            return false;
        }
        return true;
    }

    public Connection getConnection() throws DBConnectionException {
        if (con == null) {
            throw new DBConnectionException("Exception: the connection is invalid.");
        }
        return con;
    }

    public void close() {
        try {
            if (con != null) {
                con.close();
                // The field is cleared only after a successful close; if close throws, the old
                // reference stays.
                con = null;
            }
        } catch (SQLException e) {
            log4j.error(e.getMessage());
        }
    }
}
