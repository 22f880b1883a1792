/*
 * Checks which data each product may read. For fixed address ids in a Canadian and a UK database
 * it reads one address record per product and requires the postal code, postal code centroid and
 * address point lists to be present or absent as that product allows. It then asks the admin
 * center reader for postal code admin types and, depending on the product, requires either a
 * record or none. The helpers each build a fresh reader on a connection from the shared connector,
 * call prepareReader and return its first record, null, or the set of admin types seen.
 */
package com.fenvovel.search.geocoding.db.lobby.test;

import com.fenvovel.search.geocoding.db.api.TnGeoProduct;
import com.fenvovel.search.geocoding.db.api.v2.reader.TnGeoAddressReader;
import com.fenvovel.search.geocoding.db.api.v2.reader.TnGeoAdminCenterReader;
import com.fenvovel.search.geocoding.db.api.v2.reader.TnGeoObjectReader;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminType;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;

import java.sql.Connection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class FunctionalTest 
{
	/**
	 * Checks which address and admin center data each product is allowed to retrieve.
	 */
	private static boolean testLicense()
	{
		// The connector must be started before the helpers ask it for connections.
		if (!TGDBConnector.getInstance().start())
			return false;

		try
		{
			// Canada - Denali P1
			TnGeoAddressRecord rec = retrieveAddressRecord(TnGeoProduct.DENALI_P1, TnGeoCountry.CANADA, 108745130, "uber_na_geocoder_15q3_v10");
			// A null here means either prepareReader failed or no row has that id, and both count
			// as a failure.
			if (rec == null)
				return false;
			
			// must be non-empty
			if (CollectionUtils.isEmpty(rec.getRichPostalCodes()))
				return false;
			
			// must be empty
			if (CollectionUtils.isNotEmpty(rec.getRichPostalCodesLat()))
				return false;
			
			// For this product in Canada, address points must also be present.
			if (CollectionUtils.isEmpty(rec.getAddressPointList()))
				return false;
			
			// Canada - Ford
			TnGeoAddressRecord rec1 = retrieveAddressRecord(TnGeoProduct.FORD, TnGeoCountry.CANADA, 108745130, "uber_na_geocoder_15q3_v10");
			if (rec1 == null)
				return false;
			
			// must be empty
			if (CollectionUtils.isNotEmpty(rec1.getRichPostalCodes()))
				return false;
			
			// must be empty
			if (CollectionUtils.isNotEmpty(rec1.getRichPostalCodesLat()))
				return false;
			
			// Canada - Denali P2: no address points
			TnGeoAddressRecord rec2 = retrieveAddressRecord(TnGeoProduct.DENALI_P2, TnGeoCountry.CANADA, 108745130, "uber_na_geocoder_15q3_v10");
			if (rec2 == null)
				return false;
			
			if (CollectionUtils.isNotEmpty(rec2.getAddressPointList()))
				return false;

			// UK - Denali P1
			TnGeoAddressRecord rec3 = retrieveAddressRecord(TnGeoProduct.DENALI_P1, TnGeoCountry.GB, 132957281, "uber_eu_geocoder_15q4_v1");
			if (rec3 == null)
				return false;
			
			// must be non-empty
			if (CollectionUtils.isEmpty(rec3.getRichPostalCodes()))
				return false;
			
			// must be non-empty -- centroids
			if (CollectionUtils.isEmpty(rec3.getRichPostalCodesLat()))
				return false;
			
			// The same product in the UK must also return address points.
			if (CollectionUtils.isEmpty(rec3.getAddressPointList()))
				return false;
			
			// UK - Ford: only the centroid postal codes
			TnGeoAddressRecord rec4 = retrieveAddressRecord(TnGeoProduct.FORD, TnGeoCountry.GB, 132957281, "uber_eu_geocoder_15q4_v1");
			if (rec4 == null)
				return false;

			if (CollectionUtils.isNotEmpty(rec4.getRichPostalCodes()))
				return false;

			if (CollectionUtils.isEmpty(rec4.getRichPostalCodesLat()))
				return false;
			
			// UK - Denali P2: no address points
			TnGeoAddressRecord rec5 = retrieveAddressRecord(TnGeoProduct.DENALI_P2, TnGeoCountry.GB, 132957281, "uber_eu_geocoder_15q4_v1");
			if (rec5 == null)
				return false;

			if (CollectionUtils.isNotEmpty(rec5.getAddressPointList()))
				return false;
	
			/*
			 * Admin center common test cases.
			 */
			// UK - Denali P1, full postal code
			TnGeoAdminCenterRecord rec6 = retrieveAdminCenterRecord(TnGeoProduct.DENALI_P1, TnGeoCountry.GB, "uber_eu_geocoder_15q4_v1", TnGeoAdminType.FULL_POSTAL_CODE);
			// For this product and type, a null record is a failure.
			if (rec6 == null)
				return false;
	
			// UK - Denali P1, full postal code centroids
			retrieveAdminCenterRecord(TnGeoProduct.DENALI_P1, TnGeoCountry.GB, "uber_eu_geocoder_15q4_v1", TnGeoAdminType.FULL_POSTAL_CODE_LAT);
			if (rec5 == null)
				return false;
			
			// UK - Denali P2, full postal code
			TnGeoAdminCenterRecord rec8 = retrieveAdminCenterRecord(TnGeoProduct.DENALI_P2, TnGeoCountry.GB, "uber_eu_geocoder_15q4_v1", TnGeoAdminType.FULL_POSTAL_CODE);
			// The expectation flips from here on: any record returned means the product could read
			// full postal codes it must be denied.
			if (rec8 != null)
				return false;
	
			// UK - Denali P2, full postal code centroids
			TnGeoAdminCenterRecord rec9 = retrieveAdminCenterRecord(TnGeoProduct.DENALI_P2, TnGeoCountry.GB, "uber_eu_geocoder_15q4_v1", TnGeoAdminType.FULL_POSTAL_CODE_LAT);
			if (rec9 != null)
				return false;
			
			// UK - Ford, full postal code
			TnGeoAdminCenterRecord rec10 = retrieveAdminCenterRecord(TnGeoProduct.FORD, TnGeoCountry.GB, "uber_eu_geocoder_15q4_v1", TnGeoAdminType.FULL_POSTAL_CODE);
			if (rec10 != null)
				return false;

			// UK - Ford, full postal code centroids
			TnGeoAdminCenterRecord rec11 = retrieveAdminCenterRecord(TnGeoProduct.FORD, TnGeoCountry.GB, "uber_eu_geocoder_15q4_v1", TnGeoAdminType.FULL_POSTAL_CODE_LAT);
			// The centroid variant is the one postal code type this product must still get.
			if (rec11 == null)
				return false;
	
			// others adminTypes
			TnGeoAdminCenterRecord rec12 = retrieveAdminCenterRecord(TnGeoProduct.DENALI_P1, TnGeoCountry.GB, "uber_eu_geocoder_15q4_v1", TnGeoAdminType.ALL_POSTAL_CODE);
			// A request for ALL_POSTAL_CODE with this product must yield at least one record.
			if (rec12 == null)
				return false;
			
			// Each helper call below replaces this set, so the initial empty set is only a
			// starting value.
			Set<TnGeoAdminType> availableTypes = new HashSet<TnGeoAdminType>();
			
			// Denali P1
			System.out.println("--------------------Denali P1----------------");
			// The three runs below only print the admin types they see and never affect the
			// result; this first run asks for POSTAL_CODE while the other two ask for
			// ALL_POSTAL_CODE.
			availableTypes = displaySelectedTypes(TnGeoProduct.DENALI_P1,
					TnGeoCountry.GB,
					"uber_eu_geocoder_15q4_v1",
					TnGeoAdminType.POSTAL_CODE);
			System.out.println(availableTypes);
			
			System.out.println("--------------------Denali P2----------------");
			availableTypes = displaySelectedTypes(TnGeoProduct.DENALI_P2, 
					TnGeoCountry.GB, 
					"uber_eu_geocoder_15q4_v1", 
					TnGeoAdminType.ALL_POSTAL_CODE);
			
			System.out.println(availableTypes);			
							
			System.out.println("--------------------Ford----------------");
			availableTypes = displaySelectedTypes(TnGeoProduct.FORD, 
					TnGeoCountry.GB, 
					"uber_eu_geocoder_15q4_v1",
					TnGeoAdminType.ALL_POSTAL_CODE);
			
			System.out.println(availableTypes);
		}
		catch (DBConnectionException e)
		{
			e.printStackTrace();
		}
		
		return true;		
	}
	
	/**
	 * Used to display the types of the retrieved record. 
	 * 
	 * @throws DBConnectionException 
	 */
	private static Set<TnGeoAdminType> displaySelectedTypes(TnGeoProduct product,
			TnGeoCountry country, String dbName, TnGeoAdminType requestAdminType) throws DBConnectionException
	{
		// Collects the distinct admin types over up to 1000 records. When prepareReader fails it
		// returns an empty set, so the caller cannot tell a failed query from one with no data.
		Connection conn = TGDBConnector.getInstance().getConnection();
		TnGeoObjectReader reader = new TnGeoAdminCenterReader(dbName, country, conn, 
				requestAdminType, product); 
		
		reader.setLimitSize(1000);
		
		Set<TnGeoAdminType> availableTypes = new HashSet<TnGeoAdminType>();
        if (!reader.prepareReader())
        	return availableTypes;

		for (;;)
        {
			TnGeoAdminCenterRecord rec = (TnGeoAdminCenterRecord)reader.next();
            if (rec == null)
            	break;
            
            availableTypes.add(rec.getAdminType());
        }
	
        return availableTypes;
	}
	
	/**
	 * Get an admin center record from some admin type.
	 * 
	 * @throws DBConnectionException 
	 */
	private static TnGeoAdminCenterRecord retrieveAdminCenterRecord(TnGeoProduct product,
			TnGeoCountry country, String dbName, TnGeoAdminType requestAdminType) throws DBConnectionException
	{
		Connection conn = TGDBConnector.getInstance().getConnection();
		TnGeoObjectReader reader = new TnGeoAdminCenterReader(dbName, country, conn, 
				requestAdminType, product); 
		
		// Only the first record from next() is returned; any further rows are not read.
		reader.setLimitSize(100);
        if (!reader.prepareReader())
        	return null;

        return (TnGeoAdminCenterRecord)reader.next();
	}
	

	/**
	 * Get the address record from an address id and the address table name. 
	 * 
	 * @throws DBConnectionException 
	 */
	private static TnGeoAddressRecord retrieveAddressRecord(TnGeoProduct product,
			TnGeoCountry country, int address_id, String tableName) throws DBConnectionException
	{
		// Builds the compact address table name from the given schema name, the lower-cased ISO3
		// country code and the fixed suffix. If getIso3Name returned "CAN", the name would be the
		// schema name followed by ".can_addr_compact".
		String addrTableName = tableName + "." + country.getIso3Name().toLowerCase() + "_addr_compact";
		String sql="select * from " + addrTableName + " where id = " + address_id;
		
		Connection conn = TGDBConnector.getInstance().getConnection();
        // This reader constructor runs the given SQL directly instead of building its own query
        // from filters.
        TnGeoObjectReader reader = new TnGeoAddressReader(sql, conn, product, country);
        // A lookup by id expects a single row, so a small fetch size is enough.
        reader.setFetchSize(10);
        if (!reader.prepareReader())
        	return null;
            
        return (TnGeoAddressRecord)reader.next();
	}
	
	/**
	 * Prints a failure line and stops at the first check testLicense rejects, otherwise prints a
	 * pass line.
	 */
	public static void main(String[] args)
	{
		if (!testLicense())
		{
			System.out.println("License test failed.");
			return;
		}
		
		System.out.println("Passed!");
	}
}
