/*
 * Command-line entry point that requires exactly two arguments, an output directory and a country,
 * and exits with status 1 otherwise. It starts the shared read connector, hands both values to
 * AdminNameStatisticsTwo, then closes the connector and logs the elapsed milliseconds.
 */
package com.fenvovel.search.geocoding.db.tools;

import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.lobby.TGDBReadConnector;

import org.apache.log4j.Logger;

public class AdminNameStatisticsRunner {
    private static Logger log4j = Logger.getLogger(AdminNameStatisticsRunner.class);

    public static void main(String[] args) throws Exception {
        String outputDir = null;
        String country = null;
        if (args.length == 2) {
            outputDir = args[0];
            country = args[1];
        } else {
            System.err.println("Provide outputDir country");
            System.exit(1);
        }

        long startTime = System.currentTimeMillis();

        // On a failed start the error is logged and main returns, so close, the timing log and the
        // exit call are all skipped.
        if (!TGDBReadConnector.getInstance().start()) {
            log4j.error("Can not connect the database " + DBConfiguration.getInstance().getDBUrl());

            return;
        }

        log4j.info("Connected successfully.");

        useTools1(outputDir, country);

        TGDBReadConnector.getInstance().close();
        long endTime = System.currentTimeMillis();
        log4j.info("The job is ended, elapsed : " + (endTime - startTime) + " ms");

        // Exits with status 0 once the run finishes.
        System.exit(0);

    }

    private static void useTools1(String outDir, String country) throws Exception {
        AdminNameStatisticsTwo adminNameStatistics = new AdminNameStatisticsTwo( );
        adminNameStatistics.impl(outDir, country);
    }
}
