/*
 * Implements IResultSetComparator by returning false for every pair of result sets, without
 * reading either one.
 */
package com.fenvovel.search.geocoding.db.verfications;

import java.sql.ResultSet;

/**
 * Info Result set comparator.
 *
 */
public class InfoResultSetComparator implements IResultSetComparator {
    @Override
    public boolean compare(ResultSet base, ResultSet current) {
        return false;
    }
}
