/*
 * Turns geocoding records into query test cases by matching them against the query patterns
 * configured for a country. Each entry point first ORs together the element bitmask of every
 * record given, then sets aside any pattern whose format names a placeholder such as <city> that
 * no record supplies, and feeds the remaining patterns with each record to QueryGenerator.
 * Patterns set aside are not silently lost: each becomes an extra result whose query reads [ERROR]
 * followed by the reason. The single-record overloads wrap their argument in a list and delegate.
 */
package com.fenvovel.search.geocoding.db.verfications.testcase;

import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminType;
import com.fenvovel.search.geocoding.db.tools.testcases.AddressElementCode;
import com.fenvovel.search.geocoding.db.tools.testcases.QueryGenerator;
import com.fenvovel.search.geocoding.db.tools.testcases.QueryPattern;
import com.fenvovel.search.geocoding.db.tools.testcases.QueryPatternConfiguration;
import com.fenvovel.search.geocoding.db.tools.testcases.TestCaseResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Holds only static methods and keeps no state between calls.
 */
public class TestCaseUtils {

  /**
   * Convenience form for one address; with a one-element list the union mask below is simply that
   * record's own mask.
   */
  public static List<TestCaseResult> generateAddressTestCase(
      TnGeoAddressRecord addr, TnGeoCountry country) {
    List<TnGeoAddressRecord> addrs = new ArrayList<>();
    addrs.add(addr);
    return generateAddressTestCase(addrs, country);
  }

  public static List<TestCaseResult> generateAddressTestCase(
      List<TnGeoAddressRecord> addrs, TnGeoCountry country) {
    // Union of element bits over all records, starting at 0, so an empty list has no elements and
    // a field counts as present if any single record has it. For example, record A with door and
    // street plus record B with zip gives a mask holding door, street and zip.
    int addrCode = 0;
    for (TnGeoAddressRecord addr : addrs) {
      addrCode |= AddressElementCode.getRecordCode(addr);
    }
    Set<QueryPattern> patterns =
        QueryPatternConfiguration.getInstance().getAddressPatterns(country);

    // isEmpty also accepts null, so a country with no configured address patterns yields an empty
    // list after the console notice.
    if (CollectionUtils.isEmpty(patterns)) {
      System.out.println("No pattern defined for country " + country);
      return Collections.emptyList();
    }

    // we want to use pattern to get most of test cases not only a few. So we need pick up pattern
    // filtering out address don't have the implicated field.
    Map<QueryPattern, String> excludePatterns = new HashMap<>();
    // Each check below uses put, so a pattern missing several elements keeps only the reason from
    // the last failing check: a format with <street> and <zip>, when neither is present, ends as
    // No zip because the zip check runs later. Matching is a plain substring test on the format
    // text.
    if (!AddressElementCode.has(addrCode, AddressElementCode.DOOR)) {
      for (QueryPattern pattern : patterns) {
        if (StringUtils.contains(pattern.getFormat(), "<door>")) {
          excludePatterns.put(pattern, "No door");
        }
      }
    }

    if (!AddressElementCode.has(addrCode, AddressElementCode.STREET)) {
      for (QueryPattern pattern : patterns) {
        if (StringUtils.contains(pattern.getFormat(), "<street>")) {
          excludePatterns.put(pattern, "No street");
        }
      }
    }

    if (!AddressElementCode.has(addrCode, AddressElementCode.CROSS_STREET)) {
      for (QueryPattern pattern : patterns) {
        if (StringUtils.contains(pattern.getFormat(), "<cross>")) {
          excludePatterns.put(pattern, "No cross street");
        }
      }
    }

    if (!AddressElementCode.has(addrCode, AddressElementCode.COUNTY)) {
      for (QueryPattern pattern : patterns) {
        if (StringUtils.contains(pattern.getFormat(), "<county>")) {
          excludePatterns.put(pattern, "No county");
        }
      }
    }

    if (!AddressElementCode.has(addrCode, AddressElementCode.CITY)) {
      for (QueryPattern pattern : patterns) {
        if (StringUtils.contains(pattern.getFormat(), "<city>")) {
          excludePatterns.put(pattern, "No city");
        }
      }
    }

    if (!AddressElementCode.has(addrCode, AddressElementCode.LOCALITY)) {
      for (QueryPattern pattern : patterns) {
        if (StringUtils.contains(pattern.getFormat(), "<locality>")) {
          excludePatterns.put(pattern, "No locality");
        }
      }
    }

    if (!AddressElementCode.has(addrCode, AddressElementCode.SUB_LOCALITY)) {
      for (QueryPattern pattern : patterns) {
        if (StringUtils.contains(pattern.getFormat(), "<sub_locality>")) {
          excludePatterns.put(pattern, "No sub_locality");
        }
      }
    }

    if (!AddressElementCode.has(addrCode, AddressElementCode.NEIGHBOURHOOD)) {
      for (QueryPattern pattern : patterns) {
        if (StringUtils.contains(pattern.getFormat(), "<neighbourhood>")) {
          excludePatterns.put(pattern, "No neighbourhood");
        }
      }
    }

    if (!AddressElementCode.has(addrCode, AddressElementCode.ZIP)) {
      for (QueryPattern pattern : patterns) {
        if (StringUtils.contains(pattern.getFormat(), "<zip>")) {
          excludePatterns.put(pattern, "No zip");
        }
      }
    }

    if (!AddressElementCode.has(addrCode, AddressElementCode.STATE)) {
      for (QueryPattern pattern : patterns) {
        if (StringUtils.contains(pattern.getFormat(), "<state>")) {
          excludePatterns.put(pattern, "No state");
        }
      }
    }

    // Exclusion used the union mask, so a pattern kept here can still name an element that this
    // particular record lacks; whatever generateByPattern returns null for is dropped.
    List<TestCaseResult> allTestCases = new ArrayList<>();
    for (TnGeoAddressRecord addr : addrs) {
      // use all patterns that were not excluded
      Set<QueryPattern> usablePatterns = new HashSet<>();
      // The usable set is the same for every record because it depends only on the shared
      // exclusion map; as a HashSet its iteration order, and so the order of results, is not
      // fixed.
      for (QueryPattern pattern : patterns) {
        if (excludePatterns.containsKey(pattern)) {
          continue;
        }
        usablePatterns.add(pattern);
      }

      for (QueryPattern usablePattern : usablePatterns) {
        TestCaseResult result =
            QueryGenerator.generateByPattern(addr, null, usablePattern, country);
        if (result != null) {
          allTestCases.add(result);
        }
      }
    }
    // Error entries come after all generated cases, one per excluded pattern however many records
    // were given, carrying only the pattern format and the reason.
    for (Map.Entry<QueryPattern, String> e : excludePatterns.entrySet()) {
      TestCaseResult result = new TestCaseResult();
      result.setPattern(e.getKey().getFormat());
      result.setQuery("[ERROR]: " + e.getValue());
      allTestCases.add(result);
    }

    return allTestCases;
  }

  /**
   * One-center convenience form that delegates with a single-element list.
   */
  public static List<TestCaseResult> generateAdminCenterTestCase(
      TnGeoAdminCenterRecord adminCenter, TnGeoAdminType adminType, TnGeoCountry country) {
    List<TnGeoAdminCenterRecord> adminCenters = new ArrayList<>();
    adminCenters.add(adminCenter);
    return generateAdminCenterTestCase(adminCenters, adminType, country);
  }

  public static List<TestCaseResult> generateAdminCenterTestCase(
      List<TnGeoAdminCenterRecord> adminCenters, TnGeoAdminType adminType, TnGeoCountry country) {
    // Same union of element bits as the address method, here over admin center records.
    int adminCenterCode = 0;
    for (TnGeoAdminCenterRecord record : adminCenters) {
      adminCenterCode |= AddressElementCode.getRecordCode(record);
    }

    // The admin type picks which per-country pattern map is consulted. A type outside the five
    // handled ones keeps this empty set, and a country absent from the chosen map gives null; both
    // end in an empty result below.
    Set<QueryPattern> patterns = new HashSet<>();
    if (TnGeoAdminType.CITY.equals(adminType)) {
      patterns =
          QueryPatternConfiguration.getInstance().getCityCenterPatternMaps().get(country);
    } else if (TnGeoAdminType.LOCALITY.equals(adminType)) {
      patterns =
          QueryPatternConfiguration.getInstance().getLocalityCenterPatternMaps().get(country);
    } else if (TnGeoAdminType.STATE.equals(adminType)) {
      patterns = QueryPatternConfiguration.getInstance().getStateCenterPatternMaps().get(country);
    } else if (TnGeoAdminType.COUNTY.equals(adminType)) {
      patterns = QueryPatternConfiguration.getInstance().getCountyCenterPatternMaps().get(country);
    } else if (TnGeoAdminType.POSTAL_CODE.equals(adminType)) {
      patterns = QueryPatternConfiguration.getInstance().getZipCenterPatternMaps().get(country);
    }

    // Unlike the address method, nothing is printed on this path.
    if (CollectionUtils.isEmpty(patterns)) {
      return Collections.emptyList();
    }
    // we want to use pattern to get most of test cases not only a few. So we need pick up pattern
    // filtering out address don't have the implicated field.
    Map<QueryPattern, String> excludePatterns = new HashMap<>();

    // Only county, city, locality, sub_locality, neighbourhood, zip and state are checked here, so
    // formats containing <door>, <street> or <cross> are never set aside on this path; as before,
    // a later check overwrites an earlier reason.
    if (!AddressElementCode.has(adminCenterCode, AddressElementCode.COUNTY)) {
      for (QueryPattern pattern : patterns) {
        if (StringUtils.contains(pattern.getFormat(), "<county>")) {
          excludePatterns.put(pattern, "No county");
        }
      }
    }

    if (!AddressElementCode.has(adminCenterCode, AddressElementCode.CITY)) {
      for (QueryPattern pattern : patterns) {
        if (StringUtils.contains(pattern.getFormat(), "<city>")) {
          excludePatterns.put(pattern, "No city");
        }
      }
    }

    if (!AddressElementCode.has(adminCenterCode, AddressElementCode.LOCALITY)) {
      for (QueryPattern pattern : patterns) {
        if (StringUtils.contains(pattern.getFormat(), "<locality>")) {
          excludePatterns.put(pattern, "No locality");
        }
      }
    }

    if (!AddressElementCode.has(adminCenterCode, AddressElementCode.SUB_LOCALITY)) {
      for (QueryPattern pattern : patterns) {
        if (StringUtils.contains(pattern.getFormat(), "<sub_locality>")) {
          excludePatterns.put(pattern, "No sub_locality");
        }
      }
    }

    if (!AddressElementCode.has(adminCenterCode, AddressElementCode.NEIGHBOURHOOD)) {
      for (QueryPattern pattern : patterns) {
        if (StringUtils.contains(pattern.getFormat(), "<neighbourhood>")) {
          excludePatterns.put(pattern, "No neighbourhood");
        }
      }
    }

    if (!AddressElementCode.has(adminCenterCode, AddressElementCode.ZIP)) {
      for (QueryPattern pattern : patterns) {
        if (StringUtils.contains(pattern.getFormat(), "<zip>")) {
          excludePatterns.put(pattern, "No zip");
        }
      }
    }

    if (!AddressElementCode.has(adminCenterCode, AddressElementCode.STATE)) {
      for (QueryPattern pattern : patterns) {
        if (StringUtils.contains(pattern.getFormat(), "<state>")) {
          excludePatterns.put(pattern, "No state");
        }
      }
    }
    List<TestCaseResult> allTestCases = new ArrayList<>();
    for (TnGeoAdminCenterRecord record : adminCenters) {
      // Exclusion is tested inline for each pattern instead of building a separate usable set, and
      // results come from the three-argument generateByPattern overload.
      for (QueryPattern usablePattern : patterns) {
        if (excludePatterns.containsKey(usablePattern)) {
          continue;
        }
        TestCaseResult result = QueryGenerator.generateByPattern(record, usablePattern, country);
        if (result != null) {
          allTestCases.add(result);
        }
      }
    }
    // Error rows are appended last, one per excluded pattern, in the same form as the address
    // method.
    for (Map.Entry<QueryPattern, String> e : excludePatterns.entrySet()) {
      TestCaseResult result = new TestCaseResult();
      result.setPattern(e.getKey().getFormat());
      result.setQuery("[ERROR]: " + e.getValue());
      allTestCases.add(result);
    }
    return allTestCases;
  }
}
