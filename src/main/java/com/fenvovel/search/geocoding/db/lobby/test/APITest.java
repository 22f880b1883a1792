/*
 * Runs manual checks against the geocoding database through the shared connector singleton. Each
 * test method starts the connector, takes a JDBC connection, builds a reader scoped by a state
 * list, an admin type or a space code, sets fetch and limit sizes, and calls prepareReader. It
 * then pulls records with next() until it returns null, printing what it finds. A false from start
 * or prepareReader makes the test return false at once, and main runs only the space code test.
 */
package com.fenvovel.search.geocoding.db.lobby.test;

import com.fenvovel.search.geocoding.db.api.TnGeoProduct;
import com.fenvovel.search.geocoding.db.api.v2.reader.TnGeoAddressReader;
import com.fenvovel.search.geocoding.db.api.v2.reader.TnGeoAdminCenterReader;
import com.fenvovel.search.geocoding.db.api.v2.reader.TnGeoObjectReader;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminType;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class APITest
{
	/**
	 * Reads US address records filtered to the state codes CA and DC, collects each record's
	 * level-2 admin name, and prints the distinct names so the filter can be checked by eye.
	 */
	public static boolean testAddressReaderWithStates()
	{
		if (!TGDBConnector.getInstance().start())
			return false;
		
		Connection conn = null;
		try 
		{
			conn = TGDBConnector.getInstance().getConnection();
		} 
		catch (DBConnectionException e) 
		{
			e.printStackTrace();
		}
		
		List<String> stateFilterList = new ArrayList<String>();
		stateFilterList.add("CA");
		stateFilterList.add("DC");
		
		// The reader is held through the base type, so each record from next() has to be cast back
		// to the address record type.
		TnGeoObjectReader reader = new TnGeoAddressReader("uber_na_geocoder_15q2_v10", 
				TnGeoCountry.US, 
				conn, 
				stateFilterList, 
				TnGeoProduct.DENALI_P1);
		
		reader.setFetchSize(1000);
		reader.setLimitSize(1000);
		
		if (!reader.prepareReader())
			return false;
		
		// A set is used so that many records from the same state print that state once.
		Set<String> states = new HashSet<String>();
		for (;;)
		{
			TnGeoAddressRecord rec = (TnGeoAddressRecord)reader.next();
			if (rec == null)
				break;
			
			// Takes only the first level-2 admin entry and relies on every record carrying at
			// least one.
			String curState = rec.getAdminL2().get(0).getName().getName();
			
			states.add(curState);
		}
		
		System.out.println(states);
		
		return true;		
	}

	/**
	 * Reads admin center records for Mexico of the ALL_STATE type and prints each record's admin
	 * type, then closes the connector.
	 */
	public static boolean testAllState()
	{
		if (!TGDBConnector.getInstance().start())
			return false;
		
		Connection conn = null;
		try 
		{
			conn = TGDBConnector.getInstance().getConnection();
		} 
		catch (DBConnectionException e) 
		{
			e.printStackTrace();
		}
		
		TnGeoAdminCenterReader reader = new TnGeoAdminCenterReader(
			"uber_na_geocoder_15q2_v10", 
			TnGeoCountry.MEXICO,
			conn, 
			TnGeoAdminType.ALL_STATE,
			TnGeoProduct.DENALI_P1);
		
		reader.setFetchSize(1000);
		reader.setLimitSize(1000);
		
		if (!reader.prepareReader())
			return false;
		
		for (;;)
		{
			TnGeoAdminCenterRecord adminCenterRecord = (TnGeoAdminCenterRecord)reader.next();
			if (adminCenterRecord == null)
				break;
			System.out.println(adminCenterRecord.getAdminType());
		}
		
		TGDBConnector.getInstance().close();
		return true;
	}
	
	/**
	 * Reads address records in compact table mode, scoped by a numeric space code at STATE level,
	 * and prints each record's id.
	 */
	public static boolean testSpaceID()
	{
		if (!TGDBConnector.getInstance().start())
			return false;
		
		Connection connection = null;
		try 
		{
			connection = TGDBConnector.getInstance().getConnection();
		
			TnGeoAddressReader reader = new TnGeoAddressReader(
					"uber_na_geocoder_16q1_v11",
					TnGeoCountry.US,
					connection,
					new BigDecimal(21009408007L),
					TnGeoObjectReader.TnGeoSpaceCodeLevel.STATE,
					TnGeoAddressTableMode.COMPACT,
					TnGeoProduct.NON_LIMITATION_PROD);
			
			// Both sizes are 1 here, against 1000 in the other tests.
			reader.setFetchSize(1);
			reader.setLimitSize(1);
			
			if (!reader.prepareReader())
				return false;
			
			for (;;)
			{
				TnGeoAddressRecord record = (TnGeoAddressRecord)reader.next();
				if (record == null)
					break;
				
				System.out.println(record.getTngeoId());
			}
			return true;
		} 
		catch (DBConnectionException e) 
		{
			e.printStackTrace();
		}
		finally
		{
			// The finally block closes the connector on every exit from the try, including the
			// early return false and the return true inside it.
			TGDBConnector.getInstance().close();
		}
		
		return true;		
	}
	
	/**
	 * Runs only the space code test and ignores its boolean result.
	 */
	public static void main(String[] args)
	{
		APITest.testSpaceID();
	}
}
