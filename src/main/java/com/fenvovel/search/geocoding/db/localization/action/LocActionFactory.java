/*
 * Builds localization actions from a class name and a list of parameters. It loads and
 * instantiates the class reflectively, then hands the parameters to the action's buildParameters.
 */
package com.fenvovel.search.geocoding.db.localization.action;

import com.fenvovel.search.geocoding.db.localization.LocParameter;

import java.util.List;

import org.apache.log4j.Logger;

public class LocActionFactory
{

	private static Logger logger = Logger.getLogger(LocActionFactory.class);

	private static LocActionFactory instance = null;

	private LocActionFactory()
	{

	}

	public static LocActionFactory getInstance()
	{
		if (instance == null)
		{
			instance = new LocActionFactory();
		}
		return instance;
	}

	/**
	 * The class must have a public no-argument constructor. If loading or instantiation fails, the
	 * error is logged and null is returned. If buildParameters rejects the parameters, the action
	 * is still returned with only an error logged, so callers get an instance whose fields may be
	 * unset or partly set. A class that is not an ILocAction makes the cast throw
	 * ClassCastException to the caller.
	 */
	@SuppressWarnings("rawtypes")
	public ILocAction getAction(String className, List<LocParameter> param)
	{
		ILocAction action = null;
		try
		{
			action = (ILocAction) Class.forName(className).newInstance();
			if (action != null)
			{
				if (!action.buildParameters(param))
				{
					logger.error("The parameters are wrong. " + className);
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			logger.error(e.getMessage(), e);
		}
		catch (InstantiationException e)
		{
			logger.error(e.getMessage(), e);
		}
		catch (IllegalAccessException e)
		{
			logger.error(e.getMessage(), e);
		}
		return action;
	}
}
