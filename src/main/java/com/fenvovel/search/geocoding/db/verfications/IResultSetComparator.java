/*
 * Contract for comparing a base JDBC ResultSet against a current one, giving a boolean.
 */
package com.fenvovel.search.geocoding.db.verfications;

import java.sql.ResultSet;

/**
 * Result set comparator.
 *
 */
public interface IResultSetComparator {
    boolean compare(ResultSet base, ResultSet current);
}
