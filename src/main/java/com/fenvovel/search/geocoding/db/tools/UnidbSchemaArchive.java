/*
 * Command-line tool that archives one UniDB schema through TGDataPreprocessor, using the UniDB
 * connection of the shared TGDBConnector. The schema comes from the -us / --unidb_schema option.
 * The connector is closed in a finally block once parsing has begun.
 */
package com.fenvovel.search.geocoding.db.tools;

import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;
import com.fenvovel.search.geocoding.db.processor.TGDataPreprocessor;

import java.sql.Connection;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

public class UnidbSchemaArchive
{
    private static Logger log4j = Logger.getLogger(UnidbSchemaArchive.class);

    public UnidbSchemaArchive()
    {

    }

    public static void main(String[] args)
    {
        // With no arguments the method returns here, before the try block, so close() is not
        // reached.
        if (!ArrayUtils.isNotEmpty(args))
        {
            return;
        }
        CommandLineParser parser = new BasicParser();
        Options options = new Options();
        // The option takes a value, so "-us myschema" and "--unidb_schema myschema" both supply
        // the schema name.
        options.addOption("us", "unidb_schema", true, "the UniDB schema.");
        try
        {
            CommandLine cmd = parser.parse(options, args);

            // A missing option ends the run quietly, though the finally block still closes the
            // connector.
            if (!cmd.hasOption("unidb_schema"))
            {
                return;
            }
            String unidbSchema = cmd.getOptionValue("unidb_schema");

            // start() must succeed before getUniDBConnection() is called; on failure only the
            // configured database URL is logged.
            if (TGDBConnector.getInstance().start())
            {
                Connection connection = TGDBConnector.getInstance()
                        .getUniDBConnection();
                TGDataPreprocessor preprocessor = new TGDataPreprocessor();
                preprocessor.archiveUniDB(connection, unidbSchema);
                return;
            }
            else
            {
                log4j.error("Can not connect the database "
                        + DBConfiguration.getInstance().getDBUrl());
            }

        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        catch (DBConnectionException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // This runs after the early returns inside try as well as after the caught exceptions,
            // so the connector is released on every path past argument parsing.
            TGDBConnector.getInstance().close();
        }

    }

}
