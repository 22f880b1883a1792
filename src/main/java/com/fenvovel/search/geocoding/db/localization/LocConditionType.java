/*
 * Lists the ways a localization condition compares values, resolved from configuration text
 * through parse.
 */
package com.fenvovel.search.geocoding.db.localization;

import org.apache.commons.lang.StringUtils;

public enum LocConditionType
{

	EQUAL, CONTAIN;

	/**
	 * Matches case-insensitively against the constant names and returns null for a null or
	 * unmatched string instead of throwing.
	 */
	public static LocConditionType parse(String str)
	{
		for (LocConditionType type : LocConditionType.values())
		{
			if (StringUtils.equalsIgnoreCase(str, type.name()))
			{
				return type;
			}
		}
		return null;
	}
}
