/*
 * Turns address and admin-center records into geocoding test queries by filling each country's
 * configured query patterns. Subclasses implement getResults. The list-based methods OR together
 * the element codes of all given records. Any pattern with a placeholder that no record can fill
 * is reported as an "[ERROR]" result instead of being expanded. An address record with
 * intersection points gets a cross-street record, fetched through getAddressRecordByID. That
 * method also uses the schema passed to the constructor, which sets the continent as well.
 */
package com.fenvovel.search.geocoding.db.tools.testcases;

import com.fenvovel.address.common.datatype.Continent;
import com.fenvovel.search.geocoding.db.api.TnGeoProduct;
import com.fenvovel.search.geocoding.db.api.v2.reader.TnGeoAddressReader;
import com.fenvovel.search.geocoding.db.api.v2.reader.TnGeoObjectReader;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminType;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractTestCaseGenerator
{
    private static Logger logger = Logger.getLogger(AbstractTestCaseGenerator.class);

    protected TnGeoCountry country;
    /**
     * Used as the schema prefix of the table name in getAddressRecordByID, so it must name the
     * schema that holds the country's compact address table.
     */
    protected String schema = "";
    protected Locale locale = null;
    protected String specialCase = "";
    /**
     * Set only by the constructor from markers in the schema name, and left null when no marker
     * matches.
     */
    protected Continent continent = null;

    public String getSpecialCase()
    {
        return specialCase;
    }

    public void setSpecialCase(String specialCase)
    {
        this.specialCase = specialCase;
    }

    public Locale getLocale()
    {
        return locale;
    }

    public void setLocale(Locale locale)
    {
        this.locale = locale;
    }

    /**
     * The markers are tested in a fixed order and the first hit wins. So "a_eu_na_b" yields EU,
     * and "a_cn_b" yields ASIA. StringUtils.contains returns false for a null schema, which leaves
     * continent null.
     */
    public AbstractTestCaseGenerator(String schema, TnGeoCountry country)
    {
        this.schema = schema;
        this.country = country;
        if (StringUtils.contains(schema, "_eu_"))
        {
            this.continent = Continent.EU;
        }
        else if (StringUtils.contains(schema, "_na_"))
        {
            this.continent = Continent.NA;
        }
        else if (StringUtils.contains(schema, "_sa_"))
        {
            this.continent = Continent.SA;
        }
        else if (StringUtils.contains(schema, "_cn_"))
        {
            this.continent = Continent.ASIA;
        }
        else if (StringUtils.contains(schema, "_anz_"))
        {
            this.continent = Continent.OCEANIA;
        }

    }

    /**
     * Each subclass defines how its records are selected and passed to the generate methods below.
     */
    protected abstract List<TestCaseResult> getResults();

    /**
     * A pattern is rejected only when no record in the whole list has the element its placeholder
     * needs. It can still be kept while some individual records lack that element, and in that
     * case any null result from QueryGenerator is simply dropped. Generated results come first,
     * followed by one error result per rejected pattern.
     */
    protected List<TestCaseResult> generateAddressTestCase(List<TnGeoAddressRecord> list)
    {
        // prepare
        int totalCode = 0;
        // Each record's code is a bit set of the elements it carries. OR-ing them gives the union,
        // so one record with a zip is enough to make "<zip>" patterns usable for the whole list.
        for (TnGeoAddressRecord record : list)
        {
            int code = AddressElementCode.getRecordCode(record);
            totalCode = totalCode | code;
        }
        Set<QueryPattern> formats = QueryPatternConfiguration.getInstance().getAddressPatterns(country);
        // CollectionUtils.isEmpty covers both a null set and an empty set. Either case ends
        // generation with an immutable empty list, so callers must not add to the returned list.
        if (CollectionUtils.isEmpty(formats))
        {
            System.out.println("No pattern defined for country " + country);
            return Collections.emptyList();
        }
        // Each check below overwrites an earlier entry for the same pattern, so only the last
        // failing element is reported. A format with both "<door>" and "<state>", for a list with
        // neither, ends up as "No state".
        Map<QueryPattern, String> errorMap = new HashMap<QueryPattern, String>();
        // Placeholders are found by plain substring search on the format text, so a format that
        // names an element anywhere is rejected when that element is absent.
        if (!AddressElementCode.has(totalCode, AddressElementCode.DOOR))
        {
            for (QueryPattern format : formats)
            {
                if (StringUtils.contains(format.getFormat(), "<door>"))
                {
                    errorMap.put(format, "No door");
                }
            }
        }
        if (!AddressElementCode.has(totalCode, AddressElementCode.STREET))
        {
            for (QueryPattern format : formats)
            {
                if (StringUtils.contains(format.getFormat(), "<street>"))
                {
                    errorMap.put(format, "No street");
                }
            }
        }
        if (!AddressElementCode.has(totalCode, AddressElementCode.CROSS_STREET))
        {
            for (QueryPattern format : formats)
            {
                if (StringUtils.contains(format.getFormat(), "<cross>"))
                {
                    errorMap.put(format, "No cross street");
                }
            }
        }
        if (!AddressElementCode.has(totalCode, AddressElementCode.COUNTY))
        {
            for (QueryPattern format : formats)
            {
                if (StringUtils.contains(format.getFormat(), "<county>"))
                {
                    errorMap.put(format, "No county");
                }
            }
        }
        if (!AddressElementCode.has(totalCode, AddressElementCode.CITY))
        {
            for (QueryPattern format : formats)
            {
                if (StringUtils.contains(format.getFormat(), "<city>"))
                {
                    errorMap.put(format, "No city");
                }
            }
        }
        if (!AddressElementCode.has(totalCode, AddressElementCode.LOCALITY))
        {
            for (QueryPattern format : formats)
            {
                if (StringUtils.contains(format.getFormat(), "<locality>"))
                {
                    errorMap.put(format, "No locality");
                }
            }
        }
        if (!AddressElementCode.has(totalCode, AddressElementCode.SUB_LOCALITY))
        {
            for (QueryPattern format : formats)
            {
                if (StringUtils.contains(format.getFormat(), "<sub_locality>"))
                {
                    errorMap.put(format, "No sub_locality");
                }
            }
        }
        if (!AddressElementCode.has(totalCode, AddressElementCode.NEIGHBOURHOOD))
        {
            for (QueryPattern format : formats)
            {
                if (StringUtils.contains(format.getFormat(), "<neighbourhood>"))
                {
                    errorMap.put(format, "No neighbourhood");
                }
            }
        }
        if (!AddressElementCode.has(totalCode, AddressElementCode.ZIP))
        {
            for (QueryPattern format : formats)
            {
                if (StringUtils.contains(format.getFormat(), "<zip>"))
                {
                    errorMap.put(format, "No zip");
                }
            }
        }
        if (!AddressElementCode.has(totalCode, AddressElementCode.STATE))
        {
            for (QueryPattern format : formats)
            {
                if (StringUtils.contains(format.getFormat(), "<state>"))
                {
                    errorMap.put(format, "No state");
                }
            }
        }

        // generate
        List<TestCaseResult> results = new ArrayList<TestCaseResult>();
        // The records are expanded one by one, and every allowed pattern is tried against each
        // record.
        for (TnGeoAddressRecord record : list)
        {
            TnGeoAddressRecord crossRecord = null;
            // The map keys are IDs of intersecting address records. Only one of them is used as
            // the cross street, and finding it costs one database query per record that has
            // intersections.
            Map<BigDecimal, ?> crosswalkMap = record.getIntersectedPointsMap();
            if (MapUtils.isNotEmpty(crosswalkMap))
            {
                List<BigDecimal> crosswalkIDList = new ArrayList<BigDecimal>(crosswalkMap.keySet());
                // The first key taken is whichever the map's key set yields first, so which cross
                // record is chosen depends on the map's iteration order. The lookup yields null
                // when the database cannot be started or the read fails.
                BigDecimal crosswalkID = crosswalkIDList.get(0);
                crossRecord = this.getAddressRecordByID(crosswalkID);
            }
            // Holds the configured formats minus the rejected ones, so rejected patterns are never
            // passed to QueryGenerator.
            Set<QueryPattern> patterns = new HashSet<QueryPattern>();
            for (QueryPattern format : formats)
            {
                if (!errorMap.containsKey(format))
                {
                    patterns.add(format);
                }
            }
            for (QueryPattern pattern : patterns)
            {
                TestCaseResult result = QueryGenerator.generateByPattern(record, crossRecord, pattern, country);
                if (result != null)
                {
                    results.add(result);
                }
            }
        }

        // set the error
        for (Map.Entry<QueryPattern, String> errorEntry : errorMap.entrySet())
        {
            // Error results set only the pattern and the query, with the reason prefixed by
            // "[ERROR]: ". Exactly one is added per rejected pattern, however many records there
            // were.
            TestCaseResult result = new TestCaseResult();
            result.setPattern(errorEntry.getKey().getFormat());
            result.setQuery("[ERROR]: " + errorEntry.getValue());
            results.add(result);
        }

        return results;
    }

    /**
     * Unlike the list variant, this one does no placeholder check up front. Every configured
     * pattern is tried, and a pattern counts as skipped only when generateByPattern returns null
     * for it.
     */
    protected List<TestCaseResult> generateAddressTestCase(TnGeoAddressRecord record)
    {
        TnGeoAddressRecord crossRecord = null;
        Map<BigDecimal, ?> crosswalkMap = record.getIntersectedPointsMap();
        if (MapUtils.isNotEmpty(crosswalkMap))
        {
            List<BigDecimal> crosswalkIDList = new ArrayList<BigDecimal>(crosswalkMap.keySet());
            BigDecimal crosswalkID = crosswalkIDList.get(0);
            crossRecord = this.getAddressRecordByID(crosswalkID);
        }
        Set<QueryPattern> patterns = QueryPatternConfiguration.getInstance().getAddressPatterns(country);
        List<TestCaseResult> results = new ArrayList<TestCaseResult>();
        for (QueryPattern pattern : patterns)
        {
            TestCaseResult result = QueryGenerator.generateByPattern(record, crossRecord, pattern, country);
            if (result != null)
            {
                results.add(result);
            }
        }
        return results;
    }

    /**
     * Works like the address variant, but the pattern set depends on the given admin type. The
     * placeholder checks cover only county, city, locality, sub_locality, neighbourhood, zip and
     * state.
     */
    protected List<TestCaseResult> generateAdminCenterTestCase(List<TnGeoAdminCenterRecord> list, TnGeoAdminType type)
    {
        int totalCode = 0;
        for (TnGeoAdminCenterRecord record : list)
        {
            int code = AddressElementCode.getRecordCode(record);
            totalCode = totalCode | code;
        }

        // get the patterns
        Set<QueryPattern> patterns = new HashSet<QueryPattern>();
        // A type not listed here leaves the set empty. A country with no entry in the chosen map
        // gets null from get. Both cases fall through to the empty-list return below.
        if (TnGeoAdminType.CITY.equals(type))
        {
            patterns = QueryPatternConfiguration.getInstance().getCityCenterPatternMaps().get(country);
        }
        else if (TnGeoAdminType.LOCALITY.equals(type))
        {
            patterns = QueryPatternConfiguration.getInstance().getLocalityCenterPatternMaps().get(country);
        }
        else if (TnGeoAdminType.STATE.equals(type))
        {
            patterns = QueryPatternConfiguration.getInstance().getStateCenterPatternMaps().get(country);
        }
        else if (TnGeoAdminType.COUNTY.equals(type))
        {
            patterns = QueryPatternConfiguration.getInstance().getCountyCenterPatternMaps().get(country);
        }
        else if (TnGeoAdminType.POSTAL_CODE.equals(type))
        {
            patterns = QueryPatternConfiguration.getInstance().getZipCenterPatternMaps().get(country);
        }
        if (CollectionUtils.isEmpty(patterns))
        {
            return Collections.emptyList();
        }

        // check the parameter
        Map<QueryPattern, String> errorMap = new HashMap<QueryPattern, String>();
        // As with addresses, a later failing check overwrites an earlier reason for the same
        // pattern.
        if (!AddressElementCode.has(totalCode, AddressElementCode.COUNTY))
        {
            for (QueryPattern format : patterns)
            {
                if (StringUtils.contains(format.getFormat(), "<county>"))
                {
                    errorMap.put(format, "No county");
                }
            }
        }
        if (!AddressElementCode.has(totalCode, AddressElementCode.CITY))
        {
            for (QueryPattern format : patterns)
            {
                if (StringUtils.contains(format.getFormat(), "<city>"))
                {
                    errorMap.put(format, "No city");
                }
            }
        }
        if (!AddressElementCode.has(totalCode, AddressElementCode.LOCALITY))
        {
            for (QueryPattern format : patterns)
            {
                if (StringUtils.contains(format.getFormat(), "<locality>"))
                {
                    errorMap.put(format, "No locality");
                }
            }
        }
        if (!AddressElementCode.has(totalCode, AddressElementCode.SUB_LOCALITY))
        {
            for (QueryPattern format : patterns)
            {
                if (StringUtils.contains(format.getFormat(), "<sub_locality>"))
                {
                    errorMap.put(format, "No sub_locality");
                }
            }
        }
        if (!AddressElementCode.has(totalCode, AddressElementCode.NEIGHBOURHOOD))
        {
            for (QueryPattern format : patterns)
            {
                if (StringUtils.contains(format.getFormat(), "<neighbourhood>"))
                {
                    errorMap.put(format, "No neighbourhood");
                }
            }
        }
        if (!AddressElementCode.has(totalCode, AddressElementCode.ZIP))
        {
            for (QueryPattern format : patterns)
            {
                if (StringUtils.contains(format.getFormat(), "<zip>"))
                {
                    errorMap.put(format, "No zip");
                }
            }
        }
        if (!AddressElementCode.has(totalCode, AddressElementCode.STATE))
        {
            for (QueryPattern format : patterns)
            {
                if (StringUtils.contains(format.getFormat(), "<state>"))
                {
                    errorMap.put(format, "No state");
                }
            }
        }

        // generate
        List<TestCaseResult> results = new ArrayList<TestCaseResult>();
        // The rejection check runs inside the per-record loop, so every record is tested against
        // the same filtered pattern set.
        for (TnGeoAdminCenterRecord record : list)
        {
            for (QueryPattern pattern : patterns)
            {
                if (!errorMap.containsKey(pattern))
                {
                    TestCaseResult result = QueryGenerator.generateByPattern(record, pattern, country);
                    if (result != null)
                    {
                        results.add(result);
                    }
                }
            }
        }
        // set the error
        for (Map.Entry<QueryPattern, String> errorEntry : errorMap.entrySet())
        {
            TestCaseResult result = new TestCaseResult();
            result.setPattern(errorEntry.getKey().getFormat());
            result.setQuery("[ERROR]: " + errorEntry.getValue());
            results.add(result);
        }

        return results;
    }

    /**
     * Here the pattern set comes from the record's own admin type rather than a parameter. No
     * placeholder check is done, so patterns the record cannot fill are left out only through null
     * results.
     */
    protected List<TestCaseResult> generateAdminCenterTestCase(TnGeoAdminCenterRecord record)
    {
        List<TestCaseResult> results = new ArrayList<TestCaseResult>();
        Set<QueryPattern> patterns = new HashSet<QueryPattern>();
        TestCaseResult.CaseType caseType = TestCaseResult.CaseType.UNKNOWN;
        // The branch order differs from the list variant but covers the same five types. Any other
        // type keeps the empty set and returns an immutable empty list.
        if (TnGeoAdminType.CITY.equals(record.getAdminType()))
        {
            patterns = QueryPatternConfiguration.getInstance().getCityCenterPatternMaps().get(country);
        }
        else if (TnGeoAdminType.LOCALITY.equals(record.getAdminType()))
        {
            patterns = QueryPatternConfiguration.getInstance().getLocalityCenterPatternMaps().get(country);
        }
        else if (TnGeoAdminType.POSTAL_CODE.equals(record.getAdminType()))
        {
            patterns = QueryPatternConfiguration.getInstance().getZipCenterPatternMaps().get(country);
        }
        else if (TnGeoAdminType.COUNTY.equals(record.getAdminType()))
        {
            patterns = QueryPatternConfiguration.getInstance().getCountyCenterPatternMaps().get(country);
        }
        else if (TnGeoAdminType.STATE.equals(record.getAdminType()))
        {
            patterns = QueryPatternConfiguration.getInstance().getStateCenterPatternMaps().get(country);
        }
        if (CollectionUtils.isEmpty(patterns))
        {
            return Collections.emptyList();
        }

        for (QueryPattern pattern : patterns)
        {
            TestCaseResult result = QueryGenerator.generateByPattern(record, pattern, country);
            if (result != null)
            {
                results.add(result);
            }
        }
        return results;
    }

    /**
     * Reads a single record from the country's compact address table. It returns null when the
     * connector fails to start, when the reader cannot be prepared, or when any exception occurs;
     * exceptions are printed rather than thrown.
     */
    protected TnGeoAddressRecord getAddressRecordByID(BigDecimal id)
    {
        if (!TGDBConnector.getInstance().start())
        {
            return null;
        }

        TnGeoObjectReader reader = null;
        try
        {
            Connection connection = TGDBConnector.getInstance().getConnection();

            TnGeoAddressRecord addressRecord = null;
            // For schema "s", a country whose ISO3 name is "XYZ" and id 42, this builds "select *
            // from s.XYZ_addr_compact where id = 42".
            String query = "select * from " + schema + "." + country.getIso3Name() + "_addr_compact where id = " + id;
            reader = new TnGeoAddressReader(query, connection, TnGeoProduct.DENALI_P1, country);
            // Sets the fetch size to 100, although only the first row is read below.
            reader.setFetchSize(100);
            if (!reader.prepareReader())
            {
                return null;
            }

            // Only the first row is returned, cast to an address record. Any further matching rows
            // are ignored.
            addressRecord = (TnGeoAddressRecord) reader.next();
            return addressRecord;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Runs on every path, including the early return when prepareReader fails, so the
            // reader is always closed once it has been created.
            if (reader != null)
            {
                reader.close();
            }
        }
        // Reached only after an exception has been caught and printed.
        return null;
    }
}
