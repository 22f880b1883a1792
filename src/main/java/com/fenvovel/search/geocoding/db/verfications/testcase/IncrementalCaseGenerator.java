/*
 * Builds regression cases for data that changed between a previous schema (preSchema) and a
 * current one (curSchema), using one shared connection. For each country listed in the current
 * schema it reads the rows flagged as added streets, added cities and deleted cities from the
 * incremental tables. It looks up the row with the same id in the previous schema's compact table
 * and keeps only the names that differ. TestCaseUtils then turns those names into IncrementalCase
 * objects.
 */
package com.fenvovel.search.geocoding.db.verfications.testcase;

import com.fenvovel.search.geocoding.db.api.TnGeoProduct;
import com.fenvovel.search.geocoding.db.api.v2.reader.TnGeoAddressReader;
import com.fenvovel.search.geocoding.db.api.v2.reader.TnGeoAdminCenterReader;
import com.fenvovel.search.geocoding.db.api.v2.reader.TnGeoObjectReader;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminType;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoUpdateStatus;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;
import com.fenvovel.search.geocoding.db.tools.testcases.TestCaseResult;
import com.fenvovel.search.geocoding.db.utils.TGDBAttributeNameUtils;
import com.fenvovel.search.geocoding.db.utils.TnGeoAdminNameUtils;
import com.fenvovel.search.geocoding.db.utils.TnGeoDBUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class IncrementalCaseGenerator {

	/**
	 * Schema of the previous data, read only through the compact tables by id.
	 */
	private String preSchema = "";

	/**
	 * Schema that supplies both the country list and the incremental tables.
	 */
	private String curSchema = "";

	private Connection conn = null;

	/**
	 * Passed as the limit size to each of the three incremental readers. Each record read can
	 * still yield several cases.
	 */
	private int amount = 10;

	public IncrementalCaseGenerator(String preSchema, String curSchema, Connection conn, int amount) {
		this.preSchema = preSchema;
		this.curSchema = curSchema;
		this.conn = conn;
		this.amount = amount;
	}

	/**
	 * Same as the other constructor, with amount fixed at 10.
	 */
	public IncrementalCaseGenerator(String preSchema, String curSchema, Connection conn) {
		this.preSchema = preSchema;
		this.curSchema = curSchema;
		this.conn = conn;
		this.amount = 10;
	}

	/**
	 * Getting incremental cases
	 *
	 * @return list of incremental cases
	 */
	public List<IncrementalCase> getIncrementalCases() {
		// Cases are added in country order, and within a country as added streets, then added
		// cities, then deleted cities.
		List<TnGeoCountry> countries = TnGeoDBUtils.getCountriesFromDB(conn, null, "", curSchema);
		List<IncrementalCase> incrementalCases = new ArrayList<>();
		for (TnGeoCountry country : countries) {
			List<IncrementalCase> addedStreetCases = getAddedStreetCases(country);
			incrementalCases.addAll(addedStreetCases);
			List<IncrementalCase> addedCities = getAddedCityCenterCases(country);
			incrementalCases.addAll(addedCities);
			List<IncrementalCase> deletedCitis = getDeletedCityCenter(country);
			incrementalCases.addAll(deletedCitis);
		}
		return incrementalCases;
	}

	/**
	 * Getting incremental cases for added streets
	 *
	 * @param country
	 *            country
	 * @return list of incremental cases
	 */
	public List<IncrementalCase> getAddedStreetCases(TnGeoCountry country) {
		// For a country whose ISO3 name is "USA", this queries
		// <curSchema>.usa_addr_compact_incremental. The PostgreSQL @> operator keeps rows whose
		// update_code array contains STREET_NAME_ON_ADDED.
		if (null == country) return Collections.emptyList();
		String incStreetSql = "select * from " + curSchema + "." + country.getIso3Name().toLowerCase()
						+ "_addr_compact_incremental where update_code" + " @> "
						+ "ARRAY['STREET_NAME_ON_ADDED']";

		TnGeoAddressReader incStreetReader;
		try {
			incStreetReader = new TnGeoAddressReader(incStreetSql, conn, TnGeoProduct.DENALI_P1,
											TnGeoAddressTableMode.INCREMENTAL, country);
			incStreetReader.setFetchSize(1000);
			incStreetReader.setLimitSize(amount);
			if (!incStreetReader.prepareReader()) {
				return Collections.emptyList();
			}
		} catch (Exception e) {
			return Collections.emptyList();
		}
		List<TnGeoAddressRecord> addressRecords = new ArrayList<TnGeoAddressRecord>();
		// Reads until next returns null, holding all fetched records in memory.
		while (true) {
			TnGeoAddressRecord record = (TnGeoAddressRecord) incStreetReader.next();
			if (null == record) break;
			addressRecords.add(record);
		}

		if (CollectionUtils.isNotEmpty(addressRecords)) {
			// Remove all old names, we only need added name.
			for (TnGeoAddressRecord incAddr : addressRecords) {
				// Looks up the same id in the previous schema, expecting at most one row.
				String compSQL = "select * from " + preSchema + "." + country.getIso3Name().toLowerCase()
								+ "_addr_compact where id = " + incAddr.getId();
				TnGeoAddressReader compReader = new TnGeoAddressReader(compSQL, conn, TnGeoProduct.DENALI_P1,
												TnGeoAddressTableMode.COMPACT, country);
				compReader.setLimitSize(1);
				// A single failed lookup discards the street cases already gathered for this
				// country, not just this record.
				if (!compReader.prepareReader()) {
					return Collections.emptyList();
				}
				TnGeoAddressRecord compAddr = (TnGeoAddressRecord) compReader.next();

				// When the id is absent from the previous schema, null is passed as the names to
				// exclude.
				List result = TGDBAttributeNameUtils
								.listNotContains(incAddr.getOfficialNames(),
												null == compAddr ? null : compAddr.getOfficialNames());
				// The records in addressRecords are changed in place, and the loop below builds
				// cases from these altered records.
				incAddr.getTnGeoStreets().clear();
				incAddr.setOfficialNames(result);
			}
		}

		if (CollectionUtils.isNotEmpty(addressRecords)) {
			List<IncrementalCase> retVal = new ArrayList<>();
			for (TnGeoAddressRecord record : addressRecords) {
				// One record can give several results. Invalid ones are skipped, and a tag ID that
				// is not an integer throws NumberFormatException out of getIncrementalCases.
				List<TestCaseResult> testCases = TestCaseUtils.generateAddressTestCase(record, country);
				for (TestCaseResult tcr : testCases) {
					if (!tcr.isValid()) continue;
					IncrementalCase incCase = new IncrementalCase();
					incCase.setField("street");
					incCase.setFlag(TnGeoUpdateStatus.ADDED);
					incCase.setNewValue(tcr.getQuery());
					incCase.setId(Integer.parseInt(tcr.getTagID()));
					incCase.setCountry(country.getIso3Name());
					// The state is taken from the record's own state names, not from the test
					// case.
					incCase.setState(TnGeoAdminNameUtils.getOfficialName(record.getStateNames()));
					incCase.setAnchorPoint(tcr.getAnchorPoint());
					incCase.setLocale(tcr.getLocale());
					retVal.add(incCase);
				}
			}
			return retVal;
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Getting incremental cases for added citis
	 *
	 * @param country
	 *            country
	 * @return list of incremental cases
	 */
	public List<IncrementalCase> getAddedCityCenterCases(TnGeoCountry country) {
		// Same query pattern as for streets, on the admin_center incremental table, limited to
		// CITY_ON_ADDED rows of type CITY.
		if (null == country) return Collections.emptyList();
		String incCitySql =
						"select * from " + curSchema + "." + country.getIso3Name().toLowerCase()
										+ "_admin_center_compact_incremental where "
										+ "update_code @> " + "ARRAY['CITY_ON_ADDED']"
										+ " and type = " + "'CITY'";

		// Unlike the street method, there is no try/catch here, so exceptions from building or
		// preparing the reader reach the caller.
		TnGeoObjectReader incCityReader =
						new TnGeoAdminCenterReader(incCitySql, conn, TnGeoProduct.DENALI_P1,
										TnGeoAddressTableMode.INCREMENTAL, country);
		incCityReader.setFetchSize(1000);
		incCityReader.setLimitSize(amount);
		if (!incCityReader.prepareReader()) return Collections.emptyList();

		List<TnGeoAdminCenterRecord> incrementalCityRecords = new ArrayList<TnGeoAdminCenterRecord>();
		while (true) {
			TnGeoAdminCenterRecord record = (TnGeoAdminCenterRecord)incCityReader.next();
			if (null == record) break;
			incrementalCityRecords.add(record);
		}

		if (CollectionUtils.isNotEmpty(incrementalCityRecords)) {
			for (TnGeoAdminCenterRecord incCity : incrementalCityRecords) {
				String compSQL =
								"select * from " + preSchema + "." + country.getIso3Name().toLowerCase()
												+ "_admin_center_compact where id = " + incCity.getId();
				TnGeoObjectReader compReader = new TnGeoAdminCenterReader(compSQL, conn,
												TnGeoProduct.DENALI_P1, TnGeoAddressTableMode.COMPACT, country);
				compReader.setLimitSize(1);
				// A failed lookup drops every added-city case for this country.
				if(!compReader.prepareReader()) return Collections.emptyList();
				TnGeoAdminCenterRecord compCityRecord = (TnGeoAdminCenterRecord) compReader.next();

				List result = TGDBAttributeNameUtils
								.listNotContains(incCity.getOfficialNames(),
												null == compCityRecord ? null : compCityRecord.getOfficialNames());
				// Only the official names are replaced here; nothing else on the record is
				// cleared.
				incCity.setOfficialNames(result);
			}
		}

		// Empty reads end here, after the filtering loop has done nothing.
		if (CollectionUtils.isEmpty(incrementalCityRecords)) return Collections.emptyList();

		List<IncrementalCase> retVal = new ArrayList<>();
		for (TnGeoAdminCenterRecord record : incrementalCityRecords) {
			List<TestCaseResult> testCases =
							TestCaseUtils.generateAdminCenterTestCase(record, TnGeoAdminType.CITY, country);
			for (TestCaseResult tcr : testCases) {
				if (!tcr.isValid()) continue;
				IncrementalCase incCase = new IncrementalCase();
				incCase.setField("city");
				incCase.setFlag(TnGeoUpdateStatus.ADDED);
				incCase.setNewValue(tcr.getQuery());
				incCase.setId(Integer.parseInt(tcr.getTagID()));
				incCase.setCountry(country.getIso3Name());
				incCase.setState(TnGeoAdminNameUtils.getOfficialName(record.getStateNames()));
				incCase.setAnchorPoint(tcr.getAnchorPoint());
				incCase.setLocale(tcr.getLocale());
				retVal.add(incCase);
			}
		}
		return retVal;
	}

	/**
	 * Getting incremental cases for deleted citis
	 *
	 * @param country
	 *            country
	 * @return list of incremental cases
	 */
	public List<IncrementalCase> getDeletedCityCenter(TnGeoCountry country) {
		// Reads CITY_ON_DELETED rows of type CITY. The cases are then built from the previous
		// schema's records, where the deleted names still exist.
		if (null == country) return Collections.emptyList();
		String incCitySql =
						"select * from " + curSchema + "." + country.getIso3Name().toLowerCase()
										+ "_admin_center_compact_incremental where "
										+ "update_code @> " + "ARRAY['CITY_ON_DELETED']"
										+ " and type = " + "'CITY'";
		TnGeoObjectReader incCityReader =
						new TnGeoAdminCenterReader(incCitySql, conn, TnGeoProduct.DENALI_P1,
										TnGeoAddressTableMode.INCREMENTAL, country);
		incCityReader.setFetchSize(1000);
		incCityReader.setLimitSize(amount);
		if (!incCityReader.prepareReader()) return Collections.emptyList();

		List<TnGeoAdminCenterRecord> incrementalCityRecords = new ArrayList<TnGeoAdminCenterRecord>();
		while (true) {
			TnGeoAdminCenterRecord record = (TnGeoAdminCenterRecord)incCityReader.next();
			if (null == record) break;
			incrementalCityRecords.add(record);
		}

		// Holds the previous-schema records, each with its names narrowed; only these records
		// become cases.
		List<TnGeoAdminCenterRecord> compActCityRecords = new ArrayList<TnGeoAdminCenterRecord>();
		if (CollectionUtils.isNotEmpty(incrementalCityRecords)) {
			// Keep only the names that no longer exist in the current schema.
			for (TnGeoAdminCenterRecord incCity : incrementalCityRecords) {
				String compSQL =
								"select * from " + preSchema + "." + country.getIso3Name().toLowerCase()
												+ "_admin_center_compact where id = " + incCity.getId();
				TnGeoObjectReader compReader =
								new TnGeoAdminCenterReader(compSQL, conn, TnGeoProduct.DENALI_P1,
												TnGeoAddressTableMode.COMPACT, country);
				compReader.setLimitSize(1);
				if(!compReader.prepareReader()) return Collections.emptyList();

				TnGeoAdminCenterRecord compCityRecord = (TnGeoAdminCenterRecord) compReader.next();
				// An id missing from the previous schema gives no case.
				if (null == compCityRecord) continue;
				// The arguments are the reverse of the added-city call: previous names come first
				// and incoming names are excluded.
				List result = TGDBAttributeNameUtils
								.listNotContains(compCityRecord.getOfficialNames(),
												incCity.getOfficialNames());
				compCityRecord.setOfficialNames(result);
				compActCityRecords.add(compCityRecord);
			}
		}

		// If every lookup was skipped, compActCityRecords is empty and the loop below returns an
		// empty list anyway.
		if (CollectionUtils.isEmpty(incrementalCityRecords)) return Collections.emptyList();

		List<IncrementalCase> retVal = new ArrayList<>();
		for (TnGeoAdminCenterRecord record : compActCityRecords) {
			List<TestCaseResult> testCases =
							TestCaseUtils.generateAdminCenterTestCase(record, TnGeoAdminType.CITY, country);
			for (TestCaseResult tcr : testCases) {
				if (!tcr.isValid()) continue;
				IncrementalCase incCase = new IncrementalCase();
				incCase.setField("city");
				incCase.setFlag(TnGeoUpdateStatus.DELETED);
				// A deleted name is stored as the old value, paired with the DELETED flag.
				incCase.setOldValue(tcr.getQuery());
				incCase.setId(Integer.parseInt(tcr.getTagID()));
				incCase.setCountry(country.getIso3Name());
				incCase.setState(TnGeoAdminNameUtils.getOfficialName(record.getStateNames()));
				incCase.setAnchorPoint(tcr.getAnchorPoint());
				incCase.setLocale(tcr.getLocale());
				retVal.add(incCase);
			}
		}
		return retVal;
	}

	/**
	 * Starts the connector, generates cases for two fixed schemas with the default amount of 10,
	 * and prints each case.
	 */
	public static void main(String[] args) {
		if (!TGDBConnector.getInstance().start()) return;

		Connection conn = null;
		// If getConnection throws, the stack trace is printed and the generator still runs with a
		// null connection.
		try {
			conn = TGDBConnector.getInstance().getConnection();
		} catch (DBConnectionException e) {
			e.printStackTrace();
		}
		IncrementalCaseGenerator generator = new IncrementalCaseGenerator
						("uber_na_geocoder_15q1_v10", "uber_na_geocoder_15q2_v10", conn);
		List<IncrementalCase> result = generator.getIncrementalCases();
		for (IncrementalCase incCase : result) {
			System.out.println(incCase.toString());
		}
	}
}
