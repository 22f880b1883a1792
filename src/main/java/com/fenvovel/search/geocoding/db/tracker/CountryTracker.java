/*
 * Gathers per-country statistics for one TnGeoCountry: timings, link length totals and extremes,
 * link and address point counts, admin centers keyed by header id, and tallies of street prefix
 * and suffix types and directions. The add methods accumulate, most set methods overwrite, and the
 * min and max link setters only move toward a new extreme. Block trackers are created on first
 * request and then reused. clearBigData empties the maps to free memory but keeps the numbers,
 * while clear also drops the country and resets three of the numeric fields.
 */
package com.fenvovel.search.geocoding.db.tracker;

import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAdminCenter;
import com.fenvovel.search.geocoding.db.utils.TnGeoMapUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CountryTracker {
	private TnGeoCountry country;
	/**
	 * Filled lazily by getBlockTracker; getBlockTrackerMap hands out this same map, so changes
	 * made through it show up here.
	 */
	private Map<LogicBlockName, LogicBlockTracker> blockTrackerMap = new HashMap<>();
	private long regularProcessTime = 0; 
	private long preProcessTime = 0;
	private int addressPointCount = 0;
	private int crossStreetCount = 0;
	/**
	 * A long so that summing many int link lengths does not overflow as an int total would.
	 */
	private long lengthOfLinks = 0;
	private int maxLengthOfLink = 0;
	/**
	 * Starts at Integer.MAX_VALUE so the first value passed to setMinLengthOfLink always replaces
	 * it; if no link is ever recorded the getter returns Integer.MAX_VALUE rather than zero.
	 */
	private int minLengthOfLink = Integer.MAX_VALUE;
	private int countNonDoorRangLink = 0;
	private int countNonAddressPointLink = 0;
	private int countNonDoorLink = 0;
	private int outputUniDBIds = 0;
	private Map<BigDecimal, TGDBAdminCenter> salvageAdminCenterMap = new HashMap<>();
	private Map<String, Integer> streetSuffixTypes = new HashMap<>();
	private Map<String, Integer> streetPrefixTypes = new HashMap<>();
	private Map<String, Integer> streetPrefixDirs = new HashMap<>();
	private Map<String, Integer> streetSuffixDirs = new HashMap<>();

	public CountryTracker(TnGeoCountry country) {
		this.country = country;
	}
	
	/**
	 * Returns the stored tracker for the name, or creates one tagged with that name and stores it,
	 * so repeated calls with the same name share one instance.
	 */
	public LogicBlockTracker getBlockTracker(LogicBlockName name) {
		if(this.blockTrackerMap.containsKey(name)) {
			return this.blockTrackerMap.get(name);
		}
		
		LogicBlockTracker tracker = new LogicBlockTracker();
		tracker.setLogicName(name);
		this.blockTrackerMap.put(name, tracker);		
		return tracker;
	}

	public TnGeoCountry getCountry() {
		return country;
	}

	public Map<LogicBlockName, LogicBlockTracker> getBlockTrackerMap() {
		return blockTrackerMap;
	}
	
	public long getRegularProcessTime() {
		return regularProcessTime;
	}

	public void setRegularProcessTime(long regularProcessTime) {
		this.regularProcessTime = regularProcessTime;
	}

	public void addSalvageAdminCenter(TGDBAdminCenter adminCenter) {
		if(adminCenter == null) {
			return;
		}
		
		BigDecimal nodeId = adminCenter.getHeader().getHeadId();
		
		// Keeps the first center per header id, and a later center with an equal id is dropped.
		// Keys are compared with BigDecimal.equals, so ids 5 and 5.0 count as different keys.
		if(!this.salvageAdminCenterMap.containsKey(nodeId)) {
			this.salvageAdminCenterMap.put(nodeId, adminCenter);
		}
	}
	
	public void addSalvageAdminCenter(Map<BigDecimal, TGDBAdminCenter> adminCenterMap) {
		// The field is replaced by whatever TnGeoMapUtils.mergeMap returns, so a map obtained
		// earlier from getSalvageAdminCenterMap may no longer be the one this tracker holds.
		this.salvageAdminCenterMap = TnGeoMapUtils.mergeMap(this.salvageAdminCenterMap, adminCenterMap);
	}
	
	public Map<BigDecimal, TGDBAdminCenter> getSalvageAdminCenterMap(){
		return this.salvageAdminCenterMap;
	}
	
	public void addStreetPrefixType(String prefixType) {
		// Null or blank values are skipped; any other value goes to TnGeoMapUtils.mapCounter with
		// the matching map, and the three add methods below follow the same pattern.
		if(StringUtils.isNotBlank(prefixType)) {
			TnGeoMapUtils.mapCounter(this.streetPrefixTypes, prefixType);
		}
	}
	
	public void addStreetSuffixType(String suffixType) {
		if(StringUtils.isNotBlank(suffixType)) {
			TnGeoMapUtils.mapCounter(this.streetSuffixTypes, suffixType);
		}
	}
	
	public void addStreetPrefixDir(String prefixDir) {
		if(StringUtils.isNotBlank(prefixDir)) {
			TnGeoMapUtils.mapCounter(this.streetPrefixDirs, prefixDir);
		}
	}
	
	public void addStreetSuffixDir(String suffixDir) {
		if(StringUtils.isNotBlank(suffixDir)) {
			TnGeoMapUtils.mapCounter(this.streetSuffixDirs, suffixDir);
		}
	}

	/**
	 * @return the streetSuffixTypes
	 */
	public Map<String, Integer> getStreetSuffixTypes() {
		return streetSuffixTypes;
	}

	/**
	 * @return the streetPrefixTypes
	 */
	public Map<String, Integer> getStreetPrefixTypes() {
		return streetPrefixTypes;
	}

	/**
	 * @return the streetPrefixDirs
	 */
	public Map<String, Integer> getStreetPrefixDirs() {
		return streetPrefixDirs;
	}

	/**
	 * @return the streetSuffixDirs
	 */
	public Map<String, Integer> getStreetSuffixDirs() {
		return streetSuffixDirs;
	}
	
	public long getPreProcessTime() {
		return preProcessTime;
	}

	public void setPreProcessTime(long preProcessTime) {
		this.preProcessTime = preProcessTime;
	}

	/**
	 * @return the addressPointCount
	 */
	public int getAddressPointCount() {
		return addressPointCount;
	}

	/**
	 * @param addressPointCount the addressPointCount to set
	 */
	public void setAddressPointCount(int addressPointCount) {
		this.addressPointCount = addressPointCount;
	}
	
	/**
	 * @return the crossStreetCount
	 */
	public int getCrossStreetCount() {
		return crossStreetCount;
	}

	/**
	 * @param crossStreetCount the crossStreetCount to set
	 */
	public void setCrossStreetCount(int crossStreetCount) {
		this.crossStreetCount = crossStreetCount;
	}
	
	public void addCrossStreetCount(int crossStreetCount) {
		// Adds to the current count, unlike setCrossStreetCount, which overwrites it.
		this.crossStreetCount += crossStreetCount;
	}

	/**
	 * @return the lengthOfLinks
	 */
	public long getLengthOfLinks() {
		return lengthOfLinks;
	}

	/**
	 * @param lengthOfLink the length to add to lengthOfLinks
	 */
	public void addLengthOfLinks(int lengthOfLink) {
		this.lengthOfLinks += lengthOfLink;
	}
	

	/**
	 * @return the maxLengthOfLink
	 */
	public int getMaxLengthOfLink() {
		return maxLengthOfLink;
	}

	/**
	 * @param maxLengthOfLink the maxLengthOfLink to set
	 */
	public void setMaxLengthOfLink(int maxLengthOfLink) {
		// Only a larger value is kept: after calls with 40, 120 and 90 the field holds 120.
		// Because it starts at 0, zero or negative lengths never change it.
		if(maxLengthOfLink > this.maxLengthOfLink) {
			this.maxLengthOfLink = maxLengthOfLink;
		}
	}

	/**
	 * @return the outputUniDBIds
	 */
	public int getOutputUniDBIds() {
		return outputUniDBIds;
	}

	/**
	 * @param outputUniDBIds the count to add to outputUniDBIds
	 */
	public void addOutputUniDBIds(int outputUniDBIds) {
		this.outputUniDBIds += outputUniDBIds;
	}

	/**
	 * @return the minLengthOfLink
	 */
	public int getMinLengthOfLink() {
		return minLengthOfLink;
	}

	/**
	 * @param minLengthOfLink the minLengthOfLink to set
	 */
	public void setMinLengthOfLink(int minLengthOfLink) {
		// Only a smaller value is kept: after calls with 120, 40 and 90 the field holds 40.
		if(minLengthOfLink < this.minLengthOfLink) {
			this.minLengthOfLink = minLengthOfLink;
		}
	}

	/**
	 * @return the countNonDoorRangLink
	 */
	public int getCountNonDoorRangLink() {
		return countNonDoorRangLink;
	}

	/**
	 * @param countNonDoorRangLink the count to add to countNonDoorRangLink
	 */
	public void addCountNonDoorRangLink(int countNonDoorRangLink) {
		this.countNonDoorRangLink += countNonDoorRangLink;
	}

	/**
	 * @return the countNonAddressPointLink
	 */
	public int getCountNonAddressPointLink() {
		return countNonAddressPointLink;
	}

	/**
	 * @param countNonAddressPointLink the count to add to countNonAddressPointLink
	 */
	public void addCountNonAddressPointLink(int countNonAddressPointLink) {
		this.countNonAddressPointLink += countNonAddressPointLink;
	}

	/**
	 * @return the countNonDoorLink
	 */
	public int getCountNonDoorLink() {
		return countNonDoorLink;
	}

	/**
	 * @param countNonDoorLink the count to add to countNonDoorLink
	 */
	public void addCountNonDoorLink(int countNonDoorLink) {
		this.countNonDoorLink += countNonDoorLink;
	}

	/**
	 * Clear big data such as HashMap/List to save memory space
	 */
	public void clearBigData() {
		// Only these five maps are emptied; counters, timings, the country and the block tracker
		// map keep their values.
		this.salvageAdminCenterMap.clear();
		this.streetPrefixDirs.clear();
		this.streetSuffixDirs.clear();
		this.streetPrefixTypes.clear();
		this.streetSuffixTypes.clear();
	}
	
	public void clear() {
		// Runs clearBigData, then nulls the country and zeroes the two timings and the address
		// point count; the other counters and the block tracker map are left unchanged.
		this.country = null;
		clearBigData();
		this.regularProcessTime = 0; 
		this.preProcessTime = 0;
		this.addressPointCount = 0;
	}
}
