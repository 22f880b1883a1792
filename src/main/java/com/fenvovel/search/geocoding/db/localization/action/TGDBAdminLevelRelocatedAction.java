/*
 * Moves admin-name entries from one level to another in place on a way's or admin center's flat
 * admins, then recalculates the admin maps. The level names come from buildParameters or the
 * two-argument constructor and are parsed on every activate call.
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

import java.util.List;

public class TGDBAdminLevelRelocatedAction implements ILocAction<TGDBObject> {

	/**
	 * No-argument form used by the reflective factory before buildParameters fills the level
	 * names.
	 */
	public TGDBAdminLevelRelocatedAction() {

	}

	public TGDBAdminLevelRelocatedAction(String oldLevelStr, String newLevelStr) {
		this.oldLevelStr = oldLevelStr;
		this.newLevelStr = newLevelStr;
	}

	private String oldLevelStr = "";

	private String newLevelStr = "";

	/**
	 * Only TGDBWay and TGDBAdminCenter are handled; other objects and unparseable level names
	 * return false with no change.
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
		TnGeoAdminLevel fromLevel = TnGeoAdminLevel.parse(oldLevelStr);
		TnGeoAdminLevel toLevel = TnGeoAdminLevel.parse(newLevelStr);
		if (fromLevel == null || toLevel == null) {
			return false;
		}
		// Rewrites existing entries rather than adding new ones, so the entry count stays the
		// same. With old level A and new level C, entries at A, B and A become C, B and C.
		for (TnGeoAdminName admin : flatAdmin.getAdminName()) {
			if (admin.getAdminLevel().equals(fromLevel)) {
				admin.setAdminLevel(toLevel);
			}
		}
		// Runs even when no entry matched, unlike the copy action, which recalculates only after
		// adding entries.
		flatAdmin.reCalAdminMaps();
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
		// Same contract as the copy action: two STRING parameters. oldLevelStr is set before the
		// second type check, so a rejected call can leave it changed.
		if (!TnGeoCollectionUtils.isSpecifiedLengthCollection(parameters, 2)) {
			return false;
		}
		if (LocParameter.Type.STRING.equals(parameters.get(0).getType())) {
			oldLevelStr = parameters.get(0).getStrValue();
			if (LocParameter.Type.STRING.equals(parameters.get(1).getType())) {
				newLevelStr = parameters.get(1).getStrValue();
				return true;
			}
		}
		return false;
	}
}
