/*
 * A checked exception that carries only a message, with no cause or other state.
 */
package com.fenvovel.search.geocoding.db.exception;

public class ProcessorInterruptionException extends Exception {
    private static final long serialVersionUID = 1L;

    public ProcessorInterruptionException(String message) {
        super(message);
    }
}
