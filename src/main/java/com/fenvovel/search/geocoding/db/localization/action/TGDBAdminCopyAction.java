/*
 * Adds copies of the admin-name entries found at one admin level to a way's or admin center's flat
 * admin list, giving each copy a second level. The two level names come from buildParameters,
 * which the reflective factory calls, or from the two-argument constructor. They are parsed each
 * time activate runs. Original entries stay unchanged, and the flat admin maps are recalculated
 * once any copy is added.
 */
package com.fenvovel.search.geocoding.db.localization.action;

import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAdminCenter;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBFlatAdmins;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBObject;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBWay;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminLevel;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminName;
import com.fenvovel.search.geocoding.db.localization.LocParameter;
import com.fenvovel.search.geocoding.db.utils.TnGeoCollectionUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class TGDBAdminCopyAction implements ILocAction<TGDBObject> {

	/**
	 * No-argument form that the reflective factory needs to instantiate the action before calling
	 * buildParameters.
	 */
	public TGDBAdminCopyAction() {

	}

	public TGDBAdminCopyAction(String fromLevelStr, String toLevelStr) {
		this.fromLevelStr = fromLevelStr;
		this.toLevelStr = toLevelStr;
	}

	/**
	 * Raw level names, parsed into TnGeoAdminLevel only inside activate.
	 */
	private String fromLevelStr = "";

	private String toLevelStr = "";

	/**
	 * Only TGDBWay and TGDBAdminCenter are handled; any other object, or a level name that does
	 * not parse, returns false without changing anything. getFlatAdmins must return a non-null
	 * value, because its admin list is iterated directly.
	 */
	@Override
	public boolean activate(TGDBObject object) {
		if (object == null) {
			return false;
		}
		TGDBFlatAdmins flatAdmin = null;
		if (object instanceof TGDBWay) {
			flatAdmin = ((TGDBWay) object).getFlatAdmins();
		} else if (object instanceof TGDBAdminCenter) {
			flatAdmin = ((TGDBAdminCenter) object).getFlatAdmins();
		} else {
			return false;
		}
		TnGeoAdminLevel fromLevel = TnGeoAdminLevel.parse(fromLevelStr);
		TnGeoAdminLevel toLevel = TnGeoAdminLevel.parse(toLevelStr);

		if (fromLevel == null || toLevel == null) {
			return false;
		}
		// Copies are collected first and appended after the loop, so the loop never modifies the
		// list it is iterating.
		List<TnGeoAdminName> adminNames = new ArrayList<TnGeoAdminName>();
		for (TnGeoAdminName admin : flatAdmin.getAdminName()) {
			// Example: with entries at levels A, B and A and a copy from A to C, two copies are
			// built and the list grows from three entries to five.
			if (admin.getAdminLevel().equals(fromLevel)) {
				TnGeoAdminName copyAdmin = new TnGeoAdminName();
				copyAdmin.setAdminLevel(toLevel);
				copyAdmin.setCode(admin.getCode());
				copyAdmin.setRightNames(admin.getRightNames());
				copyAdmin.setLeftNames(admin.getLeftNames());
				copyAdmin.setRightId(admin.getRightId());
				copyAdmin.setLeftId(admin.getLeftId());
				adminNames.add(copyAdmin);
			}
		}
		// The maps are recalculated only when something was added. The method still returns true
		// when no entry matched. If both names parse to the same level, each matching entry is
		// duplicated at that level.
		if(CollectionUtils.isNotEmpty(adminNames)) {
			flatAdmin.getAdminName().addAll(adminNames);
			flatAdmin.reCalAdminMaps();
		}

		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.fenvovel.search.geocoding.db.localization.IParameterBuilder#buildParameters(java.util.List)
	 */
	@Override
	public boolean buildParameters(List<LocParameter> parameters) {
		// Requires the utility's two-element check to pass and both parameters to be STRING.
		// fromLevelStr is assigned before the second parameter is checked, so a rejected call can
		// still leave it changed.
		if (!TnGeoCollectionUtils.isSpecifiedLengthCollection(parameters, 2)) {
			return false;
		}
		if (LocParameter.Type.STRING.equals(parameters.get(0).getType())) {
			fromLevelStr = parameters.get(0).getStrValue();
			if (LocParameter.Type.STRING.equals(parameters.get(1).getType())) {
				toLevelStr = parameters.get(1).getStrValue();
				return true;
			}
		}
		return false;
	}
}
