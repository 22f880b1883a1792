/*
 * Builds geocoding test cases for a chosen database schema and writes them as spreadsheet reports.
 * The schema and output directory come from command-line options, and the schema name's substrings
 * set both the continent and whether highways are included. The schema's country list is fetched
 * and its size printed, but the list is then cleared and only TAIWAN is added. For each country
 * left, main calls generateRandomStreetInRandomCity, which gathers results from
 * RandomStreetAndRandomCity and passes them to ResultWriter.
 */
package com.fenvovel.search.geocoding.db.tools.testcases;

import com.fenvovel.address.common.datatype.Continent;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.lobby.Commander;
import com.fenvovel.search.geocoding.db.tools.AddressFinder;

import java.io.File;
import java.util.List;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.StringUtils;

public class Test {
  public static void main(String[] args) {
    System.out.println("***************************************************************************");
    System.out.println("*             Generate Test Cases                                         *");
    System.out.println("***************************************************************************");
    CommandLineParser parser = new BasicParser();
    Options options = new Options();
    options.addOption("s", "schema", true, "Schema name");
    options.addOption("p", "path", true, "path of reports");
    String schema = "";
    String path = "";
    try {
      CommandLine line = parser.parse(options, args);
      if (line.hasOption("schema")) {
        // Either option turns off UniDB pre-processing on the shared Commander singleton before
        // any test generation runs.
        Commander.getInstance().setPreProcessUniDB(false);
        schema = line.getOptionValue("schema");
      }
      if (line.hasOption("path")) {
        Commander.getInstance().setPreProcessUniDB(false);
        path = line.getOptionValue("path");
      }
    }
    catch (ParseException ex) {
      // A parse failure is only printed, and the run goes on with an empty schema and path.
      System.out.println(ex.getMessage());
    }
    // Highways are skipped only for schemas containing "_eu_", so a "_weu_" schema is EU but still
    // includes highways.
    boolean doHighway = !StringUtils.contains(schema, "_eu_");
    // The continent stays null when no substring matches, which gives the default count of 10
    // below.
    Continent continent = null;
    if (StringUtils.contains(schema, "_eu_") || StringUtils.contains(schema, "_weu_")) {
      continent = Continent.EU;
    }
    else if (StringUtils.contains(schema, "_eeu_")) {
      continent = Continent.EEU;
    }
    else if (StringUtils.contains(schema, "_na_")) {
      continent = Continent.NA;
    }
    else if (StringUtils.contains(schema, "_sa_")) {
      continent = Continent.SA;
    }
    else if (StringUtils.contains(schema, "_cn_")) {
      continent = Continent.ASIA;
    }
    else if (StringUtils.contains(schema, "_anz_")) {
      continent = Continent.OCEANIA;
    }

    List<TnGeoCountry> countries = AddressFinder.getAllCountries(schema);
    System.out.println("Generate test cases for " + countries.size() + " countries.");
    // The printed count reflects the schema's countries, but the loop below runs only over the
    // single added entry.
    countries.clear();
    countries.add(TnGeoCountry.TAIWAN);
    // North American schemas get 50 cities per country and all others get 10.
    int count = Continent.NA.equals(continent) ? 50 : 10;
    for (TnGeoCountry country : countries) {
      System.out.println("=============" + country.getIso3Name() + "=============");
      generateRandomStreetInRandomCity(country, schema, count, path, doHighway);
    }
    System.out.println("done.");
  }

  private static void generateRandomStreetInRandomCity(TnGeoCountry country, String schema, int
      cityCount,
      String path, boolean doHighway) {
    RandomStreetAndRandomCity city = new RandomStreetAndRandomCity(schema, cityCount, country);
    city.setDoHighway(doHighway);
    List<TestCaseResult> queries = city.getResults();
    // With an empty path the name resolves to the filesystem root, for example "/" + iso3 name +
    // "_top_city.xlsx".
    File xlsxFile = new File(path + "/" + country.getIso3Name() + "_top_city.xlsx");
    ResultWriter.write(xlsxFile, queries, country);
  }

  /**
   * Same flow as the random variant but uses PopularStreetAndTopCity, and it writes to the same
   * "_top_city.xlsx" file name, so the two would overwrite each other's report.
   */
  private static void generatePopularStreetInTopCity(TnGeoCountry country, String schema, int
      cityCount,
      String path, boolean doHighway) {
    PopularStreetAndTopCity city = new PopularStreetAndTopCity(schema, cityCount, country);
    city.setDoHighway(doHighway);
    List<TestCaseResult> queries = city.getResults();
    File xlsxFile = new File(path + "/" + country.getIso3Name() + "_top_city.xlsx");
    ResultWriter.write(xlsxFile, queries, country);
  }
}
