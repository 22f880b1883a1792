/*
 * Empty marker type for the items that a report generator returns.
 */
package com.fenvovel.search.geocoding.db.reports;

public interface IReportObj {
}
