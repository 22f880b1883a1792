/*
 * Thin JDBC helpers that run a SQL string on a caller-supplied connection, log it, and turn a
 * SQLException into a false or null result instead of throwing. Update and table statements are
 * closed before returning. A query's statement stays open, tied to its ResultSet, so callers of
 * executeQuery must close the result set. None of the helpers closes the connection.
 */
package com.fenvovel.search.geocoding.db.common;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Provide execute and query functionality for TGDB.
 *
 */
public class TGDBExecutor {
    private static Logger log4j = Logger.getLogger(TGDBExecutor.class);

    public static boolean executeUpdate(Connection conn, String sql) {
        return executeUpdate(conn, sql, true);
    }

    /**
     * The sql is prepared as-is with no bound parameters; log=false only suppresses the info line,
     * and errors are still logged. A failure while closing the statement also returns false, even
     * though the update itself may already have run.
     */
    public static boolean executeUpdate(Connection conn, String sql, boolean log) {
        if (conn == null || StringUtils.isBlank(sql)) {
            log4j.error("Can't execute statement: " + sql);
            return false;
        }

        PreparedStatement stmt = null;

        try {
            if (log) {
                log4j.info(">>>sql: " + sql);
            }
            stmt = conn.prepareStatement(sql);
            stmt.executeUpdate();
        } catch (SQLException sqlEx) {
            log4j.error("Can't execute statement: " + sql + ". "
                    + sqlEx.getMessage());
            return false;
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException sqlEx) {
                log4j.error(sqlEx.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Executes the sql in query type.
     *
     * @param conn the connection
     * @param sql the query
     */
    public static ResultSet executeQuery(Connection conn, String sql) {
        if (conn == null || StringUtils.isBlank(sql)) {
            log4j.error("Can't execute statement: " + sql);
            return null;
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            log4j.info(">>>sql: " + sql);
            stmt = conn.prepareStatement(sql);
            // closeOnCompletion closes the statement once the returned ResultSet is closed, which
            // is why the finally block closes stmt only when no result set was obtained. Returns
            // null for a null connection, a blank sql or any SQL error.
            stmt.closeOnCompletion();
            rs = stmt.executeQuery();
        } catch (SQLException sqlEx) {
            log4j.error("Can't execute statement: " + sql + ". "
                    + sqlEx.getMessage());
            return null;
        } finally {
            try {
                if (rs == null && stmt != null) {
                    stmt.close();
                }
            } catch (SQLException sqlEx) {
                log4j.error(sqlEx.getMessage());
                return null;
            }
        }
        return rs;
    }

    /**
     * Unlike executeUpdate, a failure while closing the statement is only logged here, and the
     * method still returns true.
     */
    public static boolean createTable(Connection conn, String sql) {
        if (conn == null || StringUtils.isBlank(sql)) {
            log4j.error("Can't execute statement: " + sql);
            return false;
        }

        Statement stmt = null;
        try {
            log4j.info(">>>sql: " + sql);
            stmt = conn.createStatement();
            stmt.executeUpdate(sql);
        } catch (SQLException sqlEx) {
            log4j.error("Can't execute statement: " + sql + ". "
                    + sqlEx.getMessage());
            return false;
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException sqlEx) {
                log4j.error(sqlEx.getMessage());
            }
        }
        return true;
    }

}
