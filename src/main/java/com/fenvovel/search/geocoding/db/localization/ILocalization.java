package com.fenvovel.search.geocoding.db.localization;

import com.fenvovel.search.geocoding.db.datatype.DataType;

import java.util.Collection;

public interface ILocalization<T>
{

	/**
	 * execute the rules for one object
	 * 
	 * @param obj
	 */
	public boolean localize(T obj, DataType dataType, LocRuleEffect.Type type);

	/**
	 * execute the rules for a collections of objects
	 * 
	 * @param collections
	 */
	public boolean localize(Collection<T> collections, DataType dataType, LocRuleEffect.Type type);
}
