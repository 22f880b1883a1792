/*
 * Gives shared access to per-country localization settings by delegating each lookup to the
 * LocalizationConfiguration singleton, so the result depends entirely on how that configuration
 * was loaded.
 */
package com.fenvovel.search.geocoding.db.localization;

import com.fenvovel.search.geocoding.db.configuration.LocalizationConfiguration;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;

public class LocFactory
{

	public static LocFactory instance = null;

	private LocFactory()
	{

	}

	/**
	 * Creates the instance on the first call and returns that same object on later calls, unless
	 * the public field has been reassigned.
	 */
	public static LocFactory getInstance()
	{
		if (instance == null)
		{
			instance = new LocFactory();
		}

		return instance;
	}

	/**
	 * Returns whatever the configuration holds for the country, which is null when it has no entry
	 * for it.
	 */
	public Localization getLocalizations(TnGeoCountry country)
	{
		LocalizationConfiguration config = LocalizationConfiguration.getInstance();

		Localization localization = config.getLocalizations(country);

		if (localization == null)
		{
			return null;
		}

		return localization;
	}
}
