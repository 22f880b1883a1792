/*
 * Gathers per-country statistics over geocoding address and admin-center data and hands them to a
 * StatisticsWriter. process opens one database connection, and for each configured country
 * getStatistics uses it for two passes. The first streams address records through a
 * TnGeoAddressReader, accumulates counters and tallies in local variables and copies them into a
 * CountryStatistics. The second streams admin-center records through another reader on the same
 * connection. getValidDoorRangeCount runs once per address and, besides returning a count, adds
 * door-range start patterns into the same pattern map that the address-point loop fills.
 */
package com.fenvovel.search.geocoding.db.statistics;

import com.fenvovel.search.geocoding.db.api.TnGeoProduct;
import com.fenvovel.search.geocoding.db.api.v2.reader.TnGeoAddressReader;
import com.fenvovel.search.geocoding.db.api.v2.reader.TnGeoAdminCenterReader;
import com.fenvovel.search.geocoding.db.api.v2.reader.TnGeoObjectReader;
import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAddressPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRange;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRangeSegment;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRangeUnit;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBStreetName;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoStreet;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.exception.ProcessorInterruptionException;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;
import com.fenvovel.search.geocoding.db.processor.IDBProcessor;
import com.fenvovel.search.geocoding.db.utils.TnGeoMapUtils;
import com.fenvovel.search.geocoding.db.utils.TnGeoObjUtils;
import com.fenvovel.search.geocoding.db.writer.StatisticsWriter;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class StatisticsProcessor implements IDBProcessor
{
	private static Logger logger = Logger.getLogger(StatisticsProcessor.class);
	
	/**
	 * A null connection or a DBConnectionException only logs and returns, as does an empty or null
	 * country list, so nothing is written in those cases. Otherwise the writer receives one
	 * CountryStatistics per configured country, in configured order, even for countries whose
	 * reader could not be prepared.
	 */
	@Override
	public void process() throws ProcessorInterruptionException
	{
		List<TnGeoCountry> countries = DBConfiguration.getInstance().getCountries();
		
	    Connection conn = null;
		try
		{
			conn = TGDBConnector.getInstance().getConnection();
			if(conn == null)
			{
				logger.error("Can't create connection with database.");
				return;
			}
		} 
		catch (DBConnectionException e)
		{
			logger.error(e.getMessage());
			return;
		}
		
		// The same schema is handed to both readers of every country and to the writer.
		String schema = DBConfiguration.getInstance().getGeoCoderCurrentSchema();
		logger.info("pre-process in schema " + schema);
		
		if(CollectionUtils.isEmpty(countries))
		{
			logger.error("Can't get any country.");
			return;
		}
		
		List<CountryStatistics> stasList = new ArrayList<CountryStatistics>();
		for(TnGeoCountry country : countries)
		{
			stasList.add(getStatistics(conn, country, schema));
		}
		
		StatisticsWriter writer = new StatisticsWriter(schema);
		writer.write(stasList);
	}
	
	/**
	 * Builds one country's statistics. If the address reader cannot be prepared, the result
	 * carries only the country, and every other field keeps whatever default CountryStatistics
	 * gives it.
	 */
	private CountryStatistics getStatistics(Connection conn, TnGeoCountry country, String schema)
	{
		CountryStatistics stas = new CountryStatistics();
		stas.setCountry(country);
		
		TnGeoObjectReader reader = new TnGeoAddressReader(schema, country, conn, TnGeoProduct.DENALI_P1);
        reader.setFetchSize(100);
        if(!reader.prepareReader())
        {
            return stas;
        }
        
        int countOfAddress = 0;
        int countOfAddrPoint = 0 ;
        int countOfAddrRange = 0;
        int countOfEmptyDoorAddr = 0;
        
        int countOfHighway = 0;
        int countOfLocalWay = 0;
        int countOfCrossStreet = 0;
        
        Map<String, Integer> roadTypeMap = new HashMap<String, Integer>();
        Map<String, Integer> roadPrefixMap = new HashMap<String, Integer>();
        Map<String, Integer> roadSuffixMap = new HashMap<String, Integer>();

        Map<String, Integer> streetNameMap = new HashMap<String, Integer>();
        Map<String, Integer> streetNameOfNonWordCharMap = new HashMap<String, Integer>();
        int maxLengthOfStreetName = 0;
        int minLengthOfStreetName = Integer.MAX_VALUE;
        
        Map<DoorNumberPattern, Integer> doorNumberPatternMap = new HashMap<DoorNumberPattern, Integer>();
        
        Map<String,Integer> addressAttrAvailabilityMap = new HashMap<String,Integer>();
        
        // Reads until next() yields null; each record is one address, counted once whatever number
        // of points or ranges it holds.
        while (true)
        {
            TnGeoAddressRecord address = (TnGeoAddressRecord) reader.next();
            if(address == null)
            {
                break;
            }
            
            countOfAddress ++;
            int numberOfCurrAddrPoint = address.getAddressPointList().size();
            // The range count covers only segments with a usable start and has already added their
            // start patterns to doorNumberPatternMap, so that map mixes range starts with the
            // point doors added below.
            int numberOfCurrAddrRange = getValidDoorRangeCount(address, doorNumberPatternMap);
            
            countOfAddrPoint += numberOfCurrAddrPoint;
            countOfAddrRange += numberOfCurrAddrRange;
            // An address with neither points nor counted range segments counts as empty-door, e.g.
            // one whose only segment starts with the text "null".
            if(numberOfCurrAddrPoint == 0 && numberOfCurrAddrRange == 0)
            {
                countOfEmptyDoorAddr++;
            }
            
            // Each address falls into exactly one of highway or local way, so the two counts
            // always add up to countOfAddress.
            if(TnGeoObjUtils.isHighWay(address))
            {
                countOfHighway++;
            }
            else
            {
            	countOfLocalWay++;
            }
            
            // Calculate the point door number pattern.
            for(TGDBAddressPoint addrPoint : address.getAddressPointList())
            {
                TnGeoMapUtils.mapCounter(doorNumberPatternMap, DoorNumberPattern.getPattern(addrPoint.getPointUnit().getDoor()));
            }
            
            // Adds the number of entries in the intersection map rather than one per address, so
            // an address with three intersected entries adds 3.
            if(MapUtils.isNotEmpty(address.getIntersectedPointsMap()))
            {
            	countOfCrossStreet += address.getIntersectedPointsMap().size();
            }
            
            // Every official street of the address is tallied, so an address with two official
            // names contributes two entries to each road and name map.
            for(TnGeoStreet tnstreet : address.getOfficialTnGeoStreets())
            {
                TGDBStreetName street = tnstreet.getStreetName();
                
                TnGeoMapUtils.mapCounter(roadTypeMap, street.getStreetType());
                TnGeoMapUtils.mapCounter(roadPrefixMap, street.getPrefixDir());
                TnGeoMapUtils.mapCounter(roadSuffixMap, street.getSuffixDir());
                TnGeoMapUtils.mapCounter(streetNameMap, street.getName());
                
                // Names containing anything besides letters, digits and spaces, such as "St. John"
                // with its dot or a hyphenated name, are also tallied separately.
                if(!StringUtils.isAlphanumericSpace(street.getName()))
                {
                	TnGeoMapUtils.mapCounter(streetNameOfNonWordCharMap, street.getName());
                }
                
                // Running extremes of name length. The minimum starts at Integer.MAX_VALUE so the
                // first name replaces it; if the country has no official street at all, the stored
                // values stay 0 and Integer.MAX_VALUE.
                maxLengthOfStreetName = street.getName().length() > maxLengthOfStreetName ? street.getName().length() : maxLengthOfStreetName;
                minLengthOfStreetName = street.getName().length() < minLengthOfStreetName ? street.getName().length() : minLengthOfStreetName;
            }
            
            // Each attribute key is tallied at most once per address, so its final value is the
            // number of addresses where that attribute is present and non-empty.
            if(CollectionUtils.isNotEmpty(address.getStateNames()))
            {
            	TnGeoMapUtils.mapCounter(addressAttrAvailabilityMap, "STATE");
            }
            
            if(CollectionUtils.isNotEmpty(address.getCountyNames()))
            {
            	TnGeoMapUtils.mapCounter(addressAttrAvailabilityMap, "COUNTY");
            }
            
            if(CollectionUtils.isNotEmpty(address.getCityNames()))
            {
            	TnGeoMapUtils.mapCounter(addressAttrAvailabilityMap, "CITY");
            }
            
            if(CollectionUtils.isNotEmpty(address.getLocality()))
            {
            	TnGeoMapUtils.mapCounter(addressAttrAvailabilityMap, "LOCALITY");
            }
            
            if(CollectionUtils.isNotEmpty(address.getSubLocality()))
            {
            	TnGeoMapUtils.mapCounter(addressAttrAvailabilityMap, "SUB_LOCALITY");
            }
            
            if(CollectionUtils.isNotEmpty(address.getNeighbourhood()))
            {
            	TnGeoMapUtils.mapCounter(addressAttrAvailabilityMap, "NEIGHBOURHOOD");
            }
            
            if(StringUtils.isNotEmpty(address.getPostalCode()))
            {
            	TnGeoMapUtils.mapCounter(addressAttrAvailabilityMap, "POSTAL_CODE");
            }
        }
        
        stas.setCountOfAddress(countOfAddress);
        stas.setCountOfAddressPoint(countOfAddrPoint);
        stas.setCountOfAddressRange(countOfAddrRange);
        stas.setCountOfEmptyDoorAddress(countOfEmptyDoorAddr);
        stas.setCountOfHighway(countOfHighway);
        stas.setCountOfLocalWay(countOfLocalWay);
        stas.setCountOfCrossStreet(countOfCrossStreet);
        stas.setDoorNumberPatternMap(doorNumberPatternMap);
        
        stas.setRoadTypeMap(roadTypeMap);
        stas.setRoadPrefixDirMap(roadPrefixMap);
        stas.setRoadSuffixDirMap(roadSuffixMap);
        
        // Only the ten most frequent street names are kept, while the non-word-character map keeps
        // every such name it saw.
        stas.setMostPopularStreetNameMap(TnGeoMapUtils.topCounter(streetNameMap, 10));
        stas.setStreetNameWithNonWordCharMap(streetNameOfNonWordCharMap);
        stas.setMaxLengthStreetName(maxLengthOfStreetName);
        stas.setMinLengthStreetName(minLengthOfStreetName);
        
        stas.setAddressAttrAvailabilityMap(addressAttrAvailabilityMap);
        
        // Count admin centers by admin type.
        TnGeoObjectReader adminCenterReader = new TnGeoAdminCenterReader(schema, country, conn, TnGeoProduct.DENALI_P1);
        adminCenterReader.setFetchSize(100);
        // A failed prepare here still returns the address figures set above, leaving the
        // admin-center count and map unset.
        if(!adminCenterReader.prepareReader())
        {
            return stas;
        }
        
        Map<String, Integer> adminCentersMap = new HashMap<String, Integer>();
        int countOfAdminCenter = 0;
        while(true)
        {
        	TnGeoAdminCenterRecord adminCenter = (TnGeoAdminCenterRecord)adminCenterReader.next();
        	if(adminCenter == null)
        	{
        		break;
        	}
        	
        	countOfAdminCenter ++;
        	// Keyed by the enum constant name of the admin type, so the map holds at most one key
        	// per constant.
        	TnGeoMapUtils.mapCounter(adminCentersMap, adminCenter.getAdminType().name());
        }
        
        stas.setCountOfAdminCenter(countOfAdminCenter);
        stas.setAdminCentersMap(adminCentersMap);
        
		return stas;
	}
	
	/**
	 * Counts door-range segments across every range and unit of the address, skipping those whose
	 * start is the literal text "null" in any letter case. For each counted segment it also
	 * records the pattern of its start, e.g. a start of "012" adds to START_WITH_ZERO.
	 */
	private int getValidDoorRangeCount(TnGeoAddressRecord address, Map<DoorNumberPattern, Integer> doorNumberPatternMap)
    {
        int count = 0;
        for(TGDBDoorRange range : address.getDoorRangeList())
        {
            for(TGDBDoorRangeUnit rangeUnit : range.getDoorRangeUnits())
            {
                for(TGDBDoorRangeSegment rangeSemg : rangeUnit.getSegments())
                {
                    if(!StringUtils.equalsIgnoreCase(rangeSemg.getStart(), "null"))
                    {
                        count ++;
                        TnGeoMapUtils.mapCounter(doorNumberPatternMap, DoorNumberPattern.getPattern(rangeSemg.getStart()));
                    }
                }
            }
        }
        
        return count;
    }
}
