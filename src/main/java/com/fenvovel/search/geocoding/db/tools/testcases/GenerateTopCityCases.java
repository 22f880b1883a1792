/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.fenvovel.search.geocoding.db.tools.testcases;

public class GenerateTopCityCases {
}
