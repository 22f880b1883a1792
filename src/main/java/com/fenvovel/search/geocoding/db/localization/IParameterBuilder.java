package com.fenvovel.search.geocoding.db.localization;

import java.util.List;

public interface IParameterBuilder
{

	/**
	 * build the parameters in instance
	 * 
	 * @param parameters
	 * @return if it is ok, return true
	 */
	public boolean buildParameters(List<LocParameter> parameters);
}
