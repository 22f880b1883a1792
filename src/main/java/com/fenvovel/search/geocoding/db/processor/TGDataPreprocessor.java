/*
 * Prepares a PostgreSQL schema that uses hstore and PostGIS for geocoding by running a fixed chain
 * of SQL stages. process() loads the configured countries and a connection, then runs
 * address-point and admin-center preparation, per-country way splitting with address generation,
 * index building and cleanup, in that order. It stops at the first stage that reports false. Each
 * stage runs only when its DBConfiguration flag is on, and every statement is built as text by a
 * private builder and sent through TGDBExecutor, whose boolean or null result drives the flow.
 * archiveUniDB is a separate public entry point that moves base tables into a "<schema>_archived"
 * schema.
 */
package com.fenvovel.search.geocoding.db.processor;

import com.fenvovel.search.geocoding.db.common.TGDBExecutor;
import com.fenvovel.search.geocoding.db.common.statement.TGUnidbStatement;
import com.fenvovel.search.geocoding.db.configuration.AddressLanguagesConfiguration;
import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.exception.ProcessorInterruptionException;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;
import com.fenvovel.search.geocoding.db.tracker.ProcessTracker;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TGDataPreprocessor implements IDBProcessor
{
	private static Logger logger = Logger.getLogger(TGDataPreprocessor.class);

	public TGDataPreprocessor()
	{

	}

	@Override
	public void process() throws ProcessorInterruptionException
	{
		List<TnGeoCountry> countries = DBConfiguration.getInstance()
				.getCountries();

		Connection unidbConn = null;
		try
		{
			// A null connection and a DBConnectionException end the run the same way: an error log
			// and a plain return, with no exception raised to the caller.
			unidbConn = TGDBConnector.getInstance().getUniDBConnection();
			if (unidbConn == null)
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

		String uniDBSchema = DBConfiguration.getInstance()
				.getUniDBCurrentSchema();
		logger.info("pre-process in schema " + uniDBSchema);

		// CollectionUtils.isEmpty treats a null list and an empty list alike, so either stops the
		// run before any SQL is sent.
		if (CollectionUtils.isEmpty(countries))
		{
			logger.error("Can't get any country.");
			return;
		}

		/**
		 * pre-process address point
		 */
		if (!preProcessAddressPoint(unidbConn, uniDBSchema))
		{
			// Stopping here matters because generateAddressRecord in splitWays reads the
			// address_point table built by this stage.
			return;
		}

		/**
		 * split ways
		 */
		if (!splitWays(countries, unidbConn, uniDBSchema))
		{
			// Only the address-table and index failures inside splitWays reach this return;
			// per-country failures there are skipped with continue.
			return;
		}

		/**
		 * index unidb
		 */
		if (!indexUnidb(countries, unidbConn, uniDBSchema))
		{
			return;
		}

		/**
		 * clean intermediate data
		 */
		cleanIntermediateData(countries, unidbConn, uniDBSchema);
	}

	/**
	 * Returns true without doing anything unless at least one processed country is in the
	 * admin-boundary list, matched through TnGeoCountry equality. Otherwise it builds three
	 * schema-wide indexes and then one name index per country, returning false at the first
	 * failure. For example, with countries [A, B] and support list [B], name indexes are still
	 * built for both A and B, because the loop runs over every processed country.
	 */
	private boolean indexUnidb(List<TnGeoCountry> countries, Connection conn,
			String uniDBSchema)
	{
		// check whether we support building admin boundary
		if (CollectionUtils.containsAny(
				DBConfiguration.getInstance().getCountriesSupportAdminBoundary(),
				countries) == false)
		{
			return true;
		}

		String sql = null;

		// The elapsed time only goes to the log; unlike the other stages, it is not stored in
		// ProcessTracker.
		long start = System.currentTimeMillis();

		sql = TGUnidbStatement.createIndexForUnidbRelationType(uniDBSchema);
		if (TGDBExecutor.executeUpdate(conn, sql) == false)
		{
			logger.error("Can't index type of relations table.");
			return false;
		}

		sql = TGUnidbStatement.createIndexForUnidbRelationBoundary(uniDBSchema);
		if (TGDBExecutor.executeUpdate(conn, sql) == false)
		{
			logger.error("Can't index boundary of relations table.");
			return false;
		}

		sql = TGUnidbStatement.createIndexForUnidbAdminCenters(uniDBSchema);
		if (TGDBExecutor.executeUpdate(conn, sql) == false)
		{
			logger.error("Can't index admin centers table.");
			return false;
		}

		for (TnGeoCountry country : countries)
		{
			sql = TGUnidbStatement.createIndexForUnidbRelationName(country,
					uniDBSchema);
			if (TGDBExecutor.executeUpdate(conn, sql) == false)
			{
				logger.error("Can't index name of relations table.");
				return false;
			}
		}

		long end = System.currentTimeMillis();
		logger.info("Create unidb index successfully, total cost is "
				+ (end - start) / 1000D + " seconds");
		return true;
	}

	/**
	 * pre-process address point. It might contains two parts. One part is to
	 * generate address point table. Another is to handle admin center.
	 */
	private boolean preProcessAddressPoint(Connection unidbConn,
			String uniDBSchema)
	{
		// The time is stored in ProcessTracker only when every enabled step succeeds; an early
		// false return records nothing.
		long start = System.currentTimeMillis();

		/**
		 * create address point tables
		 */
		String sql = null;
		// The address point table is indexed only after it was created in this same run, because
		// the index statement needs the link_id column built by createAddressPointTable.
		if (DBConfiguration.getInstance().preProcessAddressPoint())
		{
			logger.info("Create address point table......");
			sql = createAddressPointTable(uniDBSchema);
			if (TGDBExecutor.executeUpdate(unidbConn, sql) == false)
			{
				logger.error("Can't create address point table.");
				return false;
			}
			else
			{
				logger.info("Index address point table......");
				sql = indexAddressPointTable(uniDBSchema);
				if (TGDBExecutor.executeUpdate(unidbConn, sql) == false)
				{
					logger.error("Can't index address point table.");
					return false;
				}
			}
		}

		/**
		 * generate admin center table
		 */
		if (DBConfiguration.getInstance().preProcessAdminCenter())
		{
			logger.info("Create admin center table......");
			// createAdminCenterTable uses CREATE TABLE without IF NOT EXISTS, so running again on
			// a schema that still holds admin_centers fails here and stops the whole process.
			sql = createAdminCenterTable(uniDBSchema);
			if (TGDBExecutor.executeUpdate(unidbConn, sql) == false)
			{
				logger.error("Can't create admin center table.");
				return false;
			}

			logger.info("Insert admin centers into the table.....");
			sql = splitAdminCenterIntoTable(uniDBSchema);
			if (TGDBExecutor.executeUpdate(unidbConn, sql) == false)
			{
				logger.error("Insert admin center failed.");
				return false;
			}
		}

		long end = System.currentTimeMillis();
		ProcessTracker.getInstance().setUnidbPreProcessTime(end - start);

		return true;
	}

	/**
	 * split ways into country tables.
	 */
	private boolean splitWays(List<TnGeoCountry> countries, Connection unidbConn,
			String uniDBSchema)
	{
		// With the flag off, the method does no work and reports success, so indexing still
		// follows.
		if (DBConfiguration.getInstance().splitWays())
		{
			String sql = null;
			ResultSet resultSet = null;
			for (TnGeoCountry country : countries)
			{
				long start = System.currentTimeMillis();
				// The country is set as current first, so the getCurrentTracker call at the end of
				// this iteration stores the time for this country. That call is reached only when
				// no step continued or returned.
				ProcessTracker.getInstance().setCurrentTracker(country);

				/**
				 * create address table
				 */
				logger.info(
						"Create address table...... " + country.getIso3Name());
				sql = createAddressTable(uniDBSchema, country.getIso3Name());
				// A failure to create the address table aborts the whole run. The ways, insert,
				// language and generate failures below only skip this country.
				if (TGDBExecutor.executeUpdate(unidbConn, sql) == false)
				{
					logger.error("Can't create address table.");
					return false;
				}

				/**
				 * create ways table for each country
				 */
				logger.info("Create ways table for country "
						+ country.getIso3Name());
				sql = createWaysTable(uniDBSchema, country.getIso3Name());
				if (TGDBExecutor.executeUpdate(unidbConn, sql) == false)
				{
					logger.error("Can't create ways table for country "
							+ country.getIso3Name());
					// A skipped country may leave its ways table behind; cleanIntermediateData
					// later drops every country's ways table when its flag is on.
					continue;
				}

				// insert ways into ways table for each country.
				logger.info("Insert ways into country table for country "
						+ country.getIso3Name());
				sql = splitWaysIntoCountryTable(uniDBSchema,
						country.getIso3Name());
				if (TGDBExecutor.executeUpdate(unidbConn, sql) == false)
				{
					logger.error(
							"Can't insert way records into country table "
									+ country.getIso3Name());
					continue;
				}

				List<String> languageList = AddressLanguagesConfiguration
						.getInstance().getLanguages(country);
				// An empty language list would otherwise produce an empty ARRAY[] argument in
				// generateAddressRecord, so the country is skipped.
				if (CollectionUtils.isEmpty(languageList))
				{
					logger.error("No language is specified for country "
							+ country.getIso3Name());
					continue;
				}
				else
				{
					logger.info("The language list is "
							+ StringUtils.join(languageList, ",")
							+ " for country " + country.getIso3Name());
				}

				// generate address records from address points, country ways
				// and languages.
				logger.info("Generate address record for country "
						+ country.getIso3Name());
				sql = generateAddressRecord(uniDBSchema, country.getIso3Name(),
						languageList);
				// The stored procedure is called through a SELECT, so executeQuery is used. A null
				// result means failure, and a non-null result set is closed without being read.
				resultSet = TGDBExecutor.executeQuery(unidbConn, sql);
				if (resultSet == null)
				{
					logger.error("Can't generate address records in country "
							+ country.getIso3Name());
					continue;
				}
				else
				{
					try
					{
						resultSet.close();
					}
					catch (SQLException e)
					{
						logger.error(e.getMessage());
					}
				}

				/**
				 * index address table
				 */
				logger.info("Index address table......");
				sql = indexAddressTable(uniDBSchema, country.getIso3Name());
				// An index failure aborts the whole run, like the address-table failure.
				if (TGDBExecutor.executeUpdate(unidbConn, sql) == false)
				{
					logger.error("Can't index address table.");
					return false;
				}

				// remove ways table for each country
				sql = "DROP TABLE " + uniDBSchema + "."
						+ country.getIso3Name().toLowerCase() + "_ways";
				// A failed drop is only logged. cleanIntermediateData issues the same DROP TABLE
				// without IF EXISTS for every country, so errors logged there for countries
				// already handled here are expected.
				if (TGDBExecutor.executeUpdate(unidbConn, sql) == false)
				{
					logger.error("Can't drop ways table for country "
							+ country.getIso3Name());
				}

				long end = System.currentTimeMillis();
				ProcessTracker.getInstance().getCurrentTracker()
						.setPreProcessTime(end - start);
			}
		}
		return true;
	}

	/**
	 * clean intermediate data.
	 */
	private void cleanIntermediateData(List<TnGeoCountry> countries,
			Connection unidbConn, String uniDBSchema)
	{
		String sql = null;

		// Every drop failure here is only logged, never returned. The address_point table is
		// dropped even when the earlier stages were switched off.
		if (DBConfiguration.getInstance().cleanIntermediateData())
		{
			// 1. drop address point table
			sql = "DROP TABLE " + uniDBSchema + ".address_point";
			if (TGDBExecutor.executeUpdate(unidbConn, sql) == false)
			{
				logger.error("Can't drop address_point table.");
			}

			// 2. drop ways table for each country
			for (TnGeoCountry country : countries)
			{
				// The lowercased name matches the one createWaysTable and splitWays use.
				sql = "DROP TABLE " + uniDBSchema + "."
						+ country.getIso3Name().toLowerCase() + "_ways";
				if (TGDBExecutor.executeUpdate(unidbConn, sql) == false)
				{
					logger.error("Can't drop ways table for country "
							+ country.getIso3Name());
				}
			}
		}
	}

	/**
	 * A blank schema does nothing. Otherwise it creates "<schema>_archived" (for schema s,
	 * "s_archived") and moves ways, relations, nodes, address_point and way_nodes into it in that
	 * order. It stops at the first failure, leaving any tables already moved in the archive
	 * schema. process() does not call this method. Because CREATE SCHEMA has no IF NOT EXISTS,
	 * running it again when the archive schema already exists stops at the first step.
	 */
	public void archiveUniDB(Connection unidbConn, String uniDBSchema)
	{
		if (StringUtils.isBlank(uniDBSchema))
		{
			return;
		}

		String sql = null;
		logger.info("Archiving UniDB tables...");

		// create archive schema
		sql = createArchiveSchema(uniDBSchema);
		if (TGDBExecutor.executeUpdate(unidbConn, sql) == false)
		{
			logger.error("Can't create archive schema.");
			return;
		}

		// 1. move ways table into archive schema
		sql = "alter table " + uniDBSchema + ".ways set schema " + uniDBSchema
				+ "_archived";
		if (TGDBExecutor.executeUpdate(unidbConn, sql) == false)
		{
			logger.error("Can't create excute statement: " + sql);
			return;
		}

		// 2. move relation table into archive schema
		sql = "alter table " + uniDBSchema + ".relations set schema "
				+ uniDBSchema + "_archived";
		if (TGDBExecutor.executeUpdate(unidbConn, sql) == false)
		{
			logger.error("Can't create excute statement: " + sql);
			return;
		}

		// 3. move nodes table into archive schema
		sql = "alter table " + uniDBSchema + ".nodes set schema " + uniDBSchema
				+ "_archived";
		if (TGDBExecutor.executeUpdate(unidbConn, sql) == false)
		{
			logger.error("Can't create excute statement: " + sql);
			return;
		}

		// 4. move address_point table into archive schema
		sql = "alter table " + uniDBSchema + ".address_point set schema "
				+ uniDBSchema + "_archived";
		if (TGDBExecutor.executeUpdate(unidbConn, sql) == false)
		{
			logger.error("Can't create excute statement: " + sql);
			return;
		}

		// 5. move way_nodes table into archive schema
		sql = "alter table " + uniDBSchema + ".way_nodes set schema "
				+ uniDBSchema + "_archived";
		if (TGDBExecutor.executeUpdate(unidbConn, sql) == false)
		{
			logger.error("Can't create excute statement: " + sql);
			return;
		}
	}

	/**
	 * create archive schema.
	 */
	private String createArchiveSchema(String schema)
	{
		//@formatter:off
		StringBuilder strBuilder = new StringBuilder();
		// Three statements separated by semicolons go out as one executeUpdate string. They make
		// contentwriter the owner with all rights and give r_content_ro usage only.
		strBuilder.append("CREATE SCHEMA ").append(schema).append("_archived").append("\n");
		strBuilder.append("  AUTHORIZATION contentwriter;\n");
		strBuilder.append("\n");
		strBuilder.append("GRANT ALL ON SCHEMA ").append(schema).append("_archived").append(" TO contentwriter;\n");
		strBuilder.append("GRANT USAGE ON SCHEMA ").append(schema).append("_archived").append(" TO r_content_ro;");
		//@formatter:on
		return strBuilder.toString();

	}

	/**
	 * enable store address point information into database.
	 */
	private String createAddressTable(String schema, String countryName)
	{
		//@formatter:off
		StringBuilder strBuilder = new StringBuilder();
		// The country name is used as given here, while the ways table lowercases it. Unquoted
		// PostgreSQL identifiers fold to lowercase, so for schema s and country FRA this creates
		// s.fra_addr with key pk_addr_fra.
		String addrTableName = countryName + "_" + "addr";
		String pkName = "pk_addr" + "_" + countryName;
		strBuilder.append("CREATE TABLE IF NOT EXISTS ").append(schema).append(".").append(addrTableName).append("\n");
		strBuilder.append("(\n");
		strBuilder.append("  id bigint,\n");
		strBuilder.append("  tags hstore,\n");
		strBuilder.append("  nodes bigint[],\n");
		strBuilder.append("  linestring geometry(Geometry,4326),\n");
		strBuilder.append("  address_points hstore,\n");
		strBuilder.append("  CONSTRAINT ").append(pkName).append(" PRIMARY KEY (id)\n");
		strBuilder.append(")\n");
		strBuilder.append("WITH (\n");
		strBuilder.append("  OIDS=FALSE\n");
		strBuilder.append(");\n");
		strBuilder.append("\n");
		return strBuilder.toString();
		//@formatter:on
	}

	/**
	 * index address table.
	 */
	private String indexAddressTable(String schema, String countryName)
	{
		String addrTableName = countryName + "_" + "addr";
		// The index name carries no schema; PostgreSQL places it in the table's schema. There is
		// no IF NOT EXISTS, so an existing idx_FRA_address_id makes this fail, which aborts
		// splitWays.
		String idxName = "idx_" + countryName + "_address_id";
		//@formatter:off
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("CREATE INDEX ").append(idxName).append("\n");
		strBuilder.append("  ON ").append(schema).append(".").append(addrTableName).append("\n");
		strBuilder.append("  USING btree\n");
		strBuilder.append("  (id);");
		//@formatter:on

		return strBuilder.toString();
	}

	/**
	 * create ways table.
	 */
	private String createWaysTable(String schema, String countryName)
	{
		//@formatter:off
		StringBuilder strBuilder = new StringBuilder();
		// The table name is lowercased, but the primary key name uses countryName as given; case
		// folding gives both the same lowercase form.
		strBuilder.append("CREATE TABLE IF NOT EXISTS ").append(schema).append(".").append(countryName.toLowerCase()).append("_ways\n");
		strBuilder.append("(\n");
		strBuilder.append("  id bigint NOT NULL,\n");
		strBuilder.append("  version integer NOT NULL,\n");
		strBuilder.append("  user_id integer NOT NULL,\n");
		strBuilder.append("  tstamp timestamp without time zone NOT NULL,\n");
		strBuilder.append("  changeset_id bigint NOT NULL,\n");
		strBuilder.append("  tags hstore,\n");
		strBuilder.append("  nodes bigint[],\n");
		strBuilder.append("  bbox geometry(Geometry,4326),\n");
		strBuilder.append("  linestring geometry(Geometry,4326),\n");
		strBuilder.append("  CONSTRAINT pk_").append(countryName).append("_ways PRIMARY KEY (id)\n");
		strBuilder.append(")\n");
		strBuilder.append("WITH (\n");
		strBuilder.append("  OIDS=FALSE\n");
		strBuilder.append(");");
		//@formatter:on
		return strBuilder.toString();
	}

	/**
	 * create admin center table.
	 */
	private String createAdminCenterTable(String schema)
	{
		//@formatter:off
		StringBuilder strBuilder = new StringBuilder();
		// Column order copies the nodes layout because splitAdminCenterIntoTable fills this table
		// with select *, which matches by position.
		strBuilder.append("CREATE TABLE ").append(schema).append(".admin_centers\n");
		strBuilder.append("(\n");
		strBuilder.append("  id bigint NOT NULL,\n");
		strBuilder.append("  version integer NOT NULL,\n");
		strBuilder.append("  user_id integer NOT NULL,\n");
		strBuilder.append("  tstamp timestamp without time zone NOT NULL,\n");
		strBuilder.append("  changeset_id bigint NOT NULL,\n");
		strBuilder.append("  tags hstore,\n");
		strBuilder.append("  geom geometry(Point,4326),\n");
		strBuilder.append("  CONSTRAINT pk_admin_centers PRIMARY KEY (id)\n");
		strBuilder.append(")\n");
		strBuilder.append("WITH (\n");
		strBuilder.append("  OIDS=FALSE\n");
		strBuilder.append(");");
		//@formatter:on

		return strBuilder.toString();
	}

	/**
	 * insert admin center into table.
	 */
	private String splitAdminCenterIntoTable(String schema)
	{
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("insert into ").append(schema)
				.append(".admin_centers ");
		// Selects nodes whose hstore tags contain type city_center, admin_center or zip_center.
		// Any one match is enough.
		sqlBuilder.append("select * from ").append(schema)
				.append(".nodes where (tags @> 'type=>city_center') or (tags @> 'type=>admin_center') or (tags @> 'type=>zip_center');");
		return sqlBuilder.toString();
	}

	/**
	 * split the ways table into each country table to accelerate pre-process.
	 */
	private String splitWaysIntoCountryTable(String schema, String countryName)
	{
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("insert into ").append(schema).append(".")
				.append(countryName.toLowerCase()).append("_ways ");
		// For schema s and country fra this gives: insert into s.fra_ways select * from s.ways
		// where tags @> 'iso=>FRA'; so the iso tag must be uppercase and ways columns must line up
		// with createWaysTable.
		sqlBuilder.append("select * from ").append(schema)
				.append(".ways where tags @> 'iso=>")
				.append(countryName.toUpperCase()).append("';");
		return sqlBuilder.toString();
	}

	/**
	 * create address point table.
	 */
	private String createAddressPointTable(String schema)
	{
		StringBuilder sqlBuilder = new StringBuilder();
		// CREATE TABLE AS copies the matching nodes, with no IF NOT EXISTS. The link_id tag text
		// is cast to bigint, so one non-numeric link_id makes PostgreSQL reject the whole
		// statement.
		sqlBuilder.append("create table ").append(schema)
				.append(".address_point as");
		sqlBuilder.append("\n");
		sqlBuilder
				.append("select id, tags, geom, cast(tags->'link_id' as bigint) as link_id from ")
				.append(schema).append(".nodes where tags @> 'type=>address_point';");

		return sqlBuilder.toString();
	}

	/**
	 * call the stored procedure that combines address points into the address
	 * table.
	 */
	private String generateAddressRecord(String schema, String countryName,
			List<String> languageList)
	{
		// Each language becomes one quoted hstore key. For languages ENG and FRE the list is
		// 'addr:housenumber:ENG' and 'addr:housenumber:FRE'.
		List<String> housenumberTagList = new ArrayList<String>();
		for (String language : languageList)
		{
			StringBuilder builder = new StringBuilder();
			builder.append("'addr:housenumber:").append(language).append("'");
			housenumberTagList.add(builder.toString().trim());
		}

		String housenumberTags = StringUtils.join(housenumberTagList, ",");
		String addressTableName = countryName + "_addr";
		StringBuilder strBuilder = new StringBuilder();
		// For schema s, country FRA and those two languages the call reads: select
		// tngeo_combine_address_points('s.FRA_addr','s.address_point','s.fra_ways',ARRAY['addr:housenumber:ENG','addr:housenumber:FRE']);
		strBuilder
				.append("select tngeo_combine_address_points('" + schema + "."
						+ addressTableName + "','" + schema
						+ ".address_point','" + schema + "."
						+ countryName.toLowerCase() + "_ways',ARRAY["
						+ housenumberTags + "]);");

		return strBuilder.toString();
	}

	/**
	 * index address point table.
	 */
	private String indexAddressPointTable(String schema)
	{
		// The schema is included in the index name, so schema s gives idx_s_address_point_linkid.
		// This index supports lookups by link_id on the address point table.
		String sql = "CREATE INDEX idx_" + schema + "_address_point_linkid ON "
				+ schema + ".address_point (link_id);";
		return sql;
	}
}
