/*
 * Holds one configured argument for a localization action, either a single string or a list of
 * strings, tagged with which kind it is. Actions such as the admin copy and relocate actions check
 * the tag before reading the matching getter.
 */
package com.fenvovel.search.geocoding.db.localization;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LocParameter
{

	/**
	 * Both constructors overwrite this, so an instance reports STRING or ARRAY according to which
	 * constructor built it.
	 */
	private Type type = Type.UNKNOWN;

	private String strValue = "";

	private List<String> arrayValue = new ArrayList<String>();

	public LocParameter(String strValue)
	{
		this.strValue = strValue;
		this.type = Type.STRING;
	}

	/**
	 * Keeps the passed list reference itself, so later changes to the caller's list show through
	 * getArrayValue.
	 */
	public LocParameter(List<String> arrayValue)
	{
		this.arrayValue = arrayValue;
		this.type = Type.ARRAY;
	}

	public Type getType()
	{
		return type;
	}

	public String getStrValue()
	{
		return strValue;
	}

	public List<String> getArrayValue()
	{
		return arrayValue;
	}

	public enum Type
	{

		STRING, ARRAY, UNKNOWN;

		/**
		 * parse the enumeration type
		 * 
		 * @param str
		 * @return if match, return the type, if not, return UNKNOWN
		 */
		public static Type parse(String str)
		{
			for (Type type : Type.values())
			{
				if (StringUtils.equalsIgnoreCase(str, type.name()))
				{
					return type;
				}
			}
			// Unlike the condition enums in this package, a null or unmatched string yields
			// UNKNOWN here rather than null.
			return UNKNOWN;
		}
	}
}
