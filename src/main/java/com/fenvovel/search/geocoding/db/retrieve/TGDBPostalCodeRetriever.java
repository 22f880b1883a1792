/*
 * Turns a postal-code row into a TGDBAdminCenter. The shared header is read first. The hstore tags
 * then supply the country, the postal code, the postal admin type, an official name and the linked
 * flat admins, and the geom column supplies the point last. A row whose tags give no country is
 * discarded, and retrieve returns null for it. Flat admin ids are gathered from tag keys together
 * with their indices and resolved through the base class's in-memory relation lookup.
 */
package com.fenvovel.search.geocoding.db.retrieve;

import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.PGHStore;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAdminCenter;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBNameType;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBObject;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminType;
import com.fenvovel.search.geocoding.db.exception.RecordParsingException;
import com.fenvovel.search.geocoding.db.exception.StumblingException;
import com.fenvovel.search.geocoding.db.utils.TnGeoMapUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class TGDBPostalCodeRetriever extends TGDBNodesRetriever
{

    /**
     * Accepts keys such as pc_admin:l3 or pc_admin_2:l3. Because matches() is used, the whole key
     * must fit one of these forms.
     */
    protected final static Pattern ADMIN_NAME_PATTERN = Pattern
            .compile("^pc_admin:l\\d{1}|pc_admin_\\d{1}:l\\d{1}$");
    /**
     * Captures the single digit after pc_admin_, for example 2 from pc_admin_2:l3.
     */
    protected final static Pattern PC_ADMIN_WITH_INDEX_PATTERN = Pattern
            .compile("^pc_admin_(\\d{1}):l\\d{1}$");

    private final static String POSTAL_CODE = "postal_code";

    @Override
    public TGDBObject retrieve(ResultSet resultSet)
            throws RecordParsingException, StumblingException
    {
        TGDBAdminCenter adminCenter = new TGDBAdminCenter();
        adminCenter.setHeader(retrieveHeadInfo(resultSet));
        // The header is set before the tags are checked, but the whole object is dropped when the
        // tags are rejected.
        if (!retrieveHStore(resultSet, adminCenter))
        {
            return null;
        }
        return adminCenter;
    }

    public boolean retrieveHStore(ResultSet resultSet, TGDBAdminCenter adminCenter)
            throws RecordParsingException, StumblingException
    {
        PGHStore data = retrieveTags(resultSet);
        // Country
        String country = data.get("iso");
        if (StringUtils.isNotBlank(country))
        {
            adminCenter.setCountry(TnGeoCountry.parse(country));
        }
        // A blank iso tag leaves the country unset, so the record is rejected here.
        if (adminCenter.getCountry() == null)
        {
            return false;
        }

        // Postal code and admin type
        String postal_code = data.get(POSTAL_CODE);
        adminCenter.setPostalCode(postal_code);
        boolean isFullPostalCode = false;
        // is_full_postal_lat takes precedence. When that key exists, is_full_postal is never read,
        // even if the lat flag is not Y, and the type then falls back to POSTAL_CODE.
        if (data.containsKey("is_full_postal_lat"))
        {
            if (StringUtils.equalsIgnoreCase(data.get("is_full_postal_lat"), "Y"))
            {
                adminCenter.setAdminType(TnGeoAdminType.FULL_POSTAL_CODE_LAT);
                isFullPostalCode = true;
            }
        }
        else if (data.containsKey("is_full_postal"))
        {
            if (StringUtils.equalsIgnoreCase(data.get("is_full_postal"), "Y"))
            {
                adminCenter.setAdminType(TnGeoAdminType.FULL_POSTAL_CODE);
                isFullPostalCode = true;
            }
        }
        if (!isFullPostalCode)
        {
            adminCenter.setAdminType(TnGeoAdminType.POSTAL_CODE);
        }

        // Postal code as official names
        TGDBAttributeName attributeName = new TGDBAttributeName(
                postal_code,
                adminCenter.getCountry().getLanguages().get(0).getLanguage(),
                TGDBNameType.ON);
        List<TGDBAttributeName> attributeNames = new ArrayList<>();
        attributeNames.add(attributeName);
        adminCenter.setOfficialNames(attributeNames);

        // Flat admin
        Map<BigDecimal, Set<Integer>> flatAdminsIds = new HashMap<BigDecimal, Set<Integer>>();
        for (Map.Entry<String, String> entry : data.entrySet())
        {
            String key = entry.getKey();
            if (ADMIN_NAME_PATTERN.matcher(key).matches())
            {
                // Unindexed keys such as pc_admin:l2 get index 0. For pc_admin_3:l2 with value
                // 1200, id 1200 is recorded with index 3.
                int index = 0;
                Matcher matcher = PC_ADMIN_WITH_INDEX_PATTERN.matcher(key);
                if (matcher.matches())
                {
                    index = Integer.parseInt(matcher.group(1));
                }
                // The tag value must parse as a decimal number; otherwise the BigDecimal
                // constructor throws NumberFormatException.
                TnGeoMapUtils.put(flatAdminsIds,
                                  new BigDecimal(entry.getValue()),
                                  index);
            }
        }
        adminCenter.setFlatAdmins(generateFlatAdminByIDs(flatAdminsIds));

        // geometry
        adminCenter.setPoint(retrieveGeom(resultSet));
        return true;
    }
}
