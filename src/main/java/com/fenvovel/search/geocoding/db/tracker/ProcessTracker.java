/*
 * Shared holder of the per-country trackers for a whole run, plus run-wide timings.
 * setCurrentTracker selects or creates the CountryTracker for a country and getCurrentTracker
 * returns it, so a country must be selected before the current tracker is used.
 */
package com.fenvovel.search.geocoding.db.tracker;

import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keep all useful properties as a data reservoir during the whole procedure.
 */
public class ProcessTracker {
	private Map<TnGeoCountry, CountryTracker> trackerMap = new HashMap<>();
	private TnGeoCountry currentCountry = null;
	private CountryTracker currentTracker = null;
	private long loadingPBFTime = 0;
	private long downloadPBFTime = 0;
	private long unidbPreProcessTime = 0;
	/**
	 * Created eagerly when the class loads; with the constructor private, getInstance is the only
	 * way to obtain it.
	 */
	private static ProcessTracker instance = new ProcessTracker();
	
	private ProcessTracker() {}
	
	public static ProcessTracker getInstance() {
		return instance;
	}
	
	public void setCurrentTracker(TnGeoCountry country) {
		this.currentCountry = country;
		// Reusing the stored tracker means switching back to a country keeps its earlier counts;
		// otherwise a new tracker is stored and made current.
		if(this.trackerMap.containsKey(country)) {
			this.currentTracker = this.trackerMap.get(country);
			return;
		}
		
		CountryTracker tracker = new CountryTracker(country);
		this.trackerMap.put(country, tracker);
		this.currentTracker = tracker;
	}
	
	public TnGeoCountry getCurrentCountry() {
		return this.currentCountry;
	}
	
	public CountryTracker getCurrentTracker() {
		return this.currentTracker;
	}
	
	public List<CountryTracker> getTrackers() {	
		// A new list on each call, so changing it does not touch the map.
		return new ArrayList<>(this.trackerMap.values());
	}

	public void clearBigData() {
		for(Map.Entry<TnGeoCountry, CountryTracker> entry : this.trackerMap.entrySet()) {
			entry.getValue().clearBigData();
		}
	}
	
	public long getLoadingPBFTime() {
		return loadingPBFTime;
	}

	public void setLoadingPBFTime(long loadingPBFTime) {
		this.loadingPBFTime = loadingPBFTime;
	}

	public long getDownloadPBFTime() {
		return downloadPBFTime;
	}

	public void setDownloadPBFTime(long downloadPBFTime) {
		this.downloadPBFTime = downloadPBFTime;
	}
	
	public long getUnidbPreProcessTime() {
		return unidbPreProcessTime;
	}

	public void setUnidbPreProcessTime(long unidbPreProcessTime) {
		this.unidbPreProcessTime = unidbPreProcessTime;
	}

	public void clear() {
		this.currentTracker = null;
		// Each country tracker is cleared before the map is emptied, so a tracker a caller still
		// holds is reset too. Of the three timing fields only loadingPBFTime is zeroed.
		for(Map.Entry<TnGeoCountry, CountryTracker> entry : this.trackerMap.entrySet()) {
			entry.getValue().clear();
		}
		this.trackerMap.clear();
		this.currentCountry = null;
		this.loadingPBFTime = 0;
	}
}
