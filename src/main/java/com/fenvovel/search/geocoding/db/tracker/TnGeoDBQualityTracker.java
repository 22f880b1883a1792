/*
 * Lazily created singleton mapping each country to its TnGeoDBQualityIndex, which is made on first
 * request.
 */
package com.fenvovel.search.geocoding.db.tracker;

import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;

import java.util.HashMap;
import java.util.Map;

/**
 * TnGeoDBQualityTracker collects the quality metrics of each country.
 */
public class TnGeoDBQualityTracker {
	private Map<TnGeoCountry, TnGeoDBQualityIndex> trackerMap = new HashMap<>();
	private static TnGeoDBQualityTracker instance = null;
	
	private TnGeoDBQualityTracker() {
		
	}
	
	/**
	 * Synchronized so that two first calls cannot each build an instance.
	 */
	public static synchronized TnGeoDBQualityTracker getInstance() {
		if(instance == null) {
			instance = new TnGeoDBQualityTracker();
		}
		
		return instance;
	}
	
	/**
	 * A null country returns null; a missing or null entry is replaced by a fresh zeroed index, so
	 * later calls return that same index.
	 */
	public TnGeoDBQualityIndex getQualityIndex(TnGeoCountry country) {
		if(country == null) {
			return null;
		}
		
		if(this.trackerMap.containsKey(country)) {
			if(this.trackerMap.get(country) != null) {
				return this.trackerMap.get(country);
			}
		}
		
		TnGeoDBQualityIndex index = new TnGeoDBQualityIndex();
		this.trackerMap.put(country, index);
		
		return index;
	}
}
