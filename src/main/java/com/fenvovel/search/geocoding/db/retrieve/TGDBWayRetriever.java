/*
 * Turns one way row from the database into a TGDBWay. retrieve reads the header, then the tag
 * hstore, then the address_points hstore, then the node array and linestring geometry, always in
 * that order. retrieveHStore must run first: retrieveAddressPoint reads the country it sets, and
 * retrieveGeom attaches shape points to the door range it builds. Admin names come from the shared
 * relation map in GlobalMemoryData. The current country from ProcessTracker changes which records
 * are kept: Chinese ways may be dropped, Korean ways are kept without names, and Korean address
 * points accept more field counts.
 */
package com.fenvovel.search.geocoding.db.retrieve;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.search.geocoding.db.common.GlobalMemoryData;
import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.PGHStore;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAddressPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorPointUnit;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRange;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRangeUnit;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBFlatAdmins;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBNameType;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBObject;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBRelation;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBSide;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBStreetName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBTableAttrIndex;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBTransLangCode;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBTransName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBWay;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminName;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoDataHeader;
import com.fenvovel.search.geocoding.db.exception.RecordParsingException;
import com.fenvovel.search.geocoding.db.exception.StumblingException;
import com.fenvovel.search.geocoding.db.tracker.ProcessTracker;
import com.fenvovel.search.geocoding.db.utils.CNIgnoreWayUtils;
import com.fenvovel.search.geocoding.db.utils.HStoreUtils;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.postgis.Geometry;
import org.postgis.PGgeometry;

/**
 * Reads one row per retrieve call and keeps no per-record state in fields. Only static loggers,
 * keys and patterns are held.
 */
public class TGDBWayRetriever extends AbstractTGDBObjRetriever {
    private static Logger log4j = Logger.getLogger(TGDBWayRetriever.class);
    // Hstore tags.
    private static final String POSTAL_CODE_LEFT = "postal_code:left";
    private static final String POSTAL_CODE_RIGHT = "postal_code:right";
    private static final String RST = "rst";
    private static final String RT = "rt";
    /**
     * Its value is turned into the integer one-way code stored on both the way and its door range.
     */
    private static final String ONEWAY = "oneway";
    /**
     * A result-set column name, not a tag key. It is read in retrieveGeom.
     */
    private static final String LINESTRING = "linestring";

    /**
     * Matches address-rule keys such as name:eng:addr or alt_name_2:fre:addr_1. Group 1 is the
     * name kind, group 2 any three word characters used as the language, and group 3 the addr
     * part. Each numeric suffix is exactly one digit.
     */
    private static final Pattern NAME_LANG_RDF = Pattern
            .compile("^(short_name|short_name_\\d{1}|alt_name|name|ref|ref_\\d{1}|name_\\d{1}|alt_name_\\d{1}):(\\w{3}):(addr|addr_\\d{1})$");
    /**
     * For key l3_1:right, group 1 is l3_1 and group 2 is right. The tag value is the relation id
     * for that side.
     */
    private static final Pattern ADMIN_LEVEL = Pattern.compile("^(l\\d{1}|l\\d{1}_\\d{1}):(left|right)$");
    /**
     * Takes one optional single digit, so full_postal_code_12 matches neither this pattern nor the
     * lat one. Keys with _lat never match here, because lat is not a digit.
     */
    private static final Pattern RICH_POSTAL_CODE = Pattern.compile("^(full_postal_code|full_postal_code_\\d{1})$");
    private static final Pattern RICH_POSTAL_CODE_LAT = Pattern.compile("^(full_postal_code_lat|full_postal_code_lat_\\d{1})$");

    /**
     * A null return means the record is skipped. The boolean from retrieveAddressPoint is not
     * checked, so a SQL error there is only logged and the way is still returned.
     */
    @Override
    public TGDBObject retrieve(ResultSet resultSet) throws RecordParsingException, StumblingException {
        TGDBWay way = new TGDBWay();
        // Retrieve the header.
        way.setHeader(this.retrieveHeadInfo(resultSet));
        // Retrieve Hstore.
        boolean result = this.retrieveHStore(resultSet, way);
        // False covers a blank country code, a Chinese way removed as ignorable, or a nameless way
        // that is not kept.
        if (!result) return null;
        // Retrieve address point.
        this.retrieveAddressPoint(resultSet, way);
        // Retrieve DoorRange.
        result = this.retrieveGeom(resultSet, way);
        // False covers a blank or non-linestring geometry, or a node count that differs from the
        // vertex count.
        if (!result) return null;
        // Return the way object.
        return way;
    }

    /**
     * Fills the way from its tags and returns whether the way should be kept. The door range built
     * here is later completed by retrieveGeom.
     */
    public boolean retrieveHStore(ResultSet resultSet, TGDBWay way) throws RecordParsingException, StumblingException {
        // Parse hstore.
        PGHStore store = this.retrieveTags(resultSet);
        // Get the country.
        String isoName = store.get("iso");
        // Check the ISO name.
        if (StringUtils.isNotBlank(isoName)) {
            // Get the eunm of iso code.
            way.setCountry(TnGeoCountry.parse(isoName));
            // Define admins.
            List<TnGeoAdminName> flatAdmins = new ArrayList<TnGeoAdminName>();
            // Postal code.
            way.setLeftPS(store.get(POSTAL_CODE_LEFT));
            way.setRightPS(store.get(POSTAL_CODE_RIGHT));
            // rst
            String rst = store.get(RST);
            // Kept in a local because rst is needed again for the door range and for the
            // empty-name rule at the end.
            way.setRst(rst);
            // rt
            way.setRt(store.get(RT));
            // Mapping is case-insensitive: yes gives 1, -1 gives 2, no gives 3. A missing, blank
            // or other value stays 0.
            String dotf = store.get(ONEWAY);
            int doTF = 0;
            if (StringUtils.isNotBlank(dotf)) {
                if (StringUtils.equalsIgnoreCase(dotf, "yes")) {
                    doTF = 1;
                } else if (StringUtils.equalsIgnoreCase(dotf, "no")) {
                    doTF = 3;
                } else if (StringUtils.equalsIgnoreCase(dotf, "-1")) {
                    doTF = 2;
                }
            }
            way.setDoTF(doTF);
            // Receives both official (ON) and road-number (RN) names. Only alternative names go to
            // the other list.
            List<TGDBAttributeName> officialNames = new ArrayList<TGDBAttributeName>();
            List<TGDBAttributeName> alternativeNames = new ArrayList<TGDBAttributeName>();
            // Retrieve the names and rich address. Get the door range unit.
            List<TGDBDoorRangeUnit> doorRangeUnitList = new ArrayList<TGDBDoorRangeUnit>();
            // Generate the admin path of left and right.
            Map<String, BigDecimal> leftMap = new HashMap<String, BigDecimal>();
            Map<String, BigDecimal> rightMap = new HashMap<String, BigDecimal>();
            // Holds each level seen on either side, so a level tagged only on the left or only on
            // the right still gets an admin entry below.
            Set<String> admins = new HashSet<String>();
            List<String> richPostalCodes = new ArrayList<String>();
            List<String> richPostalCodesLat = new ArrayList<String>();
            // Loop hstore.
            for (Iterator<Entry<String, String>> iter = store.entrySet().iterator(); iter.hasNext();) {
                // Map entry.
                Entry<String, String> entry = iter.next();
                String entryKey = entry.getKey();
                // l1:left, l1:right.
                Matcher matchAdminLevel = ADMIN_LEVEL.matcher(entryKey);
                if (matchAdminLevel.matches()) {
                    String admin = matchAdminLevel.group(1);
                    admins.add(admin);
                    if (StringUtils.equalsIgnoreCase(matchAdminLevel.group(2), "left")) {
                        // A non-numeric value throws NumberFormatException here, and this method
                        // does not catch it.
                        leftMap.put(admin, new BigDecimal(entry.getValue()));
                    } else {
                        rightMap.put(admin, new BigDecimal(entry.getValue()));
                    }
                } else if (RICH_POSTAL_CODE.matcher(entryKey).matches()) {
                    // full_postal_code or full_postal_code_\d
                    richPostalCodes.add(entry.getValue());
                } else if (RICH_POSTAL_CODE_LAT.matcher(entryKey).matches()) {
                    // full_postal_code_lat or full_postal_code_lat_\d
                    richPostalCodesLat.add(entry.getValue());
                } else {
                    // Names and address rules.
                    Matcher matchNameLang = NAME_LANG_RDF.matcher(entryKey);
                    // Only keys that are none of the admin or postal-code forms reach this check.
                    if (matchNameLang.matches()) {
                        // the attribute of door range unit.
                        TGDBNameType nameType = (StringUtils.startsWith(matchNameLang.group(1), "alt_name"))
                                || StringUtils.equalsIgnoreCase(matchNameLang.group(1), "short_name") ? TGDBNameType.AN
                                : TGDBNameType.ON;
                        ACLanguage usedLanguage = ACLanguage.parse(matchNameLang.group(2));
                        // If the language code is not recognised, the entry is dropped without a
                        // log.
                        if (usedLanguage != null) {
                            TGDBDoorRangeUnit doorRangeUnit = new TGDBDoorRangeUnit();
                            doorRangeUnit.setNameType(nameType);
                            doorRangeUnit.setLanguage(usedLanguage);
                            doorRangeUnit.setIdentification(entryKey);
                            boolean parse = doorRangeUnit.parse(entry.getValue());
                            // A unit that fails to parse is still added after the error is logged.
                            if (!parse) {
                                log4j.error("Can't parse door range: " + entry.getValue() + ". way id is " + way.getHeader().getHeadId());
                            }
                            doorRangeUnitList.add(doorRangeUnit);
                        }
                    } else {
                        // Try to retrieve the attribute names.
                        if (!this.retrieveNames(store, officialNames, entry, entryKey, OFFICIAL_NAME_PATTERN, TGDBNameType.ON))
                          if (!this.retrieveNames(store, officialNames, entry, entryKey, ROADNUM_NAME_PATTERN, TGDBNameType.RN))
                            this.retrieveNames(store, alternativeNames, entry, entryKey, ALTERNATIVE_NAME_PATTERN, TGDBNameType.AN);
                    }
                }
            }
            // Set the names.
            way.setOfficialNames(officialNames);
            way.setAlternativeName(alternativeNames);
            // Remove the ignore way.
            if (ProcessTracker.getInstance().getCurrentCountry().equals(TnGeoCountry.CHINA)) {
                boolean retrieveIgnoreWay = CNIgnoreWayUtils.removeIgnoreWay(way);
                if (retrieveIgnoreWay) return false;
            }
            // Collect the admins information.
            for (Iterator<String> iterLev = admins.iterator(); iterLev.hasNext();) {
                TnGeoAdminName tnGeoFlatAdmin = new TnGeoAdminName();
                String level = iterLev.next();
                if (leftMap.containsKey(level)) {
                    // Retrieve from memory data map.
                    TGDBRelation leftRelation = GlobalMemoryData.getInstance().getRelationMap().get(leftMap.get(level));
                    if (leftRelation != null) {
                        List<TGDBAttributeName> leftNameList = this.toAttributeName(leftRelation);
                        if (CollectionUtils.isEmpty(leftNameList)) {
                            log4j.warn("Can't get the left names, relation id is: " + leftMap.get(level));
                            // Skips the whole level, including its right side, and the entry is
                            // not added.
                            continue;
                        }
                        tnGeoFlatAdmin.setLeftNames(leftNameList);
                        tnGeoFlatAdmin.setLeftId(leftMap.get(level));
                        tnGeoFlatAdmin.setCode(leftRelation.getAdminCode());
                        tnGeoFlatAdmin.setVendorKey(leftRelation.getVendorKey());
                        tnGeoFlatAdmin.setTnGeoLevel(leftRelation.getTnGeoLevel());
                        tnGeoFlatAdmin.setAdminLevel(leftRelation.getAdminLevel());
                    }
                }
                // It has the right id.
                if (rightMap.containsKey(level)) {
                    // Retrieve from memory data map.
                    TGDBRelation rightRelation = GlobalMemoryData.getInstance().getRelationMap().get(rightMap.get(level));
                    if (rightRelation != null) {
                        List<TGDBAttributeName> rightNameList = this.toAttributeName(rightRelation);
                        if (CollectionUtils.isEmpty(rightNameList)) {
                            log4j.warn("Can't get the right names, relation id is: " + rightMap.get(level));
                            // Also discards the left data already set on this entry for the level.
                            continue;
                        }
                        tnGeoFlatAdmin.setRightNames(rightNameList);
                        tnGeoFlatAdmin.setRightId(rightMap.get(level));
                        tnGeoFlatAdmin.setCode(rightRelation.getAdminCode());
                        tnGeoFlatAdmin.setVendorKey(rightRelation.getVendorKey());
                        tnGeoFlatAdmin.setAdminLevel(rightRelation.getAdminLevel());
                        tnGeoFlatAdmin.setTnGeoLevel(rightRelation.getTnGeoLevel());
                    }
                }
                // Added even when neither relation was found, leaving only an empty
                // TnGeoAdminName.
                flatAdmins.add(tnGeoFlatAdmin);
            }
            // Set the rich ps.
            way.setRichPS(richPostalCodes);
            way.setRichPSLat(richPostalCodesLat);
            // Generate the TnGeoFlatAdmins.
            way.setFlatAdmins(new TGDBFlatAdmins(flatAdmins));
            // Retrieve the attributes from Hstore.
            TGDBDoorRange doorRange = new TGDBDoorRange();
            doorRange.setUniDBiD(way.getHeader().getHeadId());
            doorRange.setDoorRangeUnits(doorRangeUnitList);
            doorRange.setTF(doTF);
            doorRange.setRT(store.get(RT));
            doorRange.setRST(rst);
            way.setDoorRangeList(doorRange);
            // Support the way with empty names.
            if (TnGeoCountry.SOUTH_KOREA.equals(ProcessTracker.getInstance().getCurrentCountry())) return true;
            // A way with no names is kept only when rst is 5, or when rst is 0 and roundabout
            // generation is enabled. For example, rst 0 with the option off returns false, so
            // retrieve returns null.
            if (CollectionUtils.isEmpty(officialNames) && CollectionUtils.isEmpty(alternativeNames)) {
                // Generate the way with empty names.
                return (DBConfiguration.getInstance().generateRoundabout() && StringUtils.equalsIgnoreCase(rst, "0"))
                        || (StringUtils.equalsIgnoreCase(rst, "5"));
            }
            return true;
        }
        // With a blank iso tag, nothing but the header is set on the way.
        log4j.error("Can't recognize the country code: " + isoName + ". Record ID is: " + way.getHeader().getHeadId());
        return false;
    }

    /**
     * Returns false and changes nothing when entryKey does not match, so the caller can try the
     * next pattern. On a match it builds one street name whose language is group 2 of the pattern.
     * Companion tags are read by suffixing the key: for key K it reads K:name_base, K:street_type,
     * K:name_direction_prefix and K:name_direction_suffix.
     */
    private boolean retrieveNames(PGHStore store, List<TGDBAttributeName> names, Entry<String, String> entry, String entryKey, Pattern pattern,
            TGDBNameType nameType) {
        // Match
        Matcher matchLocales = pattern.matcher(entryKey);
        if (matchLocales.matches()) {
            TGDBStreetName streetName = new TGDBStreetName(entry.getValue(), matchLocales.group(2), nameType);
            String base = entryKey + ":name_base";
            String street_type = entryKey + ":street_type";
            String prefix_dir = entryKey + ":name_direction_prefix";
            String suffix_dir = entryKey + ":name_direction_suffix";
            // base, street type, prefix and suffix direction.
            String nameBase = store.get(base);
            String streetType = store.get(street_type);
            String prefix_direction = store.get(prefix_dir);
            String suffix_direction = store.get(suffix_dir);
            streetName.setBody(nameBase);
            streetName.setStreetType(streetType);
            streetName.setPrefixDir(prefix_direction);
            streetName.setSuffixDir(suffix_direction);
            // Trans name.
            String match = entryKey + ":trans:";
            // Entries come back keyed with the K:trans: prefix, which is stripped below before the
            // language is parsed.
            Map<String, String> prefixMatched = HStoreUtils.getPrefixMatched(store, match);
            if (MapUtils.isNotEmpty(prefixMatched)) {
                List<TGDBTransName> transNames = new ArrayList<TGDBTransName>();
                for (Iterator<Entry<String, String>> transNameIter = prefixMatched.entrySet().iterator(); transNameIter.hasNext();) {
                    Entry<String, String> transNameEntry = transNameIter.next();
                    // Remove the prefix.
                    TGDBTransLangCode lang = TGDBTransLangCode.parse(StringUtils.removeStart(transNameEntry.getKey(), match));
                    // Unparsed languages and UKN are dropped. The list is attached only if
                    // something remains, otherwise trans names stay unset.
                    if (lang != null && !TGDBTransLangCode.UKN.equals(lang)) {
                        transNames.add(new TGDBTransName(lang, transNameEntry.getValue()));
                    }
                }
                if (CollectionUtils.isNotEmpty(transNames)) {
                    streetName.setTransNames(transNames);
                }
            }
            streetName.setIdentification(entryKey);
            names.add(streetName);
            // Track the street types and directions.
            ProcessTracker.getInstance().getCurrentTracker().addStreetSuffixType(streetType);
            ProcessTracker.getInstance().getCurrentTracker().addStreetPrefixDir(prefix_direction);
            ProcessTracker.getInstance().getCurrentTracker().addStreetSuffixDir(suffix_direction);
            return true;
        }
        return false;
    }

    /**
     * Reads the address_points column as an hstore. Each key is an address point id and each value
     * a pipe-separated record. Records that are blank or malformed are skipped one by one and
     * never stop the way.
     */
    @SuppressWarnings("unchecked")
    private boolean retrieveAddressPoint(ResultSet resultSet, TGDBWay way) throws RecordParsingException {
        try {
            PGHStore addressPointStore = new PGHStore(resultSet.getString("address_points"));
            // Generate the address point list.
            String isoName = way.getCountry().getIso3Name();
            List<TGDBAddressPoint> aps = new ArrayList<TGDBAddressPoint>();
            for (Iterator<Entry<String, String>> iterator = addressPointStore.entrySet().iterator(); iterator.hasNext();) {
                // Get the entry.
                Entry<String, String> entry = iterator.next();
                // A non-numeric key throws NumberFormatException, which is not caught here.
                BigDecimal addressPointId = new BigDecimal(entry.getKey());
                // value: number|side|lat|lon|lat2|lon2|isold
                String value = entry.getValue();
                if (StringUtils.isBlank(value)) {
                    // Just log, not stop.
                    log4j.error("Unexpected record, the value can't be empty for the address point, ID is : " + way.getHeader().getHeadId());
                    continue;
                }
                // Check valid.
                String[] infoArray = value.split("\\|");
                // Rejects an empty array, exactly two fields, or an empty house number. Counts of
                // 1 or 3 pass here but fail the length checks below.
                if (ArrayUtils.isEmpty(infoArray) || (infoArray.length == 2) || StringUtils.isEmpty(infoArray[0])) {
                    continue;
                }
                // New address point.
                TGDBAddressPoint aPoint = new TGDBAddressPoint();
                // Korean records allow 4, 5, 6 or 7 fields, while other countries allow only 4 or
                // 6.
                if (StringUtils.equalsIgnoreCase("KOR", isoName)) {
                    if (infoArray.length == 5) {
                        // The old flag is left unset.
                    } else if (infoArray.length == 7) {
                        // Display code, navigable code, d/n.
                        if (!StringUtils.isEmpty(infoArray[6]) && !StringUtils.isBlank(infoArray[6])) {
                            aPoint.setIsOld(true);
                        } else {
                            aPoint.setIsOld(false);
                        }
                    } else if ((infoArray.length == 6) || (infoArray.length == 4)) {
                        // Only new.
                        aPoint.setIsOld(false);
                    } else {
                        // Error some records will go here.
                        log4j.warn("The format of Korean address point record is not correct, the size of token is not 5 or 7. "
                                + way.getHeader().getHeadId());
                        continue;
                    }
                } else {
                    // Check the length.
                    if (infoArray.length != 4 && infoArray.length != 6) {
                        log4j.warn("The format of address point record is not correct, the size of token is not 4 or 6. " + way.getHeader().getHeadId());
                        continue;
                    }
                }
                // Display point.
                if (StringUtils.isNotEmpty(infoArray[2]) && StringUtils.isNotEmpty(infoArray[3])) {
                    aPoint.setDisplayPoint(new GeoCode(Double.parseDouble(infoArray[2]), Double.parseDouble(infoArray[3])));
                }
                // Door point.
                aPoint.setPointUnit(new TGDBDoorPointUnit(TGDBSide.parse(infoArray[1]), infoArray[0], Parity.P));
                // Navigable point.
                if (infoArray.length == 6 || infoArray.length == 7) {
                    aPoint.setNavPoint(new GeoCode(Double.parseDouble(infoArray[4]), Double.parseDouble(infoArray[5])));
                }
                // Set the header.
                TnGeoDataHeader header = new TnGeoDataHeader();
                header.setHeadId(addressPointId);
                aPoint.setHeader(header);
                // Set the way id.
                aPoint.setWayId(way.getHeader().getHeadId());
                aps.add(aPoint);
            }
            way.setAddressPointList(aps);
            return true;
        } catch (SQLException e) {
            // On a SQL error, the address point list is left unset and false is returned.
            log4j.error(e.getMessage());
        }
        return false;
    }

    /**
     * Pairs node id i with vertex i of the linestring to build indexed shape points. For example,
     * three node ids and a three-vertex linestring give points 0, 1 and 2. A null node array
     * throws RecordParsingException. Other failures return false.
     */
    public boolean retrieveGeom(ResultSet resultSet, TGDBWay way) throws RecordParsingException {
        try {
            // Get the node ids.
            List<BigDecimal> nodes = new ArrayList<BigDecimal>();
            Array nodeArray = resultSet.getArray("nodes");
            if (nodeArray == null) {
                throw new RecordParsingException("The nodes are empty, record id is : " + way.getHeader().getHeadId());
            }
            // The cast requires the array to hold Long elements. A null element throws
            // NullPointerException when unboxed in the loop.
            Long[] nodesId = (Long[]) nodeArray.getArray();
            for (long nodeId : nodesId) {
                nodes.add(new BigDecimal(nodeId));
            }
            String linestring = resultSet.getString(LINESTRING);
            if (StringUtils.isBlank(linestring)) {
                // The log takes the id from its column index instead of from the way's header.
                BigDecimal idBigDecimal = resultSet.getBigDecimal(TGDBTableAttrIndex.Common.ID.getIndex());
                log4j.error("Retrieved Gemo failed. The linestring is blank, record id is " + idBigDecimal);
                return false;
            }
            // Set the linestring.
            way.setLineString(linestring);
            // Convert to postgis.
            PGgeometry gComponet = new PGgeometry(linestring);
            Geometry geo = gComponet.getGeometry();
            if (geo.getType() != Geometry.LINESTRING) {
                return false;
            }
            if (nodes.size() != geo.numPoints()) {
                log4j.error("The size of nodes isn't equal to size of shape points, the way id is: " + way.getHeader().getHeadId());
                return false;
            }
            List<TGDBPoint> shapePoints = new ArrayList<TGDBPoint>();
            for (int i = 0; i < geo.numPoints(); i++) {
                // GeoCode gets y then x, that is latitude then longitude, the same order as the
                // address point fields.
                GeoCode point = new GeoCode(geo.getPoint(i).getY(), geo.getPoint(i).getX());
                shapePoints.add(new TGDBPoint(nodes.get(i), point, i));
            }
            
            // The door range normally comes from retrieveHStore. If there is none, a new one is
            // created that holds only the shape points.
            if (way.getDoorRange() != null) {
                way.getDoorRange().setShapePoints(shapePoints);
            } else {
                TGDBDoorRange doorRange = new TGDBDoorRange();
                doorRange.setShapePoints(shapePoints);
                way.setDoorRangeList(doorRange);
            }
        } catch (SQLException e) {
            log4j.error(e.getMessage());
            return false;
        }
        return true;
    }
}
