package com.fenvovel.search.geocoding.db.localization.action;

import com.fenvovel.search.geocoding.db.localization.IParameterBuilder;

/**
 * A false from activate stops a LocalizationRule's remaining actions.
 */
public interface ILocAction<T>
		extends IParameterBuilder
{

	/**
	 * execute the action on data model
	 * 
	 * @param object
	 * @return
	 */
	public boolean activate(T object);

}
