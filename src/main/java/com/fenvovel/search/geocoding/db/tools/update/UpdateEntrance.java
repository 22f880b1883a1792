/*
 * Picks an update tool by the tool_name option and passes the remaining options to it. update_id
 * builds old and new id table names from the schemas and region, then calls IDUpdateTool for
 * address tables, admin tables or both. update_md5 checks the schema and calls
 * MD5UpdateTool.update. No arguments, an unknown tool name or a parse error skip the work but
 * still log the closing banner, while a missing mandatory value logs an error and returns at once.
 */
package com.fenvovel.search.geocoding.db.tools.update;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class UpdateEntrance
{
    private static Logger log4j = Logger.getLogger(UpdateEntrance.class);

    public static void main(String[] args)
    {
        log4j.info("***************************************************************************");
        log4j.info("*             Welcome to use update tools                                 *");
        log4j.info("***************************************************************************");
        if (ArrayUtils.isNotEmpty(args))
        {
            CommandLineParser parser = new BasicParser();
            Options options = new Options();
            // Both tools share one option table, so an option meant for one tool is accepted but
            // ignored when the other tool runs.
            options.addOption("tn", "tool_name", true, "the tool name.");
            options.addOption("ts", "tngeo_schema", true, "the TnGeo schema.");
            options.addOption("ois", "old_id_schema", true, "the old id schema.");
            options.addOption("nis", "new_id_schema", true, "the new id schema.");
            options.addOption("re", "region", true, "the region.");

            options.addOption("ts", "tngeo_schema", true, "the TnGeo schema.");
            options.addOption("ctr", "countries", true, "countries." );
            options.addOption("at", "address_type", true, "addr or admin." );
            try
            {
                CommandLine commandLine = parser.parse( options, args);
                String toolName = StringUtils.EMPTY;
                if (commandLine.hasOption("tool_name"))
                {
                    toolName = commandLine.getOptionValue("tool_name");
                }
                // tool_name is required; leaving it out logs an error and returns before the
                // closing banner.
                if (StringUtils.isBlank(toolName))
                {
                    log4j.error("-tn is mandartory option.");
                    return;
                }
                // countries is read before the branch so both tools receive it; only the
                // update_md5 branch maps all to an empty string.
                String countries = StringUtils.EMPTY;
                if (commandLine.hasOption("countries"))
                {
                    countries = commandLine.getOptionValue("countries");
                }
                if (StringUtils.equalsIgnoreCase(toolName, "update_id"))
                {
                    String tngeoSchema = StringUtils.EMPTY;
                    String oldIdSchema = StringUtils.EMPTY;
                    String newIdSchema = StringUtils.EMPTY;
                    String region = StringUtils.EMPTY;
                    if (commandLine.hasOption("tngeo_schema"))
                    {
                        tngeoSchema = commandLine.getOptionValue("tngeo_schema");
                    }
                    if (commandLine.hasOption("old_id_schema"))
                    {
                        oldIdSchema = commandLine.getOptionValue("old_id_schema");
                    }
                    if (commandLine.hasOption("new_id_schema"))
                    {
                        newIdSchema = commandLine.getOptionValue("new_id_schema");
                    }
                    if (commandLine.hasOption("region"))
                    {
                        region = commandLine.getOptionValue("region");
                    }
                    // region is not checked, so when it is absent the table names start with the
                    // underscore; an old schema o then gives o._addr_id.
                    if (StringUtils.isBlank(tngeoSchema) || StringUtils.isBlank(oldIdSchema) || StringUtils.isBlank(newIdSchema))
                    {
                        log4j.error("Error parameters.");
                        return;
                    }

                    String dataType = StringUtils.EMPTY;
                    if (commandLine.hasOption("address_type"))
                    {
                        dataType = commandLine.getOptionValue("address_type");
                    }
                    // An address_type of addr, ignoring case, selects only the address id tables,
                    // and admin selects only the admin id tables. Any other value or none runs
                    // both, address first. With old schema o, new schema n and region r, the
                    // address call receives o.r_addr_id and n.r_addr_id.
                    if (StringUtils.equalsIgnoreCase(dataType, "addr"))
                    {
                        IDUpdateTool.generateAddrIDTable(tngeoSchema, oldIdSchema + "." + region + "_addr_id",
                                newIdSchema + "." + region + "_addr_id", countries);
                    }
                    else if (StringUtils.equalsIgnoreCase(dataType, "admin"))
                    {
                        IDUpdateTool.generateAdminIDTable(tngeoSchema, oldIdSchema + "." + region + "_admin_id",
                                newIdSchema + "." + region + "_admin_id", countries);
                    }
                    else
                    {
                        IDUpdateTool.generateAddrIDTable(tngeoSchema, oldIdSchema + "." + region + "_addr_id",
                                newIdSchema + "." + region + "_addr_id", countries);
                        IDUpdateTool.generateAdminIDTable(tngeoSchema, oldIdSchema + "." + region + "_admin_id",
                                newIdSchema + "." + region + "_admin_id", countries);
                    }

                }
                else if (StringUtils.equalsIgnoreCase(toolName, "update_md5"))
                {
                    String tngeoSchema = StringUtils.EMPTY;
                    if (commandLine.hasOption("tngeo_schema"))
                    {
                        tngeoSchema = commandLine.getOptionValue("tngeo_schema");
                    }
                    if (StringUtils.isBlank(tngeoSchema))
                    {
                        log4j.error("Error parameters.");
                        return;
                    }
                    // As in MD5UpdateTool.main, all becomes empty so that every country from the
                    // database is processed.
                    if (StringUtils.equalsIgnoreCase(countries, "all"))
                    {
                        countries = StringUtils.EMPTY;
                    }
                    log4j.info("Parameters: " + tngeoSchema);
                    MD5UpdateTool.update(tngeoSchema, countries);
                }
            } catch (ParseException e)
            {
                // A parse error prints its stack trace, and the closing banner is still logged.
                e.printStackTrace();
            }
        }

        log4j.info("***************************************************************************");
        log4j.info("*                          Done                                           *");
        log4j.info("***************************************************************************");
    }
}
