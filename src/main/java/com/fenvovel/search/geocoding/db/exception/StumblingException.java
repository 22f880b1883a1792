/*
 * A checked exception with a message only, caught and logged by TGDBAdminCenterLoader.load.
 */
package com.fenvovel.search.geocoding.db.exception;

public class StumblingException extends Exception {
    private static final long serialVersionUID = 1L;

    public StumblingException(String message) {
        super(message);
    }
}
