/*
 * Runs a staged import of a PBF file into PostgreSQL, with each stage switched on or off by a
 * DBConfiguration flag that is read when process() runs. In order, process() can download the file
 * through a script, rebuild the public tables with psql, load the file through a second script,
 * open two connections, create two schemas and call a migration function. Download and load share
 * one directory, the configured PBF path plus "/" plus uniDBSchema, so the load stage finds what
 * the download stage wrote. A failure in any stage except the table rebuild ends the run with
 * ProcessorInterruptionException.
 */
package com.fenvovel.search.geocoding.db.processor;

import com.fenvovel.search.geocoding.db.common.TGDBExecutor;
import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.exception.ProcessorInterruptionException;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;
import com.fenvovel.search.geocoding.db.tracker.ProcessTracker;
import com.fenvovel.search.geocoding.db.utils.TnGeoCollectionUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TGDataPBFProcessor implements IDBProcessor
{
	private static Logger logger = Logger.getLogger(TGDataPBFProcessor.class);

	/**
	 * URL handed to the download script. A blank constructor argument is replaced by the
	 * configured PBF URL.
	 */
	private String urlPBF = "";

	/**
	 * Names the UniDB schema and is also the subdirectory name under the PBF path, where the
	 * download writes and the load searches.
	 */
	private String uniDBSchema = "";

	private String tngeoDBSchema = "";

	private String localPBFPath = "";

	/**
	 * Each argument that StringUtils.isBlank rejects (null, empty or whitespace only) is resolved
	 * once here from DBConfiguration, so later configuration changes don't affect this instance.
	 */
	public TGDataPBFProcessor(String urlPBF, String uniDBSchema,
			String tngeoDBSchema)
	{
		if (StringUtils.isBlank(uniDBSchema))
		{
			this.uniDBSchema = DBConfiguration.getInstance()
					.getUniDBCurrentSchema();
		}
		else
		{
			this.uniDBSchema = uniDBSchema;
		}

		if (StringUtils.isBlank(tngeoDBSchema))
		{
			this.tngeoDBSchema = DBConfiguration.getInstance()
					.getGeoCoderCurrentSchema();
		}
		else
		{
			this.tngeoDBSchema = tngeoDBSchema;
		}

		if (StringUtils.isBlank(urlPBF))
		{
			this.urlPBF = DBConfiguration.getInstance().getPBFURL();
		}
		else
		{
			this.urlPBF = urlPBF;
		}
	}

	@Override
	public void process() throws ProcessorInterruptionException
	{
		logger.info("Download PBF : "
				+ DBConfiguration.getInstance().downloadPBF());
		if (DBConfiguration.getInstance().downloadPBF())
		{
			// A failed download aborts before any loading or database work.
			if (downloadPBF() == false)
			{
				logger.error("download pbf file failed.");
				throw new ProcessorInterruptionException(
						"Downloading PBF file failed.");
			}
		}

		if (DBConfiguration.getInstance().refillPublicTables())
		{
			refillPublicTables();
		}

		logger.info("Load PBF file : "
				+ DBConfiguration.getInstance().loadPBF());

		if (DBConfiguration.getInstance().loadPBF())
		{
			if (loadPBF() == false)
			{
				throw new ProcessorInterruptionException(
						"Loading PBF file failed.");
			}
		}

		// Connections are opened only after the file stages, so download, refill and load run
		// without JDBC connections from this class.
		Connection gisDBConn = null;
		Connection unidbConn = null;
		String schemaSql = null;
		try
		{
			gisDBConn = TGDBConnector.getInstance().getConnection();
			unidbConn = TGDBConnector.getInstance().getUniDBConnection();
			// A null connection and a DBConnectionException are handled the same way: the
			// connector is closed and the caller gets ProcessorInterruptionException.
			if (gisDBConn == null || unidbConn == null)
			{
				logger.error("Can't create connection with database.");
				TGDBConnector.getInstance().close();
				throw new ProcessorInterruptionException(
						"Can't create connection with database.");
			}
		}
		catch (DBConnectionException e)
		{
			logger.error(e.getMessage(), e);
			TGDBConnector.getInstance().close();
			throw new ProcessorInterruptionException(e.getMessage());
		}

		if (DBConfiguration.getInstance().createSchemas())
		{
			logger.info("Create schemas : " + uniDBSchema + " and "
					+ tngeoDBSchema);

			// The UniDB schema is created on the UniDB connection and the TnGeo schema on the GIS
			// connection. A failure on the first stops the run before the second is tried.
			schemaSql = createSchema(uniDBSchema);
			if (TGDBExecutor.executeUpdate(unidbConn, schemaSql) == false)
			{
				logger.error("Create UniDB schema failed. " + uniDBSchema);
				TGDBConnector.getInstance().close();
				throw new ProcessorInterruptionException(
						"Create UniDB schema failed. " + uniDBSchema);
			}

			schemaSql = createSchema(tngeoDBSchema);
			if (TGDBExecutor.executeUpdate(gisDBConn, schemaSql) == false)
			{
				logger.error("Create TnGeo Schema failed. " + tngeoDBSchema);
				TGDBConnector.getInstance().close();
				throw new ProcessorInterruptionException(
						"Create TnGeo Schema failed. " + tngeoDBSchema);
			}
		}

		ResultSet resultSet = null;
		if (DBConfiguration.getInstance().migratePublicTables())
		{
			// The schema name is inserted as a SQL string literal. For example, uniDBSchema "u1"
			// gives select tngeo_tables_migration('u1').
			String sql = "select tngeo_tables_migration('" + uniDBSchema + "')";
			logger.info(">>>sql: " + sql);
			resultSet = TGDBExecutor.executeQuery(gisDBConn, sql);
			// A null result set counts as failure. On success no rows are read; the set is only
			// closed, and an error while closing is logged but not thrown.
			if (resultSet == null)
			{
				logger.error("Migrate public tables failed.");
				TGDBConnector.getInstance().close();
				throw new ProcessorInterruptionException(
						"Migrate public tables failed.");
			}
			else
			{
				try
				{
					resultSet.close();
				}
				catch (SQLException e)
				{
					logger.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Create schema.
	 */
	private String createSchema(String schema)
	{
		//@formatter:off
		StringBuilder strBuilder = new StringBuilder();
		// Builds one script with three statements: CREATE SCHEMA with AUTHORIZATION, then GRANT
		// ALL and GRANT USAGE to two fixed roles. For schema "g1" it starts with "CREATE SCHEMA
		// g1\n  AUTHORIZATION contentwriter;".
		strBuilder.append("CREATE SCHEMA ").append(schema).append("\n");
		strBuilder.append("  AUTHORIZATION contentwriter;\n");
		strBuilder.append("\n");
		strBuilder.append("GRANT ALL ON SCHEMA ").append(schema).append(" TO contentwriter;\n");
		strBuilder.append("GRANT USAGE ON SCHEMA ").append(schema).append(" TO r_content_ro;");
		//@formatter:on
		return strBuilder.toString();
	}

	/**
	 * Refill the public tables by running the osmosis schema scripts.
	 */
	private boolean refillPublicTables()
	{
		logger.info("refill public tables.");

		// create public tables
		Process process = null;
		// The same database name and user apply to all three psql runs.
		String dbname = DBConfiguration.getInstance().getDatabaseName();
		String dbuser = DBConfiguration.getInstance().getUsername();
		StringBuilder strBuilder = null;
		try
		{
			strBuilder = new StringBuilder();
			strBuilder.append("/usr/local/pgsql/bin/psql");
			strBuilder.append(" -d ").append(dbname);
			strBuilder.append(" -U ").append(dbuser);
			strBuilder.append(
					" -f /home/aceuser/osmosis/script/pgsnapshot_schema_0.6.sql");
			logger.info(">>> " + strBuilder.toString());
			// Runtime.exec splits this string on whitespace into arguments, so each value is
			// passed as whitespace-separated tokens.
			process = Runtime.getRuntime().exec(strBuilder.toString());
			// waitFor keeps the scripts in order: base schema, then bbox, then linestring. Exit
			// codes are not inspected, so false comes only from IOException or interruption.
			process.waitFor();

			strBuilder = new StringBuilder();
			strBuilder.append("/usr/local/pgsql/bin/psql");
			strBuilder.append(" -U ").append(dbuser);
			strBuilder.append(" -d ").append(dbname);
			strBuilder.append(
					" -f /home/aceuser/osmosis/script/pgsnapshot_schema_0.6_bbox.sql");
			logger.info(">>> " + strBuilder.toString());
			process = Runtime.getRuntime().exec(strBuilder.toString());
			process.waitFor();

			strBuilder = new StringBuilder();
			strBuilder.append("/usr/local/pgsql/bin/psql");
			strBuilder.append(" -U ").append(dbuser);
			strBuilder.append(" -d ").append(dbname);
			strBuilder.append(
					" -f /home/aceuser/osmosis/script/pgsnapshot_schema_0.6_linestring.sql");
			logger.info(">>> " + strBuilder.toString());
			process = Runtime.getRuntime().exec(strBuilder.toString());
			process.waitFor();
		}
		catch (IOException e)
		{
			logger.error(e.getMessage(), e);
			return false;
		}
		catch (InterruptedException e)
		{
			logger.error(e.getMessage(), e);
			return false;
		}

		return true;
	}

	/**
	 * download pbf.
	 */
	private boolean downloadPBF()
	{
		logger.info("Start downloading pbf file. " + this.urlPBF);
		Process process = null;
		try
		{
			long start = System.currentTimeMillis();

			StringBuilder strBuilder = new StringBuilder();
			strBuilder.append(DBConfiguration.getInstance().getScriptsPath())
					.append("/").append("download_pbf.sh");

			// Arguments are passed one by one: the script path, the URL, then the target
			// directory. For example, PBF path "/data" and schema "u1" give "/data/u1".
			ProcessBuilder pBuilder = new ProcessBuilder(strBuilder.toString(),
					this.urlPBF,
					DBConfiguration.getInstance().getPBFPath() + "/"
							+ uniDBSchema);

			process = pBuilder.start();
			// A non-zero exit returns false without recording a download time.
			if (process.waitFor() != 0)
			{
				return false;
			}
			long end = System.currentTimeMillis();
			// Elapsed wall-clock milliseconds from just before building the command until the
			// script exits.
			ProcessTracker.getInstance().setDownloadPBFTime(end - start);
			logger.info("PBF has been downloaded, elapsed " + (end - start)
					+ " ms.");
		}
		catch (IOException e)
		{
			logger.error(e.getMessage(), e);
			return false;
		}
		catch (InterruptedException e)
		{
			logger.error(e.getMessage(), e);
			return false;
		}

		logger.info("The pbf file has been downloaded.");
		return true;
	}

	/**
	 * Load PBF into PostgreSQL database.
	 */
	private boolean loadPBF()
	{
		Process process = null;
		try
		{
			long start = System.currentTimeMillis();

			StringBuilder strBuilder = new StringBuilder();
			strBuilder.append(DBConfiguration.getInstance().getScriptsPath())
					.append("/").append("load_pbf.sh");

			String localURL = DBConfiguration.getInstance().getPBFPath() + "/"
					+ uniDBSchema;
			// Searches the schema directory recursively for files with the extension "pbf".
			Collection<File> collection = FileUtils.listFiles(
					new File(localURL),
					new String[]
					{ "pbf" }, true);
			// Exactly one match is required. No file returns false, and so do two .pbf files, even
			// when they sit in different subfolders.
			if (TnGeoCollectionUtils.isSpecifiedLengthCollection(collection, 1)
					== false)
			{
				logger.error(
						"No PBF file found or more than one PBF found in directory: "
								+ localURL);
				return false;
			}
			else
			{
				File file = collection.iterator().next();
				// The single file's absolute path replaces the directory path as the argument
				// given to the script.
				localURL = file.getAbsolutePath();
			}

			logger.info("Start loading PBF " + localURL);

			// The load script gets, in order, the PBF file path, database name, user name and
			// password.
			ProcessBuilder pBuilder = new ProcessBuilder(strBuilder.toString(),
					localURL, DBConfiguration.getInstance().getDatabaseName(),
					DBConfiguration.getInstance().getUsername(),
					DBConfiguration.getInstance().getPassword());

			process = pBuilder.start();
			if (process.waitFor() != 0)
			{
				return false;
			}
			long end = System.currentTimeMillis();
			// The load time is recorded only when the script exits with 0.
			ProcessTracker.getInstance().setLoadingPBFTime(end - start);
			logger.info(
					"PBF has been loaded, elapsed " + (end - start) + " ms.");
		}
		catch (IOException e)
		{
			logger.error(e.getMessage(), e);
			return false;
		}
		catch (InterruptedException e)
		{
			logger.error(e.getMessage(), e);
			return false;
		}

		return true;
	}
}
