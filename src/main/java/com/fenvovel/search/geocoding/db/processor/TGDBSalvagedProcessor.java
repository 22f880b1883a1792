/*
 * Declares an empty class with no members, interfaces or state.
 */
package com.fenvovel.search.geocoding.db.processor;

public class TGDBSalvagedProcessor
{
}
