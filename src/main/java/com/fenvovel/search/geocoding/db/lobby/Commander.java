/*
 * Parses the command line into the one shared Commander and then runs the database build as a
 * fixed sequence of processor stages. main fills the instance's fields from the options, starts
 * the database connector, and runs each stage only when its DBConfiguration check returns true.
 * The stages run in this order: PBF load, pre-processing, regular build with statistics, admin
 * boundaries, then the incremental build with its end and report steps. Other classes read the
 * parsed values through getInstance() and the getters, which return the defaults until main has
 * parsed the arguments.
 */
package com.fenvovel.search.geocoding.db.lobby;

import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.exception.ProcessorInterruptionException;
import com.fenvovel.search.geocoding.db.processor.ReportProcessor;
import com.fenvovel.search.geocoding.db.processor.TGDBAdminBoundaryProcessor;
import com.fenvovel.search.geocoding.db.processor.TGDataEndProcessor;
import com.fenvovel.search.geocoding.db.processor.TGDataIncrementalProcessor;
import com.fenvovel.search.geocoding.db.processor.TGDataPBFProcessor;
import com.fenvovel.search.geocoding.db.processor.TGDataPreprocessor;
import com.fenvovel.search.geocoding.db.processor.TGDataRegularProcessor;
import com.fenvovel.search.geocoding.db.statistics.StatisticsProcessor;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;

/**
 * The program's start: holds the command-line values and runs the build pipeline.
 */
public class Commander {

    private static Logger log4j = Logger.getLogger(Commander.class);

    private static Commander instance = null;

    /**
     * Start as empty strings; main sets every string field except tngeoSchema with an empty-string
     * default, so an absent option leaves an empty value.
     */
    private String unidbSchema = "";
    private String tngeoSchema = "";
    private String previousTnGeoSchema = "";
    private String countries = "";
    /**
     * Has no getter; main passes it straight to the PBF processor, and it is empty when --pbfURL
     * is absent.
     */
    private String pbfURL = "";
    private boolean processPBF = false;
    /**
     * True unless -npp/--noPreProcessUniDB is given; setPreProcessUniDB can change it afterwards.
     */
    private boolean preProcessUniDB = true;

    private Commander() {
    }

    public static Commander getInstance() {
        if (instance == null) {
            instance = new Commander();
        }
        return instance;
    }

    public String getUnidbSchema() {
        return unidbSchema;
    }

    public String getTngeoSchema() {
        return tngeoSchema;
    }

    public String getPreviousTnGeoSchema() {
        return previousTnGeoSchema;
    }

    public String getCountries() {
        return countries;
    }

    public boolean isProcessPBF() {
        return processPBF;
    }

    public boolean isPreProcessUniDB() {
        return preProcessUniDB;
    }

    public void setPreProcessUniDB(boolean preProcessUniDB) {
        this.preProcessUniDB = preProcessUniDB;
    }

    public static void main(String args[]) {
        log4j.info("***************************************************************************");
        log4j.info("*                                   Start                                 *");
        log4j.info("***************************************************************************");

        // Each option has a short and a long name, and the lookups below use the long names. For
        // example, "-ts geo_b -pts geo_a -pbf" yields tngeoSchema geo_b, previousTnGeoSchema geo_a
        // and processPBF true, with empty unidbSchema, countries and pbfURL.
        CommandLineParser parser = new BasicParser();
        Options options = new Options();
        options.addOption("us", "unidbSchema", true, "unidb schema.");
        options.addOption("ts", "tngeoSchema", true, "tngeo schema.");
        options.addOption("pts", "previousTnGeoSchema", true, "previous tngeo schema, builds the incremental tables.");
        options.addOption("ctr", "countries", true, "countries, ISO3;ISO3 or all.");
        options.addOption("pbf", "processPBF", false, "download and load the PBF file.");
        options.addOption("url", "pbfURL", true, "PBF url, pbf_url by default.");
        options.addOption("npp", "noPreProcessUniDB", false, "don't pre-process the unidb schema.");

        Commander commander = getInstance();
        try {
            CommandLine cmd = parser.parse(options, args);
            // tngeoSchema is the one required value: without it, or on a parse error, help is
            // printed and main returns before connecting.
            if (!cmd.hasOption("tngeoSchema")) {
                new HelpFormatter().printHelp("Commander", options);
                return;
            }
            commander.unidbSchema = cmd.getOptionValue("unidbSchema", "");
            commander.tngeoSchema = cmd.getOptionValue("tngeoSchema");
            commander.previousTnGeoSchema = cmd.getOptionValue("previousTnGeoSchema", "");
            commander.countries = cmd.getOptionValue("countries", "");
            commander.pbfURL = cmd.getOptionValue("pbfURL", "");
            commander.processPBF = cmd.hasOption("processPBF");
            // The npp flag is inverted, so preProcessUniDB stays true when the flag is absent.
            commander.preProcessUniDB = !cmd.hasOption("noPreProcessUniDB");
        } catch (ParseException e) {
            log4j.error(e.getMessage());
            new HelpFormatter().printHelp("Commander", options);
            return;
        }

        DBConfiguration configuration = DBConfiguration.getInstance();
        configuration.setCommandMode(true);
        // A failed start returns before the try block, so no stage runs and close() in the finally
        // block is not called.
        if (!TGDBConnector.getInstance().start()) {
            log4j.error("Can not connect the database " + configuration.getDBUrl());
            return;
        }
        try {
            // The stages are gated by DBConfiguration checks rather than by the parsed fields;
            // only the PBF stage receives parsed values as arguments.
            if (configuration.processPBF()) {
                new TGDataPBFProcessor(commander.pbfURL, commander.unidbSchema, commander.tngeoSchema).process();
            }
            if (configuration.preprocessUniDB()) {
                new TGDataPreprocessor().process();
            }
            if (configuration.createTnGeoDB()) {
                // Statistics run only together with the regular build, and always after it.
                new TGDataRegularProcessor().process();
                new StatisticsProcessor().process();
            }
            if (configuration.generateAdminBoundary()) {
                new TGDBAdminBoundaryProcessor().process();
            }
            if (configuration.createIncrementalDB()) {
                // The end and report steps run only after an incremental build, in this order.
                new TGDataIncrementalProcessor().process();
                new TGDataEndProcessor().process();
                new ReportProcessor().process();
            }
        } catch (ProcessorInterruptionException e) {
            log4j.error(e.getMessage(), e);
        } finally {
            TGDBConnector.getInstance().close();
        }

        log4j.info("***************************************************************************");
        log4j.info("*                          Done                                           *");
        log4j.info("***************************************************************************");
    }
}
