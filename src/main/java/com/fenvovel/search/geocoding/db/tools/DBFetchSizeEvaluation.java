/*
 * Times how long one query takes to read 50,000 rows with different JDBC fetch sizes. Each
 * evaluate call starts the connector, runs and drains the query with the given fetch size, prints
 * the elapsed time and closes the connector, and main calls it for four sizes.
 */
package com.fenvovel.search.geocoding.db.tools;

import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBFetchSizeEvaluation {

	public static void evaluate (int size) throws DBConnectionException, SQLException, IOException{
		TGDBConnector.getInstance().start();
		Connection connection = TGDBConnector.getInstance().getUniDBConnection();
		connection.setAutoCommit(false);
		ExecutionTimer et = new ExecutionTimer();
		String sql = "SELECT * FROM uber_eu_unidb_15q4_v1.ways limit 50000";
		et.start();
		Statement statement = null;
		ResultSet result = null;
		try {
			statement = connection.createStatement();
			statement.setFetchSize(size);
			result = statement.executeQuery(sql);
			// Rows are only drained, not read, so the time covers executing and fetching.
			while (result.next()) {
				continue;
			}
			et.end();
			System.out.println("Timer : " + et.duration());
		} finally {
			if (result != null) {
				result.close();
			}
			if (statement != null) {
				statement.close();
			}
			TGDBConnector.getInstance().close();
		}
		System.out.println("Ok.");
	}
	
	/**
	 * Any exception stops the remaining runs, since one catch wraps all four calls.
	 */
	public static void main(String[] args) {
		try {
			System.out.println("----------------------------");
			evaluate(5000);
			System.out.println("----------------------------");
			evaluate(500);
			System.out.println("----------------------------");
			evaluate(1000);
			System.out.println("----------------------------");
			evaluate(5000);
			System.out.println("----------------------------");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
