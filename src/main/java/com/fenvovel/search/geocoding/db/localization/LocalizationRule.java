/*
 * Decides whether one localization rule applies to an object and, if it does, applies it: execute
 * first checks every conditioner in list order and returns false at the first one not satisfied,
 * then runs each action in list order and returns false at the first one that fails. The data
 * type, index and effect type are only stored and exposed here; execute does not read them.
 */
package com.fenvovel.search.geocoding.db.localization;

import com.fenvovel.search.geocoding.db.datatype.DataType;
import com.fenvovel.search.geocoding.db.localization.action.ILocAction;
import com.fenvovel.search.geocoding.db.localization.conditioner.ILocConditioner;

import java.util.ArrayList;
import java.util.List;

public class LocalizationRule<T>
		implements ILocalizationRule<T>
{

	/**
	 * Setters swap in the caller's list itself, and execute iterates it directly, so it must not
	 * be null.
	 */
	protected List<ILocConditioner> conditioners = new ArrayList<ILocConditioner>();

	protected List<ILocAction> actions = new ArrayList<ILocAction>();

	private DataType dataType;

	private int index = 0;

	private LocRuleEffect.Type type;

	public List<ILocConditioner> getConditioners()
	{
		return conditioners;
	}

	public void setConditioners(List<ILocConditioner> conditioners)
	{
		this.conditioners = conditioners;
	}

	public List<ILocAction> getActions()
	{
		return actions;
	}

	public void setActions(List<ILocAction> actions)
	{
		this.actions = actions;
	}

	public DataType getDataType()
	{
		return dataType;
	}

	public void setDataType(DataType dataType)
	{
		this.dataType = dataType;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public LocRuleEffect.Type getType()
	{
		return type;
	}

	public void setType(LocRuleEffect.Type type)
	{
		this.type = type;
	}

	/**
	 * check the conditions on the object, then run the actions on it
	 * 
	 * @param object
	 * @return false if a condition is not satisfied or an action fails
	 */
	@Override
	public boolean execute(T object)
	{
		// An empty conditioner list lets every object through to the actions.
		for (ILocConditioner conditioner : conditioners)
		{
			if (!conditioner.satisfied(object))
			{
				return false;
			}
		}
		for (ILocAction action : actions)
		{
			// Actions that already ran keep their effects on the object even when a later action
			// returns false.
			if (!action.activate(object))
			{
				return false;
			}
		}
		return true;
	}
}
