/*
 * Contract for a rule that runs against one object and reports success or failure as a boolean.
 */
package com.fenvovel.search.geocoding.db.localization;

public interface ILocalizationRule<T>
{

	boolean execute(T object);
}
