/*
 * Copies the admin record stored at one admin level of a TnGeoObject into another level through
 * TnGeoObjUtils. The level names are set by buildParameters, and the default constructor lets the
 * reflective factory create the action.
 */
package com.fenvovel.search.geocoding.db.localization.action;

import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminLevel;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;
import com.fenvovel.search.geocoding.db.localization.LocParameter;
import com.fenvovel.search.geocoding.db.utils.TnGeoCollectionUtils;
import com.fenvovel.search.geocoding.db.utils.TnGeoObjUtils;

import java.util.List;

public class TnGeoAdminCopyAction
		implements ILocAction<TnGeoObject>
{

	private String fromLevelStr = "";

	private String toLevelStr = "";

	/*
	 * (non-Javadoc)
	 *
	 * @see com.fenvovel.search.geocoding.db.localization.action.ILocAction#activate(java.lang.Object)
	 */
	@Override
	public boolean activate(TnGeoObject object)
	{
		// Parses both names on every call and returns false if either fails. Otherwise it reads
		// the record at the source level, writes it to the target level and returns true. The
		// object is passed to the utility methods without a null check or a type check.
		TnGeoAdminLevel fromLevel = TnGeoAdminLevel.parse(fromLevelStr);
		TnGeoAdminLevel toLevel = TnGeoAdminLevel.parse(toLevelStr);
		if (fromLevel == null || toLevel == null)
		{
			return false;
		}
		TnGeoObjUtils.setAdminRecord(object, toLevel, TnGeoObjUtils.getAdminRecord(object, fromLevel));
		return true;
	}

	/* (non-Javadoc)
	 * @see com.fenvovel.search.geocoding.db.localization.IParameterBuilder#buildParameters(java.util.List)
	 */
	@Override
	public boolean buildParameters(List<LocParameter> parameters)
	{
		// Needs the two-element length check to pass and both parameters to be STRING.
		// fromLevelStr is stored before the second type check, so a rejected call can leave it
		// changed.
		if (!TnGeoCollectionUtils.isSpecifiedLengthCollection(parameters, 2))
		{
			return false;
		}
		if (LocParameter.Type.STRING.equals(parameters.get(0).getType()))
		{
			fromLevelStr = parameters.get(0).getStrValue();
			if (LocParameter.Type.STRING.equals(parameters.get(1).getType()))
			{
				toLevelStr = parameters.get(1).getStrValue();
				return true;
			}
		}
		return false;
	}

}
