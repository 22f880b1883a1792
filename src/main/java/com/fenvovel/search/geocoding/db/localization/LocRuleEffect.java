package com.fenvovel.search.geocoding.db.localization;

import org.apache.commons.lang.StringUtils;

public final class LocRuleEffect
{

	public enum Type
	{

		WAYS, RELATIONS, ADMIN_CENTER, NODES, ALL;

		/**
		 * parse help function
		 * 
		 * @param str
		 * @return if match, return the type, otherwise, return null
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
			return null;
		}

	}

	public enum Field
	{

		STREET, ADMIN, ALL;

		/**
		 * parse help function
		 * 
		 * @param str
		 * @return if match, return the field, otherwise, return null
		 */
		public static Field parse(String str)
		{
			for (Field field : Field.values())
			{
				if (StringUtils.equalsIgnoreCase(str, field.name()))
				{
					return field;
				}
			}
			return null;
		}
	}
}
