/*
 * Wraps one TnGeoCountry given at construction; the class has no accessors or further behavior.
 */
package com.fenvovel.search.geocoding.db.configuration;

import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;

public class CountryConfiguration {
	private TnGeoCountry country = null;

	public CountryConfiguration(TnGeoCountry country) {
		this.country = country;
	}
}
