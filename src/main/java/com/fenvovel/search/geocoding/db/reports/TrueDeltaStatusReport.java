/*
 * Empty class that declares no fields, constructors or methods.
 */
package com.fenvovel.search.geocoding.db.reports;

public class TrueDeltaStatusReport {
}
