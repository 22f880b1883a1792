/*
 * Lists how a localization condition takes part, resolved from configuration text through parse.
 */
package com.fenvovel.search.geocoding.db.localization;

import org.apache.commons.lang.StringUtils;

public enum LocConditionOccur
{

	MUST, SHOULD, MUST_NOT;

	/**
	 * Matches case-insensitively against the constant names and returns null for a null or
	 * unmatched string instead of throwing.
	 */
	public static LocConditionOccur parse(String str)
	{
		for (LocConditionOccur type : LocConditionOccur.values())
		{
			if (StringUtils.equalsIgnoreCase(str, type.name()))
			{
				return type;
			}
		}
		return null;
	}
}
