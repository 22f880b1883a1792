/*
 * Lists the tables of one database schema, optionally only those whose names end in a given
 * suffix, and then gives each one a counterpart in a destination schema. The counterpart is either
 * a view over the original table or a full copy of its structure and rows. main parses the options
 * and starts the shared TGDBConnector. It passes one connection to getAllTables and then to
 * createView or copyTables, and closes the connector at the end. SQL errors are printed rather
 * than thrown, so a failure on one table does not stop the others.
 */
package com.fenvovel.search.geocoding.db.patchs.tools;

import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TablesOperation {

	private static Logger log4j = Logger.getLogger(TablesOperation.class);


	/**
	 * Builds the query on INFORMATION_SCHEMA.tables, adding a LIKE condition only when the suffix
	 * is non-blank. On an SQLException it returns the names read so far, possibly none, and blank
	 * names are dropped.
	 */
	public List<String> getAllTables(String schema, String suffix, Connection conn) {

		String sql = "SELECT TABLE_NAME\n" + "FROM INFORMATION_SCHEMA.tables \n" + "WHERE table_schema = ?";
		boolean hasSuffix = StringUtils.isNotBlank(suffix);
		if (hasSuffix) {
			sql += " and TABLE_NAME LIKE ?";
		}
		ResultSet rs = null;
		PreparedStatement ps = null;

		List<String> tables = new ArrayList<>();
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, schema);
			if (hasSuffix) {
				// The leading "%" makes this a match on the end of the name, e.g. suffix "_usa"
				// matches "poi_usa". LIKE also treats any "_" or "%" inside the suffix as a
				// wildcard.
				ps.setString(2, "%" + suffix);
			}

			rs = ps.executeQuery();
			while (rs.next()) {
				String table = rs.getString(1);
				if (StringUtils.isNotBlank(table)) {
					tables.add(table);
				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			if (ps != null) {
				ps.close();
			}
			} catch (SQLException se) {
				System.err.println(se);
			}
		}
		return tables;
	}

	/**
	 * Does nothing unless the list is non-empty and both schema names are non-blank. Schema and
	 * table names are concatenated into the SQL because identifiers cannot be bound as parameters.
	 * For example, schemas "a" and "b" with table "t" give "CREATE VIEW b.t AS SELECT * FROM a.t".
	 */
	public void createView(String originalSchema, String destSchema, List<String> tableNames, Connection conn) {
		if (!CollectionUtils.isEmpty(tableNames) && !StringUtils.isBlank(destSchema) && !StringUtils.isBlank(originalSchema)) {
			PreparedStatement ps = null;
			for (String table : tableNames) {
				String createView = "CREATE VIEW " + destSchema + "." + table + " AS SELECT * FROM " + originalSchema + "." + table;

				try {
					ps = conn.prepareStatement(createView);
					ps.executeUpdate();

				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					try {
						if (ps != null) {
							ps.close();
						}
					} catch (SQLException se) {
						System.err.println(se);
					}
				}
			}
		}
	}

	/**
	 * Has the same preconditions as createView. For each table it first creates an empty table in
	 * destSchema with the source's constraints and indexes (PostgreSQL CREATE TABLE ... LIKE),
	 * then fills it with an INSERT ... SELECT of every row.
	 */
	public void copyTables(String originalSchema, String destSchema, List<String> tableNames, Connection conn) {
		if (!CollectionUtils.isEmpty(tableNames) && !StringUtils.isBlank(destSchema) && !StringUtils.isBlank(originalSchema)) {
			PreparedStatement ps = null;
			for (String table : tableNames) {
				String createTable  = "CREATE TABLE "+destSchema+"."+table+" "
								+"(LIKE "+originalSchema+"."+table+" INCLUDING CONSTRAINTS INCLUDING INDEXES)";
				String sql = "insert into " + destSchema + "." + table + " select * from " + originalSchema + "." + table;

				try {
					System.out.println(createTable);
					ps = conn.prepareStatement(createTable);
					ps.executeUpdate();
					// The first statement is closed here because ps is reassigned next, and the
					// finally block only closes the statement ps last pointed to. If the CREATE
					// fails, the exception skips the INSERT for that table.
					ps.close();
					System.out.println(sql);
					ps = conn.prepareStatement(sql);
					ps.executeUpdate();

				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					try {
						if (ps != null) {
							ps.close();
						}
					} catch (SQLException se) {
						System.err.println(se);
					}
				}
			}
		}
	}

	/**
	 * Does nothing but log the banners when there are no arguments, or when originalSchema,
	 * destSchema or type is missing. A type other than "view" or "copy" (case-insensitive) still
	 * lists the tables but changes nothing.
	 */
	public static void main(String[] args) {

		log4j.info("***************************************************************************");
		log4j.info("*                                   Start                                 *");
		log4j.info("***************************************************************************");
		if (ArrayUtils.isNotEmpty(args)) {
			Options options = new Options();
			CommandLineParser parser = new BasicParser();
			options.addOption("os", "originalSchema", true, "original schema.");
			options.addOption("ds", "destSchema", true, "dest schema.");
			options.addOption("s", "suffix", true, "suffix.");
			options.addOption("t", "type", true, "type.");
			options.addOption("help", "help", false, "help.");

			try {
				CommandLine cmdLine = parser.parse(options, args);
				if (cmdLine.hasOption("help")) {
					log4j.info("-os: original schema.");
					log4j.info("-ds: destination schema.");
					log4j.info("-s: the suffix .");
					log4j.info("-t: the type, could be view or copy .");
				} else if (cmdLine.hasOption("originalSchema") && cmdLine.hasOption("destSchema") && cmdLine.hasOption("type")) {
					String originalSchema = cmdLine.getOptionValue("originalSchema");
					String destSchema = cmdLine.getOptionValue("destSchema");
					String type = cmdLine.getOptionValue("type"); // view or
																	// copy
					String suffix = "";
					if (cmdLine.hasOption("suffix")) {
						suffix = cmdLine.getOptionValue("suffix");
					}
					boolean started = TGDBConnector.getInstance().start();
					if (!started) {
						log4j.error("Can not connect the database " + DBConfiguration.getInstance().getDBUrl());
						// Returning here skips the "Done" banner.
						return;
					}

					try {
						Connection conn = TGDBConnector.getInstance().getConnection();
						TablesOperation tableOp = new TablesOperation();
						List<String> tables = tableOp.getAllTables(originalSchema, suffix, conn);
						if (StringUtils.equalsIgnoreCase(type, "view")) {
							tableOp.createView(originalSchema, destSchema, tables, conn);
						} else if (StringUtils.equalsIgnoreCase(type, "copy")) {
							tableOp.copyTables(originalSchema, destSchema, tables,conn);
						}
						
					} catch (DBConnectionException e) {
						e.printStackTrace();
					} finally {
						// Runs even when getConnection throws, so the connector is always closed
						// once it has started.
						TGDBConnector.getInstance().close();
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		log4j.info("***************************************************************************");
		log4j.info("*                          Done                                           *");
		log4j.info("***************************************************************************");

	}

}
