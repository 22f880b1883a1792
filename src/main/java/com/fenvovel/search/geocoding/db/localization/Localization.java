/*
 * Holds an ordered list of localization rules and applies the ones that fit a requested data type
 * and effect type. Each localize call first filters the rules through eligibleRules and then runs
 * execute on the object or objects. The single-object form stops at the first failure. The
 * collection form runs every eligible rule on every element.
 */
package com.fenvovel.search.geocoding.db.localization;

import com.fenvovel.search.geocoding.db.datatype.DataType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class Localization<T>
		implements ILocalization<T>
{

	/**
	 * Rules run in list order. Each rule must return non-null values from getDataType and getType,
	 * because eligibleRules calls equals on them.
	 */
	private List<LocalizationRule<T>> rules = new ArrayList<LocalizationRule<T>>();

	/**
	 * select the rules matching the data type and the effect type (or ALL)
	 * 
	 * @param dataType
	 * @param type
	 * @return the eligible rules
	 */
	private List<LocalizationRule<T>> eligibleRules(DataType dataType, LocRuleEffect.Type type)
	{
		if (CollectionUtils.isEmpty(rules))
		{
			return Collections.emptyList();
		}
		List<LocalizationRule<T>> ableRules = new ArrayList<LocalizationRule<T>>();
		for (LocalizationRule<T> rule : rules)
		{
			// A rule whose type is ALL is picked for any requested effect type. For example, with
			// rules typed ALL and X, a request for type Y selects only the ALL rule.
			if (rule.getDataType().equals(dataType)
					&& (rule.getType().equals(type) || rule.getType().equals(LocRuleEffect.Type.ALL)))
			{
				ableRules.add(rule);
			}
		}
		return ableRules;
	}

	/**
	 * Returns false when no rule is eligible. Otherwise it runs rules in order and returns false
	 * at the first failure. For rules A, B and C where B fails, C never runs, while any changes A
	 * made to obj stay in place.
	 */
	@Override
	public boolean localize(T obj, DataType dataType, LocRuleEffect.Type type)
	{
		List<LocalizationRule<T>> rules = eligibleRules(dataType, type);

		if (CollectionUtils.isEmpty(rules))
		{
			return false;
		}

		for (LocalizationRule<T> rule : rules)
		{
			if (!rule.execute(obj))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Iterates objects in the outer loop, so each object gets every eligible rule before the next
	 * object starts. The result ignores individual rule outcomes: it is true whenever at least one
	 * rule was eligible.
	 */
	@Override
	public boolean localize(Collection<T> collections, DataType dataType, LocRuleEffect.Type type)
	{
		List<LocalizationRule<T>> rules = eligibleRules(dataType, type);

		if (CollectionUtils.isEmpty(rules))
		{
			return false;
		}
		for (T obj : collections)
		{
			for (LocalizationRule<T> rule : rules)
			{
				if (!rule.execute(obj))
				{}
			}
		}
		return true;
	}

	/**
	 * Returns the live list, so changes made by callers alter which rules later localize calls
	 * see.
	 */
	public List<LocalizationRule<T>> getRules()
	{
		return rules;
	}

	/**
	 * Passing null is tolerated by eligibleRules, which then returns an empty list, so both
	 * localize forms return false.
	 */
	public void setRules(List<LocalizationRule<T>> rules)
	{
		this.rules = rules;
	}
}
