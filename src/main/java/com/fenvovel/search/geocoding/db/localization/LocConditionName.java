/*
 * Names the kinds of localization condition, resolved from configuration text through parse.
 */
package com.fenvovel.search.geocoding.db.localization;

import org.apache.commons.lang.StringUtils;

public enum LocConditionName
{

	ADMIN_NAME_COMP, ID_COMP;

	/**
	 * Matches case-insensitively against the constant names and returns null for a null or
	 * unmatched string instead of throwing.
	 */
	public static LocConditionName parse(String str)
	{
		for (LocConditionName type : LocConditionName.values())
		{
			if (StringUtils.equalsIgnoreCase(str, type.name()))
			{
				return type;
			}
		}
		return null;
	}
}
