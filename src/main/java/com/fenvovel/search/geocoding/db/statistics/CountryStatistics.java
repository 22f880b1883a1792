/*
 * Holds per-country tallies of address, road, street-name, city and door-number data as plain
 * mutable fields with getters and setters, and does no counting itself. Every counter starts at 0
 * and every map or set starts empty, so an instance reflects only what callers write into it.
 * Getters hand back the live collections rather than copies, so a caller that adds to a returned
 * map changes this object directly. Setters swap in a new reference without checking it. No method
 * depends on another or on call order, so keeping related fields consistent is up to callers.
 */
package com.fenvovel.search.geocoding.db.statistics;

import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CountryStatistics
{
    /**
     * The country these figures describe; it stays null until setCountry is called, since no
     * constructor sets it.
     */
    private TnGeoCountry country;
    
    private int countOfAddress = 0;
    private int countOfAddressPoint = 0;
    private int countOfAddressRange = 0;
    private int countOfEmptyDoorAddress = 0;
    
    /**
     * Kept apart from adminCentersMap: nothing here ties this count to the map's size or to the
     * sum of its values, so the two agree only if callers update both.
     */
    private int countOfAdminCenter = 0;
    private Map<String, Integer> adminCentersMap = new HashMap<String, Integer>();
    
    private int countOfHighway = 0;
    private int countOfLocalWay = 0;
    private int countOfCrossStreet = 0;
    
    /**
     * This map and the other String-to-Integer maps are HashMaps. They accept a null key and
     * return entries in no defined order, so a top-N view comes from sorting by value, not from
     * iteration order.
     */
    private Map<String, Integer> roadTypeMap = new HashMap<String, Integer>();
    private Map<String, Integer> roadPrefixDirMap = new HashMap<String, Integer>();
    private Map<String, Integer> roadSuffixDirMap = new HashMap<String, Integer>();
    private Map<String, Integer> mostPopularStreetNameMap = new HashMap<String, Integer>();
    
    private Map<String,Integer> streetNameWithNonWordCharMap = new HashMap<String, Integer>();
    private int maxLengthStreetName = 0;
    /**
     * Starts at 0 like the maximum, with no separate unset marker. A plain Math.min against real
     * lengths keeps giving 0, for example Math.min(0, 12) = 0.
     */
    private int minLengthStreetName = 0;
    
    private Map<String,Integer> mostPopularCityNameMap = new HashMap<String, Integer>();
    
    /**
     * These sets hold Integer members only, so adding the same number twice keeps one entry. They
     * record membership, not rank or frequency.
     */
    private Set<Integer> mostPopularStreets = new HashSet<Integer>();
    private Set<Integer> mostPopularCities = new HashSet<Integer>();
    
    /**
     * Keys are matched through DoorNumberPattern's equals and hashCode, so two patterns share one
     * counter only when those methods call them equal.
     */
    private Map<DoorNumberPattern,Integer> doorNumberPatternMap = new HashMap<DoorNumberPattern,Integer>();
    
    private Map<String,Integer> addressAttrAvailabilityMap = new HashMap<String,Integer>();

    public TnGeoCountry getCountry()
    {
        return country;
    }

    public void setCountry(TnGeoCountry country)
    {
        this.country = country;
    }

    public int getCountOfAddress()
    {
        return countOfAddress;
    }

    public void setCountOfAddress(int countOfAddress)
    {
        this.countOfAddress = countOfAddress;
    }

    public int getCountOfAddressPoint()
    {
        return countOfAddressPoint;
    }

    public void setCountOfAddressPoint(int countOfAddressPoint)
    {
        this.countOfAddressPoint = countOfAddressPoint;
    }

    public int getCountOfAddressRange()
    {
        return countOfAddressRange;
    }

    public void setCountOfAddressRange(int countOfAddressRange)
    {
        this.countOfAddressRange = countOfAddressRange;
    }

    public int getCountOfEmptyDoorAddress()
    {
        return countOfEmptyDoorAddress;
    }

    public void setCountOfEmptyDoorAddress(int countOfEmptyDoorAddress)
    {
        this.countOfEmptyDoorAddress = countOfEmptyDoorAddress;
    }

    public Map<String, Integer> getAdminCentersMap()
    {
        // Returns the stored map itself, so a put on the result updates these statistics. After
        // setAdminCentersMap(null), this returns null.
        return adminCentersMap;
    }

    public void setAdminCentersMap(Map<String, Integer> adminCentersMap)
    {
        // Replaces the reference outright: the previous map's entries are dropped from this
        // object, not merged into the new one.
        this.adminCentersMap = adminCentersMap;
    }

    public int getCountOfHighway()
    {
        return countOfHighway;
    }

    public void setCountOfHighway(int countOfHighway)
    {
        this.countOfHighway = countOfHighway;
    }

    public int getCountOfLocalWay()
    {
        return countOfLocalWay;
    }

    public void setCountOfLocalWay(int countOfLocalWay)
    {
        this.countOfLocalWay = countOfLocalWay;
    }

   
    public Map<String, Integer> getRoadTypeMap()
    {
        return roadTypeMap;
    }

    public void setRoadTypeMap(Map<String, Integer> roadTypeMap)
    {
        this.roadTypeMap = roadTypeMap;
    }

    public Map<String, Integer> getRoadPrefixDirMap()
    {
        return roadPrefixDirMap;
    }

    public void setRoadPrefixDirMap(Map<String, Integer> roadPrefixDirMap)
    {
        this.roadPrefixDirMap = roadPrefixDirMap;
    }

    public Map<String, Integer> getRoadSuffixDirMap()
    {
        return roadSuffixDirMap;
    }

    public void setRoadSuffixDirMap(Map<String, Integer> roadSuffixDirMap)
    {
        this.roadSuffixDirMap = roadSuffixDirMap;
    }

    public Map<String, Integer> getMostPopularStreetNameMap()
    {
        return mostPopularStreetNameMap;
    }

    public void setMostPopularStreetNameMap(Map<String, Integer> mostPopularStreetNameMap)
    {
        this.mostPopularStreetNameMap = mostPopularStreetNameMap;
    }

    public Map<String, Integer> getStreetNameWithNonWordCharMap()
    {
        // The same live-reference rule applies here: entries added through this result appear in
        // later calls without any setter.
        return streetNameWithNonWordCharMap;
    }

    public void setStreetNameWithNonWordCharMap(Map<String, Integer> streetNameWithNonWordCharMap)
    {
        this.streetNameWithNonWordCharMap = streetNameWithNonWordCharMap;
    }

    public int getMaxLengthStreetName()
    {
        return maxLengthStreetName;
    }

    public void setMaxLengthStreetName(int maxLengthStreetName)
    {
        this.maxLengthStreetName = maxLengthStreetName;
    }

    public int getMinLengthStreetName()
    {
        return minLengthStreetName;
    }

    public void setMinLengthStreetName(int minLengthStreetName)
    {
        this.minLengthStreetName = minLengthStreetName;
    }

    public Map<String, Integer> getMostPopularCityNameMap()
    {
        return mostPopularCityNameMap;
    }

    public void setMostPopularCityNameMap(Map<String, Integer> mostPopularCityNameMap)
    {
        this.mostPopularCityNameMap = mostPopularCityNameMap;
    }

    public Set<Integer> getMostPopularStreets()
    {
        // The live set is returned, so adding to the result adds to these statistics.
        return mostPopularStreets;
    }

    public void setMostPopularStreets(Set<Integer> mostPopularStreets)
    {
        this.mostPopularStreets = mostPopularStreets;
    }

    public Set<Integer> getMostPopularCities()
    {
        return mostPopularCities;
    }

    public void setMostPopularCities(Set<Integer> mostPopularCities)
    {
        this.mostPopularCities = mostPopularCities;
    }

    public Map<DoorNumberPattern, Integer> getDoorNumberPatternMap()
    {
        return doorNumberPatternMap;
    }

    public void setDoorNumberPatternMap(Map<DoorNumberPattern, Integer> doorNumberPatternMap)
    {
        // A null argument is stored as given, and the matching getter then returns null.
        this.doorNumberPatternMap = doorNumberPatternMap;
    }

    public Map<String, Integer> getAddressAttrAvailabilityMap()
    {
        return addressAttrAvailabilityMap;
    }

    public void setAddressAttrAvailabilityMap(Map<String, Integer> addressAttrAvailabilityMap)
    {
        this.addressAttrAvailabilityMap = addressAttrAvailabilityMap;
    }

    public int getCountOfCrossStreet()
    {
        return countOfCrossStreet;
    }

    public void setCountOfCrossStreet(int countOfCrossStreet)
    {
        this.countOfCrossStreet = countOfCrossStreet;
    }

    public int getCountOfAdminCenter()
    {
        return countOfAdminCenter;
    }

    public void setCountOfAdminCenter(int countOfAdminCenter)
    {
        // Overwrites only the number; adminCentersMap is left unchanged.
        this.countOfAdminCenter = countOfAdminCenter;
    }
}
