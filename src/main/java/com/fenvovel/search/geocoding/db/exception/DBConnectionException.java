/*
 * A checked exception with a message only, caught by TGDBAdminCenterLoader.load.
 */
package com.fenvovel.search.geocoding.db.exception;

public class DBConnectionException extends Exception {
    private static final long serialVersionUID = 1L;

    public DBConnectionException(String message) {
        super(message);
    }
}
