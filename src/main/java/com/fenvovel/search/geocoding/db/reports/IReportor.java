/*
 * Contract for report generators, whose generate() returns report items as a list.
 */
package com.fenvovel.search.geocoding.db.reports;

import java.util.List;

public interface IReportor {
    public List<IReportObj> generate();
}
