package com.fenvovel.search.geocoding.db.utils;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.util.NumericUtils;
import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.PGHStore;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAddressPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAdminCenter;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRange;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBFlatAdmins;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBNameType;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBSide;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBWay;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminLevel;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminName;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;
import com.fenvovel.search.geocoding.db.exception.RecordParsingException;
import com.fenvovel.search.geocoding.db.tracker.LogicBlockName;
import com.fenvovel.search.geocoding.db.tracker.ProcessTracker;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Static helpers that turn TGDB ways, admin centers and hstore values into TnGeo records, and read
 * or write a TnGeoObject's admin lists by level.
 */
public class TnGeoObjUtils {
    private static Logger logger = Logger.getLogger(TnGeoObjUtils.class);

    /**
     * The space id is the relation id of the first state name, or of the first country name if
     * there are no states. A null object or one with neither yields ZERO.
     */
    public static BigDecimal getSpaceId(TnGeoObject object) {
        if (object == null) return BigDecimal.ZERO;
        if (CollectionUtils.isNotEmpty(object.getStateNames())) {
            return object.getStateNames().get(0).getRelationID();
        }
        if (CollectionUtils.isNotEmpty(object.getCountryNames())) {
            return object.getCountryNames().get(0).getRelationID();
        }
        return BigDecimal.ZERO;
    }

    /**
     * Each hstore key is a language and each value holds entries joined by "|". An entry that does
     * not split on "!" into the expected four parts is skipped without a log. The result is
     * sorted; a null store gives an immutable empty list that callers must not add to.
     */
    public static List<TnGeoAdminRecord> hStoreToTnGeoAdmin(TnGeoAdminLevel level, PGHStore store) {
        if (store == null) {
            return Collections.EMPTY_LIST;
        }
        List<TnGeoAdminRecord> result = new ArrayList<>();
        Set<Map.Entry<String, String>> set = store.entrySet();
        for (Map.Entry<String, String> entrySet : set) {
            String[] values = StringUtils.split(entrySet.getValue(), "|");
            for (String value : values) {
                TnGeoAdminRecord record = new TnGeoAdminRecord();
                String language = entrySet.getKey();
                String[] splitedHStoreValue = StringUtils.split(value, "!");
                if (TnGeoCollectionUtils.isSpecifiedLengthArray(splitedHStoreValue, 4)) {
                    //ON:Orlando!F!13!523476
                    String[] splitedOnAn = StringUtils.split(splitedHStoreValue[0], ":");
                    // Any type other than ON, compared without case, is treated as an alternative
                    // name.
                    TGDBNameType nameType = StringUtils.equalsIgnoreCase("ON", splitedOnAn[0]) ? TGDBNameType.ON : TGDBNameType.AN;
                    // The first part must hold TYPE:name with a colon, since the name is read from
                    // index 1.
                    String name = splitedOnAn[1];
                    boolean isFull = StringUtils.equalsIgnoreCase("F", splitedHStoreValue[1]);
                    // The third part is parsed against the given level's main display level, so
                    // level must be non-null.
                    TnGeoAdminLevel _level = TnGeoAdminLevel.parse(level.getMainDisplayLevel(), splitedHStoreValue[2]);
                    // The fourth part must be numeric, or the BigDecimal constructor throws
                    // NumberFormatException.
                    BigDecimal relationId = new BigDecimal(splitedHStoreValue[3]);
                    TGDBAttributeName attributeName = new TGDBAttributeName(language, name, nameType);
                    attributeName.setForm(isFull ? TGDBAttributeName.Form.FULL : TGDBAttributeName.Form.ABBR);
                    record.setAdminLevel(_level);
                    record.setName(attributeName);
                    record.setRelationID(relationId);
                    result.add(record);
                }
            }
        }
        return ObjectComparator.sortAdminRecords(result);
    }

    /**
     * Merges newEntry into orig using the same "|" joining that hStoreToTnGeoAdmin splits on. For
     * example, {en=a} plus {en=b, fr=c} gives {en=a|b, fr=c}. Mutates and returns orig.
     */
    private static Map<String, String> putAll(Map<String, String> orig, Map<String, String> newEntry) {
        for (Map.Entry<String, String> entry : newEntry.entrySet()) {
            if (orig.containsKey(entry.getKey())) {
                String newValue = orig.get(entry.getKey()) + "|" + entry.getValue();
                orig.put(entry.getKey(), newValue);
            } else {
                orig.put(entry.getKey(), entry.getValue());
            }
        }
        return orig;
    }

    /**
     * Writes "streetId=point;point|streetId=...", the layout stringToIntersectedMap reads back.
     * For a round trip, each point's toTnGeoDBString must be "id@geocode". Street order follows
     * the map's iteration order. An empty or null map gives "".
     */
    public static String intersectedStreetsToString(Map<BigDecimal, Set<TGDBPoint>> map) {
        if (MapUtils.isEmpty(map)) {
            return "";
        }
        List<String> builder = new ArrayList<>();
        for (Map.Entry<BigDecimal, Set<TGDBPoint>> entry : map.entrySet()) {
            StringBuilder sideBuilder = new StringBuilder();
            List<String> list = new ArrayList<>();
            sideBuilder.append(entry.getKey())
                    .append("=");
            Set<TGDBPoint> point = entry.getValue();
            for (TGDBPoint p : point) {
                list.add(p.toTnGeoDBString());
            }
            sideBuilder.append(StringUtils.join(list, ";"));
            builder.add(sideBuilder.toString());
        }
        return StringUtils.join(builder, "|");
    }

    /**
     * Accepts only digit strings, because StringUtils.isNumeric rejects signs and decimal points.
     * Anything else is logged and mapped to ZERO rather than thrown, so "-5" and "" both become
     * ZERO.
     */
    private static BigDecimal toBigDecimal(String id) throws RecordParsingException {
        if (StringUtils.isBlank(id)
                || !StringUtils.isNumeric(id)) {
            logger.error("Wrong id format: " + id);
            return BigDecimal.ZERO;
        }
        return new BigDecimal(id);
    }

    /**
     * Parses the format written by intersectedStreetsToString. A blank input gives an empty
     * mutable map.
     */
    public static Map<BigDecimal, Set<TGDBPoint>> stringToIntersectedMap(String s) throws RecordParsingException {
        Map<BigDecimal, Set<TGDBPoint>> intersectedMap = new HashMap<>();
        if (StringUtils.isBlank(s)) {
            return intersectedMap;
        }
        String[] records = StringUtils.split(s, "|");
        for (String record : records) {
            {
                String[] recordArr = StringUtils.split(record, "=");
                // StringUtils.split drops empty tokens, so "12=" or "=x" yields one part and is
                // rejected here along with "a=b=c".
                if (ArrayUtils.isEmpty(recordArr) || recordArr.length != 2) {
                    throw new RecordParsingException("Wrong record format: " + record);
                }
                BigDecimal streetId = toBigDecimal(recordArr[0]);
                // ZERO marks an unparseable street id, and that whole record is dropped rather
                // than failing the parse.
                if (BigDecimal.ZERO.equals(streetId)) {
                    continue;
                }
                Set<TGDBPoint> points = new HashSet<>();
                String[] entryPoints = StringUtils.split(recordArr[1], ";");
                for (String pointStr : entryPoints) {
                    String[] entryPointArr = StringUtils.split(pointStr, "@");
                    // Every point must be exactly "id@geocode". A bad point id is not rejected; it
                    // becomes ZERO and the point is still kept.
                    if (ArrayUtils.isEmpty(entryPointArr) || entryPointArr.length != 2) {
                        throw new RecordParsingException("Wrong record format: " + pointStr);
                    }
                    BigDecimal pointId = toBigDecimal(entryPointArr[0]);
                    GeoCode point = new GeoCode(entryPointArr[1]);
                    TGDBPoint p = new TGDBPoint(pointId, point);
                    points.add(p);
                }
                // A repeated street id replaces the earlier point set. Equal points within one set
                // collapse in the HashSet.
                intersectedMap.put(streetId, points);
            }
        }
        return intersectedMap;
    }

    public static boolean isHighWay(TnGeoAddressRecord addressRecord) {
        if (addressRecord == null
                || CollectionUtils.isEmpty(addressRecord.getDoorRangeList())) {
            return false;
        }
        // Only the first door range's RT decides the result; RT "0" or "1" counts as a highway.
        String rt = addressRecord.getDoorRangeList().get(0).getRT();
        return StringUtils.equalsIgnoreCase(rt, "0") || StringUtils.equalsIgnoreCase(rt, "1");

    }

    /**
     * Converts every way and reports how many right-side records were produced to the
     * WAYS_SPLITTER tracker.
     */
    public static List<TnGeoAddressRecord> toAddressRecord(List<TGDBWay> ways, BigDecimal spaceId) {
        List<TnGeoAddressRecord> result = new ArrayList<>();
        if (CollectionUtils.isEmpty(ways)) {
            return result;
        }
        int i = 0;
        int unusual = 0;
        for (TGDBWay way : ways) {
            // Progress is printed every 1000 ways, and "\r" overwrites the same console line. For
            // 2500 ways this prints 0%, 40% and 80%.
            if (i % 1000 == 0) {
                double percentage = NumericUtils.trim((double) (i * 100) / ways.size());
                System.out.print("Generating Record... " + percentage + "%" + "\r");
            }
            List<TnGeoAddressRecord> addressRecords = toAddressRecord(way, spaceId);
            result.addAll(addressRecords);
            for (TnGeoAddressRecord record : addressRecords) {
                // Each record gets exactly one UniDB id on creation, so next() does not fail. A
                // negative id marks the right half of a split way.
                BigDecimal id = record.getUniDBIDs().iterator().next();
                if (BigDecimalUtils.compare(id, BigDecimal.ZERO) < 0) {
                    unusual++;
                }
            }
            i++;
        }
        ProcessTracker.getInstance().getCurrentTracker().getBlockTracker(LogicBlockName.WAYS_SPLITTER).addOutput(unusual);
        return result;
    }

    /**
     * A way with the same admins on both sides and equal postal codes, ignoring case, becomes one
     * record with no spaceId check. Any other way is split into a left record keyed by the head id
     * and a right record keyed by its negation. Each half is kept only if its admins contain
     * spaceId.
     */
    public static List<TnGeoAddressRecord> toAddressRecord(TGDBWay way, BigDecimal spaceId) {
        List<TnGeoAddressRecord> addressRecords = new ArrayList<>();
        if (way.getFlatAdmins().isSameAdminOnTwoSides()
                && StringUtils.equalsIgnoreCase(way.getLeftPS(), way.getRightPS())) {
            TnGeoAddressRecord record = new TnGeoAddressRecord();
            record.addUniDBID(way.getHeader().getHeadId());
            record.setCountry(way.getCountry());
            record.setOfficialNames(way.getOfficialNames());
            record.setAlternativeNames(way.getAlternativeName());
            record.addDoorRange(way.getDoorRange());
            List<TGDBAddressPoint> tgdbAddressPoints = way.getAddressPointList();
            ObjectComparator.sortAddressPoints(tgdbAddressPoints);
            record.setAddressPointList(tgdbAddressPoints);
            // Both sides share the same admins here, so the left names stand for the whole way.
            record = transferAdmins(way.getFlatAdmins(), record, TGDBSide.LEFT);
            record.setIntersectedIdMap(way.getIntersectedPointsMap());
            record.setPostalCode(way.getLeftPS());
            record.setRichPostalCodes(way.getRichPS());
            record.setRichPostalCodesLat(way.getRichPSLat());
            record.setLineString(way.getLineString());
            addressRecords.add(record);
            if (DBConfiguration.getInstance().isDebug()
                    && DBConfiguration.getInstance().getTrackWayID().equals(way.getHeader().getHeadId())) {
                logger.info("[Track Info] -- Given ID has been generated to TnGeo Record.");
            }
        } else {
            TnGeoAddressRecord leftRecord = new TnGeoAddressRecord();
            TnGeoAddressRecord rightRecord = new TnGeoAddressRecord();
            leftRecord.addUniDBID(way.getHeader().getHeadId());
            rightRecord.addUniDBID(way.getHeader().getHeadId().negate());
            leftRecord.setCountry(way.getCountry());
            rightRecord.setCountry(way.getCountry());
            leftRecord.setOfficialNames(way.getOfficialNames());
            rightRecord.setOfficialNames(way.getOfficialNames());
            leftRecord.setAlternativeNames(way.getAlternativeName());
            rightRecord.setAlternativeNames(way.getAlternativeName());
            TGDBDoorRange leftDoorRange = TGDBDoorRangeUtils.getDoorRangeUnitBySide(way.getDoorRange(), TGDBSide.LEFT);
            TGDBDoorRange rightDoorRange = TGDBDoorRangeUtils.getDoorRangeUnitBySide(way.getDoorRange(), TGDBSide.RIGHT);
            leftRecord.addDoorRange(leftDoorRange);
            rightRecord.addDoorRange(rightDoorRange);
            List<TGDBAddressPoint> tgdbAddressPoints = way.getAddressPointList();
            // With no address points, the split records never get an address point list set.
            if (CollectionUtils.isNotEmpty(tgdbAddressPoints)) {
                List<TGDBAddressPoint> leftPoints = new ArrayList<>();
                List<TGDBAddressPoint> rightPoints = new ArrayList<>();
                for (TGDBAddressPoint ap : tgdbAddressPoints) {
                    if (TGDBSide.LEFT.equals(ap.getSide())) {
                        leftPoints.add(ap);
                    } else if (TGDBSide.RIGHT.equals(ap.getSide())) {
                        rightPoints.add(ap);
                    } else {
                        logger.warn("Unexpected: the side of address point is unknown, id is : " + ap.getHeader().getHeadId());
                    }
                }
                ObjectComparator.sortAddressPoints(leftPoints);
                leftRecord.setAddressPointList(leftPoints);
                ObjectComparator.sortAddressPoints(rightPoints);
                rightRecord.setAddressPointList(rightPoints);
            }
            leftRecord = transferAdmins(way.getFlatAdmins(), leftRecord, TGDBSide.LEFT);
            rightRecord = transferAdmins(way.getFlatAdmins(), rightRecord, TGDBSide.RIGHT);
            leftRecord.setIntersectedIdMap(way.getIntersectedPointsMap());
            rightRecord.setIntersectedIdMap(way.getIntersectedPointsMap());
            leftRecord.setPostalCode(way.getLeftPS());
            rightRecord.setPostalCode(way.getRightPS());
            leftRecord.setRichPostalCodes(way.getRichPS());
            rightRecord.setRichPostalCodes(way.getRichPS());
            leftRecord.setRichPostalCodesLat(way.getRichPSLat());
            rightRecord.setRichPostalCodesLat(way.getRichPSLat());
            leftRecord.setLineString(way.getLineString());
            rightRecord.setLineString(way.getLineString());
            boolean leftFlag = false;
            boolean rightFlag = false;
            if (leftRecord.containAdminRelationID(spaceId)) {
                addressRecords.add(leftRecord);
                if (DBConfiguration.getInstance().isDebug()
                        && DBConfiguration.getInstance().getTrackWayID().equals(way.getHeader().getHeadId())) {
                    logger.info("[Track Info] -- Given ID has been generated to Left TnGeo Record.");
                }
                leftFlag = true;
            }
            if (rightRecord.containAdminRelationID(spaceId)) {
                addressRecords.add(rightRecord);
                if (DBConfiguration.getInstance().isDebug()
                        && DBConfiguration.getInstance().getTrackWayID().equals(way.getHeader().getHeadId())) {
                    logger.info("[Track Info] -- Given ID has been generated to Right TnGeo Record.");
                }
                rightFlag = true;
            }
            // Neither half matched the job's space, so the way yields an empty list and only this
            // log marks it.
            if (!leftFlag && !rightFlag) {
                logger.error("The record don't belong to either left or right side: " + way.getHeader().getHeadId() + ". Current job id is " + spaceId);
            }
        }
        return addressRecords;
    }

    /**
     * A null flatAdmins or record leaves the record untouched. For Taiwan, levels 6 and 7 are
     * always set to empty lists instead of being copied.
     */
    private static TnGeoAddressRecord transferAdmins(TGDBFlatAdmins flatAdmins, TnGeoAddressRecord record, TGDBSide tgdbSide) {
        if (flatAdmins == null || record == null) {
            return record;
        }
        record.setAdminL1(transferAdmins(flatAdmins.getAdminNames(1), tgdbSide));
        record.setAdminL2(transferAdmins(flatAdmins.getAdminNames(2), tgdbSide));
        record.setAdminL3(transferAdmins(flatAdmins.getAdminNames(3), tgdbSide));
        record.setAdminL4(transferAdmins(flatAdmins.getAdminNames(4), tgdbSide));
        record.setAdminL5(transferAdmins(flatAdmins.getAdminNames(5), tgdbSide));
        if (!ProcessTracker.getInstance().getCurrentCountry().equals(TnGeoCountry.TAIWAN)) {
            record.setAdminL6(transferAdmins(flatAdmins.getAdminNames(6), tgdbSide));
            record.setAdminL7(transferAdmins(flatAdmins.getAdminNames(7), tgdbSide));
        } else {
            record.setAdminL6(new ArrayList<>());
            record.setAdminL7(new ArrayList<>());
        }
        return record;
    }

    /**
     * Builds one admin record per attribute name on the requested side, using that side's relation
     * id. names must be non-null.
     */
    private static List<TnGeoAdminRecord> transferAdmins(List<TnGeoAdminName> names, TGDBSide side) {
        List<TnGeoAdminRecord> records = new ArrayList<>();
        for (TnGeoAdminName name : names) {
            List<TGDBAttributeName> attributeNames = TGDBSide.LEFT.equals(side) ? name.getLeftNames() : name.getRightNames();
            for (TGDBAttributeName attributeName : attributeNames) {
                TnGeoAdminRecord adminRecord = new TnGeoAdminRecord();
                adminRecord.setName(attributeName);
                adminRecord.setAdminLevel(name.getAdminLevel());
                adminRecord.setRelationID(TGDBSide.LEFT.equals(side) ? name.getLeftId() : name.getRightId());
                adminRecord.setVendorKey(name.getVendorKey());
                adminRecord.setTnGeoLevel(name.getTnGeoLevel());
                adminRecord.setPcAdminIndices(name.getPcAdminIndices());
                records.add(adminRecord);
            }
        }
        return records;
    }

    /**
     * Admin names are always taken from the left side, and all seven levels are filled with no
     * Taiwan exception. An empty input gives an immutable empty list.
     */
    public static List<TnGeoAdminCenterRecord> toCenterRecord(List<TGDBAdminCenter> adminCenters) {
        if (CollectionUtils.isEmpty(adminCenters)) {
            return Collections.EMPTY_LIST;
        }
        List<TnGeoAdminCenterRecord> records = new ArrayList<>();
        for (TGDBAdminCenter center : adminCenters) {
            TnGeoAdminCenterRecord record = new TnGeoAdminCenterRecord();
            record.setAdminType(center.getAdminType());
            record.setPoint(center.getPoint());
            record.setMaskValue(center.getMaskValue());
            record.setPopulation(center.getPopulation());
            record.setPostalCode(center.getPostalCode());
            record.setOfficialNames(center.getOfficialNames());
            record.setAlternativeNames(center.getAlternativeName());
            record.addUniDBID(center.getHeader().getHeadId());
            //Adminnames
            TGDBFlatAdmins flatAdmins = center.getFlatAdmins();
            if (flatAdmins == null) {
                logger.error("No flat admin. " + center.getHeader().getHeadId());
                // Skipping here also drops the center from the output, not just its admin names.
                continue;
            }
            record.setAdminL1(transferAdmins(flatAdmins.getAdminNames(1), TGDBSide.LEFT));
            record.setAdminL2(transferAdmins(flatAdmins.getAdminNames(2), TGDBSide.LEFT));
            record.setAdminL3(transferAdmins(flatAdmins.getAdminNames(3), TGDBSide.LEFT));
            record.setAdminL4(transferAdmins(flatAdmins.getAdminNames(4), TGDBSide.LEFT));
            record.setAdminL5(transferAdmins(flatAdmins.getAdminNames(5), TGDBSide.LEFT));
            record.setAdminL6(transferAdmins(flatAdmins.getAdminNames(6), TGDBSide.LEFT));
            record.setAdminL7(transferAdmins(flatAdmins.getAdminNames(7), TGDBSide.LEFT));

            records.add(record);
        }
        return records;
    }

    /**
     * Maps L1 to L7 onto country, state, county, city, locality, sublocality and neighbourhood.
     * Any other level, or a null argument, gives an empty list.
     */
    public static List<TnGeoAdminRecord> getAdminRecord(TnGeoObject tnGeoObject, TnGeoAdminLevel level) {
        if (tnGeoObject == null || level == null) {
            return Collections.emptyList();
        }
        switch (level) {
            case L1:
                return tnGeoObject.getCountryNames();
            case L2:
                return tnGeoObject.getStateNames();
            case L3:
                return tnGeoObject.getCountyNames();
            case L4:
                return tnGeoObject.getCityNames();
            case L5:
                return tnGeoObject.getLocality();
            case L6:
                return tnGeoObject.getSubLocality();
            case L7:
                return tnGeoObject.getNeighbourhood();
            default:
                return Collections.emptyList();
        }
    }

    /**
     * Must use the same level order as getAdminRecord so that a get followed by a set touches the
     * same list. Other levels and null arguments are ignored.
     */
    public static void setAdminRecord(TnGeoObject tnGeoObject, TnGeoAdminLevel level, List<TnGeoAdminRecord> adminRecords) {
        if (tnGeoObject == null || level == null) {
            return;
        }
        switch (level) {
            case L1:
                tnGeoObject.setAdminL1(adminRecords);
                break;
            case L2:
                tnGeoObject.setAdminL2(adminRecords);
                break;
            case L3:
                tnGeoObject.setAdminL3(adminRecords);
                break;
            case L4:
                tnGeoObject.setAdminL4(adminRecords);
                break;
            case L5:
                tnGeoObject.setAdminL5(adminRecords);
                break;
            case L6:
                tnGeoObject.setAdminL6(adminRecords);
                break;
            case L7:
                tnGeoObject.setAdminL7(adminRecords);
                break;
            default:
                break;
        }
    }
}
