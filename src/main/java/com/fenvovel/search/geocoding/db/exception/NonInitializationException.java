/*
 * A checked exception that carries only a message, with no cause or other state.
 */
package com.fenvovel.search.geocoding.db.exception;

public class NonInitializationException extends Exception {
    private static final long serialVersionUID = 1L;

    public NonInitializationException(String message) {
        super(message);
    }
}
