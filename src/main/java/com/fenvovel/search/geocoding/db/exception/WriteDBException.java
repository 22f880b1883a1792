package com.fenvovel.search.geocoding.db.exception;

// declared by writers that fail to write to the database
public class WriteDBException extends Exception {
    private static final long serialVersionUID = 1L;
}
