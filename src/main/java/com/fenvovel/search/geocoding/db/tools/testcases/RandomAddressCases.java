/*
 * Builds geocoding query test cases from real address records. Records whose city and state match
 * the configured values are read from the configured table, and each record that has a street name
 * and an address point becomes one test result per street query pattern. getResult drives the
 * work: it calls the list form of getTnGeoObj for the sample and the id form to fetch a cross
 * street for the intersection patterns. The city and state fields are both query filters and
 * values written into results, and getResult may overwrite them as it runs, so a later call can
 * query with different values than the first.
 */
package com.fenvovel.search.geocoding.db.tools.testcases;

import com.fenvovel.search.geocoding.db.api.TnGeoProduct;
import com.fenvovel.search.geocoding.db.api.v2.reader.TnGeoAddressReader;
import com.fenvovel.search.geocoding.db.api.v2.reader.TnGeoAdminCenterReader;
import com.fenvovel.search.geocoding.db.api.v2.reader.TnGeoObjectReader;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAddressPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRange;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBPoint;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoStreet;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;
import com.fenvovel.search.geocoding.db.tools.TGDBTools;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

public class RandomAddressCases {

	private String city = "";

	private String state = "";

	private String country = "";

	private String locale = "";

	/**
	 * The table name is concatenated directly into the SQL of both lookups, and intersection ids
	 * are looked up in this same table.
	 */
	private String table = "";
	
	/**
	 * True when the country writes the door number after the street name; it decides whether door
	 * queries read like 'Main St 12' or '12 Main St'.
	 */
	private boolean isDoorBehindStreet = false;
	
	public RandomAddressCases(
			String city,
			String state,
			String country,
			String locale,
			String table)
	{
		super();
		this.city = city;
		this.state = state;
		this.country = country;
		this.locale = locale;
		this.table = table;
		this.isDoorBehindStreet = TGDBTools.isDoorBehindStreet(TnGeoCountry.parse(country));
	}

	/**
	 * Returns null, not an empty list, when no records are found or when any record in the sample
	 * is null; the null-record case also discards results already built.
	 */
	public List<TestCaseResult> getResult()
	{
		List<TnGeoAddressRecord> addressRecords = getTnGeoObj();
		if (CollectionUtils.isEmpty(addressRecords))
		{
			return null;
		}
		List<TestCaseResult> testCaseResults = new ArrayList<>();
		for (TnGeoAddressRecord addressRecord : addressRecords)
		{
			if (addressRecord == null)
			{
				return null;
			}
			// Records without an official street or an address point yield no cases; only the
			// first street name and the first address point's door are used.
			if (CollectionUtils.isEmpty(addressRecord.getOfficialTnGeoStreets())
					|| CollectionUtils.isEmpty(addressRecord.getAddressPointList()))
			{
				continue;
			}
			String street = addressRecord.getOfficialTnGeoStreets().get(0).getStreetName().getName();
			String door = addressRecord.getAddressPointList().get(0).getPointUnit().getDoor();
			// Each pattern adds one result, except the door patterns when the door is blank.
			for (QueryPatternEnum qpe : QueryPatternEnum.getStreetPattern())
			{
				TestCaseResult result = new TestCaseResult();
				if (CollectionUtils.isNotEmpty(addressRecord.getDoorRangeList()))
				{
					// The anchor is the first shape point of the first door range; without door
					// ranges it stays unset and ResultWriter writes an empty cell.
					result.setAnchorPoint(addressRecord.getDoorRangeList().get(0).getShapePoints().get(0).getPoint());
				}
				if (CollectionUtils.isNotEmpty(addressRecord.getAddressPointList()))
				{
					door = addressRecord.getAddressPointList().get(0).getPointUnit().getDoor();
				}
				String recordCity = addressRecord.getCityNames().get(0).getName().getName();
				// A blank city field is filled from the first record processed and then kept, so
				// later records in other cities still use it in the city-based patterns.
				if (StringUtils.isBlank(this.city))
				{
					this.city = recordCity;
				}
				// The last abbreviated state name wins and stays in the field for later records
				// and later calls; a record with no abbreviated form keeps the previous value.
				for (TnGeoAdminRecord adminName : addressRecord.getStateNames())
				{
					if (TGDBAttributeName.Form.ABBR.equals(adminName.getName().getForm()))
					{
						this.state = adminName.getName().getName();
					}
				}
				String zip = addressRecord.getPostalCode();
				result.setLocale(this.locale);
				String query = "";
				String tagID = "";
				StringBuilder sbTag = new StringBuilder();
				StringBuilder sbContentID = new StringBuilder();
				// Patterns with a city part use the city field in both the query and the id.
				// STREET, DOOR_STREET, STREET_ZIP and DOOR_STREET_ZIP pass the record's own city
				// to the id coder.
				switch (qpe)
				{
					case STREET: // STREET

						query = street;
						sbTag.append("Street=").append(street);
						tagID = Base64KeyValueAddressIdCoder.generateKeyValueString("", street, "", recordCity, state,
								zip, country, sbContentID);
						break;
					case DOOR_STREET: // DOOR_STREET
						if (StringUtils.isBlank(door))
						{
							// continue here skips the rest of the loop body for this pattern, so
							// no result is added for it.
							continue;
						}
						// Example: street 'Main St' and door '12' give '12 Main St', or 'Main St
						// 12' when the door goes behind the street.
						query = isDoorBehindStreet ? street + " " + door : door + " " + street;
						sbTag.append("Street=").append(street).append(";").append("Door=").append(door);
						tagID = Base64KeyValueAddressIdCoder.generateKeyValueString(door, street, "", recordCity,
								state, zip, country, sbContentID);						
						break;
					case STREET_CITY: // STREET_CITY
						query = street + ", " + city;
						sbTag.append("Street=").append(street).append(";").append("City=").append(city);
						tagID = Base64KeyValueAddressIdCoder.generateKeyValueString("", street, "", city, state,
								zip, country, sbContentID);						
						break;
					case DOOR_STREET_CITY: // DOOR_STREET_CITY
						if (StringUtils.isBlank(door))
						{
							continue;
						}
						query = ( isDoorBehindStreet ? street + " " + door : door + " " + street) + ", " + city;
						sbTag.append("Door=").append(door).append(";").append("Street=").append(street).append(";")
								.append("City=").append(city);
						tagID = Base64KeyValueAddressIdCoder.generateKeyValueString(door, street, "", city,
								state, zip, country, sbContentID);						
						break;
					case STREET_CITY_STATE: // STREET_CITY_STATE
						query = street + ", " + city + ", " + state;
						sbTag.append("Street=").append(street).append(";").append("City=").append(city).append(";")
								.append("State=").append(state);
						tagID = Base64KeyValueAddressIdCoder.generateKeyValueString("", street, "", city, state,
								zip, country, sbContentID);						
						break;
					case DOOR_STREET_CITY_STATE: // DOOR_STREET_CITY_STATE
						if (StringUtils.isBlank(door))
						{
							continue;
						}
						query = (isDoorBehindStreet ? street + " " + door : door + " " + street) + ", " + city + ", " + state;
						sbTag.append("Door=").append(door).append(";").append("Street=").append(street).append(";")
								.append("City=").append(city).append(";").append("State=").append(state);
						tagID = Base64KeyValueAddressIdCoder.generateKeyValueString(door, street, "", city,
								state, zip, country, sbContentID);
						break;
					case STREET_ZIP: // STREET_ZIP
						query = street + ", " + addressRecord.getPostalCode();
						sbTag.append("Street=").append(street).append(";").append("Zip=")
								.append(addressRecord.getPostalCode());
						tagID = Base64KeyValueAddressIdCoder.generateKeyValueString("", street, "", recordCity, state,
								zip, country, sbContentID);						
						break;
					case DOOR_STREET_ZIP: // DOOR_STREET_ZIP
						if (StringUtils.isBlank(door))
						{
							continue;
						}
						query = (isDoorBehindStreet ? street + " " + door : door + " " + street) + ", "
								+ addressRecord.getPostalCode();
						sbTag.append("Door=").append(door).append(";").append("Street=").append(street).append(";")
								.append("Zip=").append(addressRecord.getPostalCode());
						tagID = Base64KeyValueAddressIdCoder.generateKeyValueString(door, street, "", recordCity,
								state, addressRecord.getPostalCode(), country, sbContentID);
						break;
					case STREET_A_STREET_B: // STREET_A_STREET_B
						Map intersectedPointsMap = addressRecord.getIntersectedPointsMap();
						// The cross street is looked up by the first key of the intersection map,
						// read as a record id. With an empty map or a failed lookup, the query,
						// tags and id stay empty, but the result is still added.
						if (MapUtils.isNotEmpty(intersectedPointsMap))
						{
							TnGeoAddressRecord intersectedRecord = (TnGeoAddressRecord) getTnGeoObj((BigDecimal) new ArrayList<>(
									intersectedPointsMap.keySet()).get(0));
							if (intersectedRecord != null)
							{
								String street2 = intersectedRecord.getOfficialNames().get(0).getName();
								query = street + " & " + street2;
								sbTag.append("Street=").append(street).append(";")
										.append("CrossStreet=").append(street2);
								tagID = Base64KeyValueAddressIdCoder.generateKeyValueString("", street, street2, recordCity,
										state, zip, country, sbContentID);
							}
						}
						break;
					case STREET_A_STREET_B_CITY_STATE: // STREET_A_STREET_B_CITY_STATE
						intersectedPointsMap = addressRecord.getIntersectedPointsMap();
						if (MapUtils.isNotEmpty(intersectedPointsMap))
						{
							TnGeoAddressRecord intersectedRecord = (TnGeoAddressRecord) getTnGeoObj((BigDecimal) new ArrayList<>(
									intersectedPointsMap.keySet()).get(0));
							if (intersectedRecord != null)
							{
								String street2 = intersectedRecord.getOfficialNames().get(0).getName();
								query = street + " & " + street2 + ", " + city + " " + state;
								sbTag.append("Street=").append(street).append(";")
										.append("CrossStreet=").append(street2).append(";").append("City=").append(city)
										.append(";").append("State=").append(state);
								tagID = Base64KeyValueAddressIdCoder.generateKeyValueString("", street, street2, city,
										state, zip, country, sbContentID);
							}
						}
						break;
				}
				result.setTags(sbTag.toString());
				result.setQuery(query);
				// The source id ties the case back to its record: a record with id 42 gives
				// 'addr_42'.
				result.setSourceID("addr_" + addressRecord.getTngeoId().toString());
				result.setTagID(tagID);
				result.setContentIDs(sbContentID.toString());
				testCaseResults.add(result);
			}
		}
		return testCaseResults;
		
	}

	/**
	 * Loads at most 1000 records matching both city and state. Returns null if the connector or
	 * reader cannot start; on any exception it returns the records read so far.
	 */
	protected List<TnGeoAddressRecord> getTnGeoObj()
	{
		TGDBConnector cnn = TGDBConnector.getInstance();
		if (!cnn.start())
		{
			return null;
		}
		List<TnGeoAddressRecord> records = new ArrayList<TnGeoAddressRecord>();
		try
		{
			Connection connection = cnn.getConnection();
			// quotes in names are doubled so they stay inside the SQL string literals
			String sql = "select * from " +  table + " where exist(city, '" + StringUtils.replace(city, "'", "''")
					+ "') and exist(state, '" + StringUtils.replace(state, "'", "''") + "') limit 1000";
			TnGeoObjectReader reader = new TnGeoAddressReader(sql, connection, TnGeoProduct.DENALI_P1,TnGeoCountry.parse(country));
			reader.setFetchSize(100);
			if (!reader.prepareReader())
			{
				return null;
			}
			Object obj = null;
			// Reading stops at the first null returned by next().
			while ((obj = reader.next()) != null)
			{
				TnGeoAddressRecord record = (TnGeoAddressRecord) obj;
				records.add(record);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return records;
	}

	/**
	 * Fetches the record with the given id from the same table. Returns null when the connector,
	 * reader or row is missing or an exception occurs.
	 */
	protected TnGeoObject getTnGeoObj(BigDecimal id)
	{
		boolean isAddr = true;
		TGDBConnector cnn = TGDBConnector.getInstance();
		if (!cnn.start())
		{
			return null;
		}
		TnGeoObjectReader reader = null;
		try
		{
			Connection connection = cnn.getConnection();
			String sql = "";
			if (isAddr)
			{
				// The id is a BigDecimal taken from the intersection map, so it is written into
				// the SQL as a bare number.
				sql = "select * from " +  table + " where id = " + id;
				reader = new TnGeoAddressReader(sql, connection, TnGeoProduct.DENALI_P1,
						TnGeoCountry.parse(country));
				reader.setFetchSize(100);
				if (!reader.prepareReader())
				{
					return null;
				}
				// Only the first row is read.
				TnGeoAddressRecord record = (TnGeoAddressRecord) reader.next();
				if (record == null)
				{
					return null;
				}
				return record;
			}
			else
			{
				sql = "select * from " + table +  " where id = " + id;
				reader = new TnGeoAdminCenterReader(sql, connection, TnGeoProduct.DENALI_P1,
						TnGeoCountry.parse(country));
				reader.setFetchSize(100);
				if (!reader.prepareReader())
				{
					return null;
				}
				TnGeoAdminCenterRecord acr = (TnGeoAdminCenterRecord) reader.next();
				if (acr == null)
				{
					return null;
				}
				return acr;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs on every exit path, including the early returns inside the try, so the reader
			// is always closed.
			if (reader != null)
			{
				reader.close();
			}
		}
		return null;
	}
}
