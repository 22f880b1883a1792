package com.fenvovel.search.geocoding.db.utils;

import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBNameType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 
 * This class provides attribute name handling methods.
 * 
 *
 */
public class TGDBAttributeNameUtils {

	/**
	 * Get attribute names of the given type
	 * 
	 * @param names
	 *            the attribute name list
	 * @param type
	 *            name type
	 * @return attribute names in the type
	 */
	public static List<TGDBAttributeName> getNamesByType(
			List<TGDBAttributeName> names, TGDBNameType type) {
		if (CollectionUtils.isEmpty(names) || type == null) {
			return Collections.emptyList();
		}

		List<TGDBAttributeName> out = new ArrayList<TGDBAttributeName>();

		for (TGDBAttributeName name : names) {
			if (type.equals(name.getType())) {
				out.add(name);
			}
		}

		return out;
	}

	/**
	 * Find names in list1 but not in list2
	 * 
	 * @param list1
	 * 
	 * @param list2
	 * @return names in list1 but not in list2
	 */
	public static List<TGDBAttributeName> listNotContains(
			List<TGDBAttributeName> list1, List<TGDBAttributeName> list2) {
		if (CollectionUtils.isEmpty(list1)) {
			return Collections.emptyList();
		}

		if (CollectionUtils.isEmpty(list2)) {
			return list1;
		}

		Map<String, TGDBAttributeName> map1 = new HashMap<String, TGDBAttributeName>();
		for (TGDBAttributeName name : list1) {
			map1.put(name.getName(), name);
		}

		Map<String, TGDBAttributeName> map2 = new HashMap<String, TGDBAttributeName>();
		for (TGDBAttributeName name : list2) {
			map2.put(name.getName(), name);
		}

		List<TGDBAttributeName> out = new ArrayList<TGDBAttributeName>();
		for (Map.Entry<String, TGDBAttributeName> entry : map1.entrySet()) {
			if (!map2.containsKey(entry.getKey())) {
				// in list1, but not in list2
				out.add(entry.getValue());
			}
		}

		return out;
	}

}
