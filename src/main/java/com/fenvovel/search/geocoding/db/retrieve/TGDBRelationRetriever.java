/*
 * Builds a TGDBRelation from one database row by reading its header, then its tag store, into
 * country, administrative level and name data. retrieve sets the header first and then calls
 * retrieveHStore, which needs that header because every log message reads its id. retrieveHStore
 * resolves the "iso" country, fetches that country's admin rules for the HERE data set, and maps
 * the vendor key to a display key. The admin level, TnGeo level and admin code are all derived
 * from that display key. It then scans every tag key against OFFICIAL_NAME_PATTERN and
 * ALTERNATIVE_NAME_PATTERN to build name lists with form and transliterations.
 */
package com.fenvovel.search.geocoding.db.retrieve;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.DataSet;
import com.fenvovel.search.geocoding.db.admin.AdminRuleUnit;
import com.fenvovel.search.geocoding.db.configuration.ConfigurationReader;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.PGHStore;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBNameType;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBObject;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBRelation;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBTransLangCode;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBTransName;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminLevel;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoLevel;
import com.fenvovel.search.geocoding.db.exception.RecordParsingException;
import com.fenvovel.search.geocoding.db.exception.StumblingException;
import com.fenvovel.search.geocoding.db.utils.HStoreUtils;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TGDBRelationRetriever extends AbstractTGDBObjRetriever
{

    /**
     * Shared by all instances; used for the error on a blank country and for warnings when names
     * or transliterations are skipped.
     */
    private static Logger log4j = Logger
            .getLogger(TGDBRelationRetriever.class);

    @Override
    public TGDBObject retrieve(ResultSet resultSet)
            throws RecordParsingException, StumblingException
    {
        TGDBRelation relation = new TGDBRelation();
        // The header must be in place before retrieveHStore runs, since its log calls dereference
        // relation.getHeader().
        relation.setHeader(retrieveHeadInfo(resultSet));
        // The boolean result is ignored here, so a relation rejected by retrieveHStore is still
        // returned, holding only the fields set before it stopped.
        retrieveHStore(resultSet, relation);
        return relation;
    }

    /**
     * Returns false for a blank country or an unmapped vendor key, leaving earlier setters
     * applied; throws StumblingException when the configuration has no rules for the country.
     */
    public boolean retrieveHStore(ResultSet resultSet, TGDBRelation relation)
            throws RecordParsingException, StumblingException
    {
        PGHStore data = retrieveTags(resultSet);
        // country
        String country = data.get("iso");
        // The country is parsed only after this check, so a blank "iso" tag ends the method before
        // anything but the header is set.
        if (StringUtils.isBlank(country))
        {
            log4j.error("The country code can't be recognized: "
                        + country
                        + ". Record ID: "
                        + relation.getHeader().getHeadId());
            return false;
        }
        TnGeoCountry tngeoCountry = TnGeoCountry.parse(country);
        relation.setCountry(tngeoCountry);
        AdminRuleUnit adminRuleUnit = ConfigurationReader.getInstance()
                .getAdminRuleUnit(tngeoCountry, DataSet.HERE);
        // A missing rule unit is treated as a configuration failure and thrown, unlike a bad
        // record, which only returns false.
        if (adminRuleUnit == null)
        {
            throw new StumblingException(
                    "Something is wrong with admin rules, the configure file properly didn't load successfully.");
        }
        // Admin level
        relation.setLogicLevel(data.get("admin_level"));
        String vendorKey = "";
        String geoCoderKey = "";
        // admin_order takes precedence: with admin_order blank and zone_type X, X becomes the
        // vendor key and is passed to getDisplayKey.
        if (StringUtils.isNotBlank(data.get("admin_order")))
        {
            vendorKey = data.get("admin_order");
            relation.setVendorKey(vendorKey);
            geoCoderKey = adminRuleUnit.getDisplayKey(vendorKey);
        }
        else
        {
            vendorKey = data.get("zone_type");
            relation.setVendorKey(vendorKey);
            geoCoderKey = adminRuleUnit.getDisplayKey(vendorKey);
        }
        // No display key means the rules do not cover this vendor key; country, logic level and
        // vendor key stay set on the relation.
        if (StringUtils.isBlank(geoCoderKey))
        {
            return false;
        }

        TnGeoAdminLevel admin_level = TnGeoAdminLevel.parse(geoCoderKey);
        relation.setAdminLevel(admin_level);
        // TnGeo level, get from AdminRuleUnit
        if (StringUtils.isNotBlank(adminRuleUnit.getTnGeoKey(geoCoderKey)))
        {
            TnGeoLevel tnGeoLevel = TnGeoLevel.parse(adminRuleUnit
                    .getTnGeoKey(geoCoderKey));
            relation.setTnGeoLevel(tnGeoLevel);
        }
        // admin code
        relation.setAdminCode(TnGeoAdminCode.getCodeByGeoCoderKey(geoCoderKey));

        // Each tag entry is tested against the official pattern first; a key that matches it is
        // never tried as an alternative name.
        List<TGDBAttributeName> officialNames = new ArrayList<TGDBAttributeName>();
        List<TGDBAttributeName> anotherNames = new ArrayList<TGDBAttributeName>();
        for (Map.Entry<String, String> entry : data.entrySet())
        {
            String key = entry.getKey();
            // Official name
            Matcher matcher = OFFICIAL_NAME_PATTERN.matcher(key);
            if (matcher
                    .matches())
            {
                // The parsed language only validates the code; the name keeps the raw group(2)
                // string.
                ACLanguage language = ACLanguage.parse(matcher.group(2));
                if (language == null)
                {
                    log4j.warn("The language code can't be recognized: "
                               + matcher.group(2)
                               + ". Record ID: "
                               + relation.getHeader().getHeadId());
                    // Skipping here also drops this name's transliterations, because they are
                    // collected inside this branch.
                    continue;
                }
                // The form comes from a sibling tag whose key is group(1) + ":" + group(2) +
                // ":name_type", so a key whose groups give "a" and "b" reads "a:b:name_type".
                TGDBAttributeName.Form form = TGDBAttributeName.Form.parse(data
                        .get(matcher.group(1) + ":" + matcher.group(2)
                             + ":name_type"));
                TGDBAttributeName attributeName = new TGDBAttributeName(
                        entry.getValue(), matcher.group(2), TGDBNameType.ON);
                attributeName
                        .setForm(form);
                // Transliterations hang off the full key: for key K, an entry "K:trans:X" yields
                // language code X after the prefix is stripped.
                String transPrefix = key + ":trans:";
                Map<String, String> trans = HStoreUtils.getPrefixMatched(data,
                                                                         transPrefix);
                // Try to retrieve trans names
                if (MapUtils.isNotEmpty(trans))
                {
                    List<TGDBTransName> transNames = new ArrayList<TGDBTransName>();
                    for (Map.Entry<String, String> e : trans.entrySet())
                    {
                        String transKey = e.getKey();
                        transKey = StringUtils.removeStart(transKey,
                                                           transPrefix);
                        TGDBTransLangCode langCode = TGDBTransLangCode
                                .parse(transKey);
                        // Unknown (UKN) codes are rejected like unparsable ones, so only
                        // recognized transliteration languages are kept.
                        if (langCode == null
                            || TGDBTransLangCode.UKN.equals(langCode))
                        {
                            log4j.warn("Can't recognize transliteration language code: "
                                       + transKey
                                       + ". Relation ID = "
                                       + relation.getHeader().getHeadId());
                            continue;
                        }
                        transNames.add(new TGDBTransName(langCode, e.getValue()));
                    }
                    // Transliterations are attached only if at least one survived; otherwise the
                    // attribute keeps its own default.
                    if (CollectionUtils.isNotEmpty(transNames))
                    {
                        attributeName.setTransNames(transNames);
                    }
                }
                officialNames.add(attributeName);
            }
            else
            {
                // Mirrors the official-name branch, including the name_type lookup and
                // transliteration handling, but tags the result as TGDBNameType.AN.
                matcher = ALTERNATIVE_NAME_PATTERN.matcher(key);
                if (matcher.matches())
                {
                    ACLanguage language = ACLanguage.parse(matcher.group(2));
                    if (language == null)
                    {
                        log4j.warn("The language code can't be recognized: "
                                   + matcher.group(2)
                                   + ". Record ID: "
                                   + relation.getHeader().getHeadId());
                        // An unparsable language code drops this alternative name and its
                        // transliterations, the same as for official names.
                        continue;
                    }
                    TGDBAttributeName.Form form = TGDBAttributeName.Form.parse(data
                            .get(matcher.group(1) + ":" + matcher.group(2)
                                 + ":name_type"));
                    TGDBAttributeName attributeName = new TGDBAttributeName(
                            entry.getValue(), matcher.group(2),
                            TGDBNameType.AN);
                    attributeName
                            .setForm(form);
                    String transPrefix = key + ":trans:";
                    Map<String, String> trans = HStoreUtils.getPrefixMatched(data,
                                                                             transPrefix);
                    // Try to retrieve trans names
                    if (MapUtils.isNotEmpty(trans))
                    {
                        List<TGDBTransName> transNames = new ArrayList<TGDBTransName>();
                        for (Map.Entry<String, String> e : trans.entrySet())
                        {
                            String transKey = e.getKey();
                            transKey = StringUtils.removeStart(transKey,
                                                               transPrefix);
                            TGDBTransLangCode langCode = TGDBTransLangCode
                                    .parse(transKey);
                            // Same rule as for official names: a null or UKN transliteration code
                            // is logged and skipped.
                            if (langCode == null
                                || TGDBTransLangCode.UKN.equals(langCode))
                            {
                                log4j.warn("Can't recognize transliteration language code: "
                                           + transKey
                                           + ". Relation ID = "
                                           + relation.getHeader().getHeadId());
                                continue;
                            }
                            transNames.add(new TGDBTransName(langCode, e.getValue()));
                        }
                        if (CollectionUtils.isNotEmpty(transNames))
                        {
                            attributeName.setTransNames(transNames);
                        }
                    }
                    // Alternative names are kept in tag iteration order, the same as official
                    // names.
                    anotherNames.add(attributeName);
                }
            }
        }

        // Both lists are set even when empty, so callers get empty lists rather than null.
        relation.setOfficialNames(officialNames);
        relation.setAlternativeName(anotherNames);

        // True means the country and admin level were resolved; the name lists may still be empty.
        return true;
    }

}
