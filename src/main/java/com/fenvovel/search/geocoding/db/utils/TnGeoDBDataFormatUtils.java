/*
 * Converts between typed geocoding objects (door ranges with shape points, attribute and street
 * names, admin records) and the delimited strings kept in hstore-style key/value columns. Every
 * encoding is built from the "%"-prefixed keys and the one-character separators in Separator.
 * Readers split at the outermost separator first and build key/value maps with generateTermMap
 * before filling objects. Writers emit "name>key=value$key=value" strings, and putIntoMap groups
 * these by name, joining repeats with ";". The matching readers split them apart again. The only
 * state is the static logger, and every method is static.
 */
package com.fenvovel.search.geocoding.db.utils;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.search.geocoding.db.datatype.tgdb.PGHStore;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRange;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRangeSegment;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRangeType;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRangeUnit;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBNameType;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBSide;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBStreetName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBTransLangCode;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBTransName;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminLevel;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoLevel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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

public class TnGeoDBDataFormatUtils {

    /**
     * Most malformed pieces are logged through this logger and skipped rather than thrown. Numeric
     * conversions such as new BigDecimal, Integer.parseInt and Double.parseDouble still throw on
     * bad text.
     */
    private static Logger log4j = Logger.getLogger(TnGeoDBDataFormatUtils.class);

    /**
     * Two groups of constants: "%"-prefixed tokens used as keys in key=value terms, and separator
     * strings that mark each nesting level. Values go through StringUtils.split, which treats the
     * separator string as a set of single characters rather than a regex. The one exception is
     * SEPARATOR_MULTI_FIELD_THA, which is used with String.split.
     */
    private enum Separator {
        NAME_TYPE("%t"),
        LANGUAGE("%l"),
        ST_PREFIX_DIR("%spd"),
        ST_BODY("%sb"),
        ST_TYPE("%st"),
        ST_SUFFIX_DIR("%ssd"),
        TRANS_NAME("%tn"),
        VENDOR_KEY("%vk"),
        TNGEO_KEY("%tk"),
        UNIDB_ID("%uid"),
        ADMIN_LEVEL("%al"),
        DOOR_RANGE("%dr"),
        IDENTIFICATION("%id"),
        FORM("%fm"),
        SHAPE_POINTS("%sp"),
        DOOR_RANGE_TYPE("%drt"),
        ROAD_TYPE("%rt"),
        ROAD_SUB_TYPE("%rst"),
        TRAFFIC_FLOW("%tf"),
        DOOR_SEGMENT("%ds"),
        PC_ADMIN_INDICES("%pai"),

        SEPARATOR_LANG(":"),
        SEPARATOR_MULTI_OBJ("!"),
        SEPARATOR_MULTI_CONTENT("#"),//content on each side, door range info and shape points info
        SEPARATOR_MULTI_FIELD("/"),//fields divide on Door range part
        SEPARATOR_MULTI_FIELD_THA("/%"),//fields divide on Door range part of THA format
        SEPARATOR_MULTI_TOKEN(";"),
        SEPARATOR_MULTI_TERM("$"),
        SEPARATOR_MULTI_VALUE("|"),
        SEPARATOR_MAP_PAIR(">"),
        SEPARATOR_KEY_VALUE("=");

        /**
         * Literal text of the key or separator. It is set once by the constructor and read through
         * getValue.
         */
        private String value = "";

        Separator(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * from door range strings to door range objects
     *
     * @param ranges door range strings
     * @return list of door ranges, one for each string that could be parsed
     */
    public static List<TGDBDoorRange> toDoorRanges(String[] ranges) {
        // Null or empty input returns the immutable Collections.emptyList(), so callers must not
        // add to the result.
        if (ArrayUtils.isEmpty(ranges)) {
            return Collections.emptyList();
        }

        List<TGDBDoorRange> doorRanges = new ArrayList<>(ranges.length);

        for (String str : ranges) {
            TGDBDoorRange dr = toDoorRange(str);
            if (dr != null) {
                doorRanges.add(dr);
            }
        }


        return doorRanges;
    }

    /**
     * @param ranges door range strings in THA format
     * @return list of door ranges
     */
    public static List<TGDBDoorRange> toTHADoorRanges(String[] ranges) {
        if (ArrayUtils.isEmpty(ranges)) {
            return Collections.emptyList();
        }

        List<TGDBDoorRange> doorRanges = new ArrayList<>(ranges.length);

        for (String str : ranges) {
            String[] pairs = getDoorrangePairs(str);
            if (null == pairs || pairs.length < 2) {
                continue;
                //failed parse
            }

            // String.split uses a regex here, so the two-character sequence "/%" is matched as a
            // whole. That consumes the "%" that starts the next unit's first key. For example,
            // "%t=A;%l=B/%t=C" becomes ["%t=A;%l=B", "t=C"]. String.split also drops trailing
            // empty strings.
            String[] doorrangeStrArray = pairs[0].split(Separator.SEPARATOR_MULTI_FIELD_THA.getValue());

            //add "%" if doorrange string doesn't starts with "%", because of THA format
            String[] correctDoorrangeStrArray = new String[doorrangeStrArray.length];
            // Puts back the "%" removed by the split so each unit's first key matches the
            // Separator tokens again. The first element already starts with "%" and is left
            // unchanged.
            for (int i = 0; i < doorrangeStrArray.length; i++) {
                String s = doorrangeStrArray[i];
                if (!StringUtils.startsWith(s, "%")) {
                    s = "%" + s;
                }
                correctDoorrangeStrArray[i] = s;
            }

            TGDBDoorRange dr = getDoorRange(str, correctDoorrangeStrArray, pairs[1]);
            if (dr != null) {
                doorRanges.add(dr);
            }
        }

        return doorRanges;
    }

    /**
     * from door range string to object
     *
     * @param str [door range units]#[shape points]
     * @return door range object, or null if the format is wrong
     */
    public static TGDBDoorRange toDoorRange(String str) {
        // Exactly two "#"-separated parts are required. "units#shape" passes, while "a#b#c" or a
        // string with no "#" is logged and returns null. A blank string gives null pairs and takes
        // the same path.
        String[] pairs = getDoorrangePairs(str);
        if (null != pairs && TnGeoCollectionUtils.isSpecifiedLengthArray(pairs, 2)) {
            // Units are split on "/". StringUtils.split drops empty tokens, so a doubled "//" does
            // not produce an empty unit.
            return getDoorRange(str, StringUtils.split(pairs[0], Separator.SEPARATOR_MULTI_FIELD.getValue()), pairs[1]);
        } else {
            log4j.error("Wrong door range format: " + str);
        }

        return null;
    }

    private static String[] getDoorrangePairs(String str) {
        if (StringUtils.isBlank(str)) {
            return null;
        }
        // splitPreserveAllTokens keeps empty tokens, so "units#" yields ["units", ""]. That passes
        // the two-part check and lets getDoorRange log missing shape points instead of rejecting
        // the whole string.
        return StringUtils.splitPreserveAllTokens(str, Separator.SEPARATOR_MULTI_CONTENT.getValue());
    }

    /**
     * Always returns a new TGDBDoorRange, even when some or all parts are malformed. str is only
     * used in log messages. Units are parsed first, then the shared shape-point part.
     */
    private static TGDBDoorRange getDoorRange(String str, String[] correctDoorrangeStr, String pair) {
        TGDBDoorRange tgdbDoorRange = new TGDBDoorRange();

        //set door range section
        List<TGDBDoorRangeUnit> drUnits = new ArrayList<>();
        for (String str1 : correctDoorrangeStr) {
            Map<String, String> drUnitMap = generateTermMap(str1, Separator.SEPARATOR_MULTI_TOKEN, Separator.SEPARATOR_KEY_VALUE);
            if (MapUtils.isEmpty(drUnitMap)) {//door range unit is not supposed to be empty
                log4j.error("The door range unit isn't supposed to be empty. " + str);
                continue;
            }

            TGDBDoorRangeUnit dru = new TGDBDoorRangeUnit();
            dru.setIdentification(TnGeoMapUtils.getString(drUnitMap, Separator.IDENTIFICATION.getValue()));
            dru.setRangeType(TGDBDoorRangeType.parse(TnGeoMapUtils.getString(drUnitMap, Separator.DOOR_RANGE_TYPE.getValue())));
            dru.setNameType(TGDBNameType.parse(TnGeoMapUtils.getString(drUnitMap, Separator.NAME_TYPE.getValue())));
            dru.setLanguage(ACLanguage.parse(TnGeoMapUtils.getString(drUnitMap, Separator.LANGUAGE.getValue())));

            //whether door segment is empty or not
            String doorSegmentStr = TnGeoMapUtils.getString(drUnitMap, Separator.DOOR_SEGMENT.getValue());
            List<TGDBDoorRangeSegment> segmentList = new ArrayList<>();
            if (!StringUtils.isBlank(doorSegmentStr) && !StringUtils.equalsIgnoreCase(doorSegmentStr, "null")) {
                // Segments are separated by "$" and their fields by "|", in the order
                // start|end|side|parity|level with an optional sixth format field.
                // StringUtils.split drops empty fields. A segment written with a null format ends
                // in a trailing "|" and lands in the five-field branch, while an empty start or
                // end shifts the count and is logged.
                String[] segmentsStr = StringUtils.split(doorSegmentStr, Separator.SEPARATOR_MULTI_TERM.getValue());
                for (String dsStr : segmentsStr) {
                    String[] segements = StringUtils.split(dsStr, Separator.SEPARATOR_MULTI_VALUE.getValue());
                    if(TnGeoCollectionUtils.isSpecifiedLengthArray(segements,5)){
                        TGDBDoorRangeSegment segment = new TGDBDoorRangeSegment(TGDBSide.parse(segements[2]),
                                segements[0], segements[1], Parity.parse(segements[3]));
                        // Level.valueOf needs the exact constant name, which is what the writer
                        // emits via name(). Other text throws rather than being logged.
                        segment.setLevel(TGDBDoorRangeSegment.Level.valueOf(segements[4]));
                        segmentList.add(segment);
                    }else if(TnGeoCollectionUtils.isSpecifiedLengthArray(segements,6)){
                        TGDBDoorRangeSegment segment = new TGDBDoorRangeSegment(TGDBSide.parse(segements[2]),
                                segements[0], segements[1], Parity.parse(segements[3]));
                        segment.setLevel(TGDBDoorRangeSegment.Level.valueOf(segements[4]));
                        segment.setFormat(segements[5]);
                        segmentList.add(segment);
                    }else{
                        log4j.error("Wrong door segment format: " + dsStr);
                    }
                }
            }
            // The unit is kept even when its segment list is empty or every segment failed to
            // parse.
            dru.setSegments(segmentList);
            drUnits.add(dru);
        }
        tgdbDoorRange.setDoorRangeUnits(drUnits);
        //end set door range section

        //set shape points section
        if (StringUtils.isBlank(pair)) {
            // With no shape part, the range keeps its units but gets no unidb id, road types,
            // traffic flow or shape points.
            log4j.error("No Shape points found.");
        } else {
            Map<String, String> shapePointsMap = generateTermMap(pair, Separator.SEPARATOR_MULTI_TOKEN, Separator.SEPARATOR_KEY_VALUE);
            if (MapUtils.isNotEmpty(shapePointsMap)) {
                // The %uid value must be a decimal number string, otherwise the BigDecimal
                // constructor throws and the whole parse fails.
                tgdbDoorRange.setUniDBiD(new BigDecimal(TnGeoMapUtils.getString(shapePointsMap, Separator.UNIDB_ID.getValue())));
                tgdbDoorRange.setRT(TnGeoMapUtils.getString(shapePointsMap, Separator.ROAD_TYPE.getValue()));
                tgdbDoorRange.setRST(TnGeoMapUtils.getString(shapePointsMap, Separator.ROAD_SUB_TYPE.getValue()));
                String trafficFlow = TnGeoMapUtils.getString(shapePointsMap, Separator.TRAFFIC_FLOW.getValue());
                // Traffic flow is optional. It is only parsed when present and non-blank.
                if (StringUtils.isNotBlank(trafficFlow)) {
                    tgdbDoorRange.setTF(Integer.parseInt(trafficFlow));
                }
                String shapePointStr = TnGeoMapUtils.getString(shapePointsMap, Separator.SHAPE_POINTS.getValue());
                if (StringUtils.isNotBlank(shapePointStr)) {
                    List<TGDBPoint> shapePoints = new ArrayList<>();
                    String[] points = StringUtils.split(shapePointStr, Separator.SEPARATOR_MULTI_TERM.getValue());
                    for (String str1 : points) {
                        String[] elements = StringUtils.split(str1, Separator.SEPARATOR_MULTI_VALUE.getValue());
                        if (TnGeoCollectionUtils.isSpecifiedLengthArray(elements, 3)) {
                            shapePoints.add(new TGDBPoint(new BigDecimal(elements[0]), new GeoCode(Double.parseDouble(elements[1]), Double.parseDouble(elements[2]))));
                        } else {
                            log4j.error("Wrong shape point format: " + str1);
                        }
                    }
                    // Points without exactly three fields were logged and left out, so this list
                    // may be shorter than the encoded one.
                    tgdbDoorRange.setShapePoints(shapePoints);
                } else {
                    log4j.error("No Shape points found: " + str);
                }
            } else {
                log4j.error("Wrong format of the common part of door range: " + str);
            }
        }

        return tgdbDoorRange;
    }


    /**
     * from list of attribute names to PGHStore, to store in DB
     *
     * @param attrName list of attribute names
     * @return PGHStore holding the attribute names
     */
    public static PGHStore attrNameToHStore(List<TGDBAttributeName> attrName) {
        // Empty or null input still yields a PGHStore backed by an empty map, never null.
        Map<String, String> map = new HashMap<>();

        if (CollectionUtils.isEmpty(attrName)) {
            return new PGHStore(map);
        }

        for (TGDBAttributeName attrName1 : attrName) {
            // Each name becomes "name>terms". putIntoMap files it under that name and joins
            // several entries for the same name with ";".
            putIntoMap(map, toAttributeNameString(attrName1));
        }

        return new PGHStore(map);
    }

    /**
     * from PGHStore to List<TnGeoAdminRecord>
     * each element in List<TnGeoAdminRecord> is a record in PGHStore, means a admin relation,
     * relation_id is the key of record, other part is the value in PGHStore
     *
     * @param adminLevel TnGeoAdminLevel
     * @param hStore     PGHStore holding the admin records
     * @return List<TnGeoAdminRecord> parsed from the PGHStore
     */
    public static List<TnGeoAdminRecord> toAdminRecords(TnGeoAdminLevel adminLevel, PGHStore hStore) {
        // A null store gives an empty list. Each hstore key is a name, and its value holds one or
        // more ";"-joined records for that name.
        List<TnGeoAdminRecord> result = new ArrayList<>();
        if (hStore == null) {
            return result;
        }
        for (Map.Entry<String, String> entry : hStore.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            // Skips the marker entries that toAdminHStore writes as relation id -> "uid". They
            // carry no record data.
            if (StringUtils.equalsIgnoreCase(value, "uid")) {
                continue;
            }

            /*
                remove same vendor relation
             */
            Set<String> records = new HashSet<>(Arrays.asList(StringUtils.split(value, Separator.SEPARATOR_MULTI_TOKEN.getValue())));
            // The HashSet removes record strings that repeat exactly under the same name, so
            // duplicates concatenated by putIntoMap produce one record. The set does not keep the
            // stored order.
            for (String index : records) {
                // Uses the default "$" and "=" separators that toAdminRecordString writes. An
                // empty map means no well-formed term was found, and the record is skipped.
                Map<String, String> store = generateTermMap(index);
                if (MapUtils.isEmpty(store)) {
                    continue;
                }

                // The hstore key supplies the name text, and language and name type come from the
                // record's own terms.
                TGDBAttributeName attributeName = new TGDBAttributeName(key, TnGeoMapUtils.getString(store, Separator.LANGUAGE.getValue()),
                        TGDBNameType.parse(TnGeoMapUtils.getString(store, Separator.NAME_TYPE.getValue())));
                attributeName.setIdentification(TnGeoMapUtils.getString(store, Separator.IDENTIFICATION.getValue()));
                attributeName.setForm(TGDBAttributeName.Form.parse(TnGeoMapUtils.getString(store, Separator.FORM.getValue())));
                //transfer name section
                String transName = TnGeoMapUtils.getString(store, Separator.TRANS_NAME.getValue());
                if (StringUtils.isNotBlank(transName)) {
                    // Transliterated names are separated by "|" and each is "text:LANGCODE". Only
                    // entries with exactly two ":"-parts are used.
                    String[] tnlist = StringUtils.split(transName, Separator.SEPARATOR_MULTI_VALUE.getValue());
                    if (ArrayUtils.isNotEmpty(tnlist)) {
                        for (String tn : tnlist) {
                            String[] tns = StringUtils.split(tn, Separator.SEPARATOR_LANG.getValue());
                            if (TnGeoCollectionUtils.isSpecifiedLengthArray(tns, 2)) {
                                attributeName.setTransNames(new TGDBTransName(TGDBTransLangCode.parse(tns[1]), tns[0]));
                            } else {
                                log4j.error("Error transfer name format: " + tn);
                            }
                        }
                    }
                }
                //end transfer name section

                TnGeoAdminRecord record = new TnGeoAdminRecord();
                record.setName(attributeName);
                // The %uid term must hold a decimal number, otherwise BigDecimal throws and the
                // whole conversion fails.
                record.setRelationID(new BigDecimal(TnGeoMapUtils.getString(store, Separator.UNIDB_ID.getValue())));
                // Accepts the indices under either the enum constant name or the "%pai" token,
                // with the constant name taking precedence. toAdminRecordString writes "%pai".
                if (store.containsKey(Separator.PC_ADMIN_INDICES.name())) {
                    // A value such as "3,7" becomes {3, 7}. An empty value, as written for a
                    // record without indices ("%pai="), becomes an empty set.
                    record.setPcAdminIndices(stringToIntegerSet(TnGeoMapUtils.getString(store, Separator.PC_ADMIN_INDICES.name())));
                } else if (store.containsKey(Separator.PC_ADMIN_INDICES.getValue())) {
                    record.setPcAdminIndices(stringToIntegerSet(TnGeoMapUtils.getString(store, Separator.PC_ADMIN_INDICES.getValue())));
                }
                // The caller's level supplies the main display level, and the stored %al term
                // supplies the sub level that toAdminRecordString wrote.
                record.setAdminLevel(TnGeoAdminLevel.parse(adminLevel.getMainDisplayLevel(), TnGeoMapUtils.getString(store, Separator.ADMIN_LEVEL.getValue())));
                record.setVendorKey(TnGeoMapUtils.getString(store, Separator.VENDOR_KEY.getValue()));
                record.setTnGeoLevel(TnGeoLevel.parse(TnGeoMapUtils.getString(store, Separator.TNGEO_KEY.getValue())));

                result.add(record);
            }
        }
        return result;
    }

    /**
     * from List<TnGeoAdminRecord> to PGHStore Object
     *
     * @param list list of TnGeoAdminRecord
     * @return PGHStore Object, to store in TnGeoDB
     */
    public static PGHStore toAdminHStore(List<TnGeoAdminRecord> list) {
        Map<String, String> map = new HashMap<>();

        if (CollectionUtils.isEmpty(list)) {
            return new PGHStore(map);
        }

        for (TnGeoAdminRecord b : list) {
            // The record string is filed under its name, so several records for one name end up
            // ";"-joined in one value.
            putIntoMap(map, toAdminRecordString(b));
            // Adds a marker entry keyed by the relation id with value "uid", which toAdminRecords
            // skips when reading. getRelationID must be non-null here.
            map.put(b.getRelationID().toString(), "uid");
        }

        return new PGHStore(map);
    }


    /**
     * from TGDBDoorRange object to door range string
     *
     * @param doorRange door range object
     * @return door range string format
     */
    public static String toDoorRangeString(TGDBDoorRange doorRange) {
        // A null range encodes as the empty string.
        if (doorRange == null) {
            return "";
        }

        List<String> doorRangeUnitStr = new ArrayList<>();
        for (TGDBDoorRangeUnit drUnit : doorRange.getDoorRangeUnits()) {
            doorRangeUnitStr.add(toDoorRangeUnitString(drUnit));
        }

        String doorRangePart = StringUtils.join(doorRangeUnitStr, Separator.SEPARATOR_MULTI_FIELD.getValue());

        List<String> shapePointsStr = new ArrayList<>();
        for (TGDBPoint point : doorRange.getShapePoints()) {
            List<String> pointStrList = new ArrayList<>();
            pointStrList.add(point.getId().toString());
            pointStrList.add(Double.toString(point.getPoint().getLatitude()));
            pointStrList.add(Double.toString(point.getPoint().getLongitude()));
            shapePointsStr.add(StringUtils.join(pointStrList, Separator.SEPARATOR_MULTI_VALUE.getValue()));
        }

        // The shape part is ";"-separated key=value terms: %sp, %uid, %rt, %rst, %tf. Example:
        // "%sp=1|1.0|2.0$2|1.5|2.5;%uid=42;..". Unlike addKeyValueString, every key is written
        // even when its value is empty. getUniDBiD must be non-null.
        String shapePointsPart = Separator.SHAPE_POINTS.getValue() + Separator.SEPARATOR_KEY_VALUE.getValue() +
                StringUtils.join(shapePointsStr, Separator.SEPARATOR_MULTI_TERM.getValue()) + Separator.SEPARATOR_MULTI_TOKEN.getValue() +
                Separator.UNIDB_ID.getValue() + Separator.SEPARATOR_KEY_VALUE.getValue() + doorRange.getUniDBiD().toString() + Separator.SEPARATOR_MULTI_TOKEN.getValue() +
                Separator.ROAD_TYPE.getValue() + Separator.SEPARATOR_KEY_VALUE.getValue() + doorRange.getRT() + Separator.SEPARATOR_MULTI_TOKEN.getValue() +
                Separator.ROAD_SUB_TYPE.getValue() + Separator.SEPARATOR_KEY_VALUE.getValue() + doorRange.getRST() + Separator.SEPARATOR_MULTI_TOKEN.getValue() +
                Separator.TRAFFIC_FLOW.getValue() + Separator.SEPARATOR_KEY_VALUE.getValue() + doorRange.getTF();

        return doorRangePart + Separator.SEPARATOR_MULTI_CONTENT.getValue() + shapePointsPart;
    }

    /**
     * from object of door range unit to string format
     *
     * @param drUnit door range unit object
     * @return string format that can be persist to DB
     */
    public static String toDoorRangeUnitString(TGDBDoorRangeUnit drUnit) {
        // A null unit encodes as the empty string.
        if (drUnit == null) {
            return "";
        }

        List<String> result = new ArrayList<>();
        // addKeyValueString omits blank values, so those keys are missing from the encoded unit.
        // The getters used here must be non-null for the enum-based fields.
        addKeyValueString(result, Separator.NAME_TYPE, drUnit.getNameType().name());
        // The range type is stored as its numeric value, which TGDBDoorRangeType.parse reads back
        // in getDoorRange.
        addKeyValueString(result, Separator.DOOR_RANGE_TYPE, Integer.toString(drUnit.getRangeType().getValue()));
        addKeyValueString(result, Separator.LANGUAGE, drUnit.getLanguage().getLanguage());
        addKeyValueString(result, Separator.IDENTIFICATION, drUnit.getIdentification());

        List<String> segmentList = new ArrayList<>();
        // A unit with no segments writes the placeholder "null". getDoorRange recognises it and
        // restores an empty list.
        if(CollectionUtils.isNotEmpty(drUnit.getSegments())) {
            for (TGDBDoorRangeSegment segment : drUnit.getSegments()) {
                List<String> segmentStr = new ArrayList<>();
                segmentStr.add(segment.getStart());
                segmentStr.add(segment.getEnd());
                segmentStr.add(segment.getSide().toValue());
                segmentStr.add(segment.getParity().name());
                segmentStr.add(segment.getLevel().name());
                // StringUtils.join renders a null format as an empty string, leaving a trailing
                // "|". The reader's split drops it and the segment parses through the five-field
                // branch.
                segmentStr.add(segment.getFormat());
                segmentList.add(StringUtils.join(segmentStr, Separator.SEPARATOR_MULTI_VALUE.getValue()));
            }
        }else{
            segmentList.add("null");
        }
        addKeyValueString(result, Separator.DOOR_SEGMENT, StringUtils.join(segmentList, Separator.SEPARATOR_MULTI_TERM.getValue()));


        // Terms are joined with ";", matching the generateTermMap(str, TOKEN, KEY_VALUE) call in
        // getDoorRange.
        return StringUtils.join(result, Separator.SEPARATOR_MULTI_TOKEN.getValue());
    }

    /**
     * from object of TnGeoAdminRecord to String format
     *
     * @param b object of TnGeoAdminRecord
     * @return string format of TnGeoAdminRecord
     */
    public static String toAdminRecordString(TnGeoAdminRecord b) {
        // A null record encodes as the empty string.
        if (b == null) {
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();
        // The output looks like "name>%t=..$%l=..$..$%al=sub$%uid=id$%pai=a,b$%vk=..$%tk=..". The
        // admin terms are appended directly rather than through addKeyValueString, so they are
        // present even when empty. For example, empty indices give "%pai=". getAdminLevel and
        // getTnGeoLevel must be non-null.
        stringBuilder.append(toAttributeNameString(b.getName()))
                .append(Separator.SEPARATOR_MULTI_TERM.getValue()).append(Separator.ADMIN_LEVEL.getValue())
                .append(Separator.SEPARATOR_KEY_VALUE.getValue()).append(b.getAdminLevel().getSubLevel())
                .append(Separator.SEPARATOR_MULTI_TERM.getValue()).append(Separator.UNIDB_ID.getValue())
                .append(Separator.SEPARATOR_KEY_VALUE.getValue()).append(b.getRelationID())
                .append(Separator.SEPARATOR_MULTI_TERM.getValue()).append(Separator.PC_ADMIN_INDICES.getValue())
                .append(Separator.SEPARATOR_KEY_VALUE.getValue()).append(collectionToString(b.getPcAdminIndices()))
                .append(Separator.SEPARATOR_MULTI_TERM.getValue()).append(Separator.VENDOR_KEY.getValue())
                .append(Separator.SEPARATOR_KEY_VALUE.getValue()).append(b.getVendorKey())
                .append(Separator.SEPARATOR_MULTI_TERM.getValue()).append(Separator.TNGEO_KEY.getValue())
                .append(Separator.SEPARATOR_KEY_VALUE.getValue()).append(b.getTnGeoLevel().getValue());


        return stringBuilder.toString();
    }

    /**
     * From PGHStore to List<TGDBAttributeName>
     *
     * @param hStore PGHStore holding the attribute names
     * @return list of attribute names
     */
    public static List<TGDBAttributeName> toAttrNames(PGHStore hStore) {
        // A null store gives an empty list. Each entry's key is the name, and its value holds one
        // or more ";"-joined term strings.
        List<TGDBAttributeName> result = new ArrayList<>();
        if (hStore == null) {
            return result;
        }

        for (Map.Entry<String, String> entry : hStore.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            // Unlike toAdminRecords, duplicates are not removed here. Each ";"-separated entry
            // becomes its own attribute name, in stored order.
            String[] attrNameStrArray = StringUtils.split(value, Separator.SEPARATOR_MULTI_TOKEN.getValue());
            for (String attrNameStr : attrNameStrArray) {
                // Terms are "$"-separated key=value pairs. A map with no valid term skips that
                // entry.
                Map<String, String> store = generateTermMap(attrNameStr);
                if (MapUtils.isEmpty(store)) {
                    continue;
                }

                //set common field of attribute name
                TGDBAttributeName attributeName = new TGDBAttributeName(key, TnGeoMapUtils.getString(store, Separator.LANGUAGE.getValue()),
                            TGDBNameType.parse(TnGeoMapUtils.getString(store, Separator.NAME_TYPE.getValue())));
                attributeName.setIdentification(TnGeoMapUtils.getString(store, Separator.IDENTIFICATION.getValue()));
                attributeName.setForm(TGDBAttributeName.Form.parse(TnGeoMapUtils.getString(store, Separator.FORM.getValue())));
                //transfer name section
                String transName = TnGeoMapUtils.getString(store, Separator.TRANS_NAME.getValue());
                if (StringUtils.isNotBlank(transName)) {
                    // Transliterated names are separated by "|" and each must split on ":" into
                    // exactly text and language code, or it is logged and ignored.
                    String[] tnlist = StringUtils.split(transName, Separator.SEPARATOR_MULTI_VALUE.getValue());
                    if (ArrayUtils.isNotEmpty(tnlist)) {
                        for (String tn : tnlist) {
                            String[] tns = StringUtils.split(tn, Separator.SEPARATOR_LANG.getValue());
                            if (TnGeoCollectionUtils.isSpecifiedLengthArray(tns, 2)) {
                                attributeName.setTransNames(new TGDBTransName(TGDBTransLangCode.parse(tns[1]), tns[0]));
                            } else {
                                log4j.error("Error transfer name format: " + tn);
                            }
                        }
                    }
                }
                // Each entry whose term map is non-empty is added, even if its transliterated
                // names failed to parse.
                result.add(attributeName);
            }
        }

        return result;
    }

    /**
     * transfer street names from PGHStore to List<TGDBStreetName>
     *
     * @param hStore PGHStore
     * @return List<TGDBStreetName>
     */
    public static List<TGDBStreetName> toStreetNames(PGHStore hStore) {
        // Works like toAttrNames, but builds TGDBStreetName objects and also reads the street part
        // terms.
        List<TGDBStreetName> result = new ArrayList<>();
        if (hStore == null) {
            return result;
        }

        for (Map.Entry<String, String> entry : hStore.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            // Each value may hold several ";"-joined street-name encodings under the same name
            // key.
            String[] attrNameStrArray = StringUtils.split(value, Separator.SEPARATOR_MULTI_TOKEN.getValue());
            for (String attrNameStr : attrNameStrArray) {
                Map<String, String> store = generateTermMap(attrNameStr);
                if (MapUtils.isEmpty(store)) {
                    continue;
                }

                //set common field of attribute name
                TGDBStreetName attributeName = new TGDBStreetName(key, TnGeoMapUtils.getString(store, Separator.LANGUAGE.getValue()),
                        TGDBNameType.parse(TnGeoMapUtils.getString(store, Separator.NAME_TYPE.getValue())));
                attributeName.setIdentification(TnGeoMapUtils.getString(store, Separator.IDENTIFICATION.getValue()));
                attributeName.setForm(TGDBAttributeName.Form.parse(TnGeoMapUtils.getString(store, Separator.FORM.getValue())));
                // Prefix direction, body, suffix direction and street type are optional terms.
                // toAttributeNameString writes them only for street names and only when non-blank.
                attributeName.setPrefixDir(TnGeoMapUtils.getString(store, Separator.ST_PREFIX_DIR.getValue()));
                attributeName.setBody(TnGeoMapUtils.getString(store, Separator.ST_BODY.getValue()));
                attributeName.setSuffixDir(TnGeoMapUtils.getString(store, Separator.ST_SUFFIX_DIR.getValue()));
                attributeName.setStreetType(TnGeoMapUtils.getString(store, Separator.ST_TYPE.getValue()));
                //set transfer name section
                String transName = TnGeoMapUtils.getString(store, Separator.TRANS_NAME.getValue());
                if (StringUtils.isNotBlank(transName)) {
                    String[] tnlist = StringUtils.split(transName, Separator.SEPARATOR_MULTI_VALUE.getValue());
                    if (ArrayUtils.isNotEmpty(tnlist)) {
                        for (String tn : tnlist) {
                            String[] tns = StringUtils.split(tn, Separator.SEPARATOR_LANG.getValue());
                            if (TnGeoCollectionUtils.isSpecifiedLengthArray(tns, 2)) {
                                attributeName.setTransNames(new TGDBTransName(TGDBTransLangCode.parse(tns[1]), tns[0]));
                            } else {
                                log4j.error("Error transfer name format: " + tn);
                            }
                        }
                    }
                }
                result.add(attributeName);
            }
        }

        return result;
    }


    /**
     * generate k/v map by splitting kv pairs string
     *
     * @param str string combine by k/v term
     * @return map combine by k/v
     */
    public static Map<String, String> generateTermMap(String str) {
        // Uses "$" between terms and "=" between key and value, the layout written by
        // toAttributeNameString and toAdminRecordString. Blank input gives an empty mutable map.
        Map<String, String> store = new HashMap<>();

        if (StringUtils.isBlank(str)) {
            return store;
        }

        // StringUtils.split treats "$" as a literal character and drops empty terms, so "a=1$$b=2"
        // yields two terms.
        String[] elements = StringUtils.split(str, Separator.SEPARATOR_MULTI_TERM.getValue());
        for (String ele : elements) {
            // Keeping empty tokens makes "%pai=" give the pair ("%pai", ""). A value containing
            // "=", such as "a=b=c", gives three parts and is rejected.
            String[] kvPair = StringUtils.splitPreserveAllTokens(ele, Separator.SEPARATOR_KEY_VALUE.getValue());
            if (!TnGeoCollectionUtils.isSpecifiedLengthArray(kvPair, 2)) {
                log4j.error("Error term format: " + str);
            } else {
                // If a key repeats, the later term overwrites the earlier one.
                store.put(kvPair[0], kvPair[1]);
            }
        }

        return store;
    }

    /**
     * generate k/v map by splitting kv pairs string
     *
     * @param str      string combine by k/v term
     * @param kvSep    separator of k/v pairs
     * @param keyValsp separator of key of value
     * @return map combine by k/v
     */
    public static Map<String, String> generateTermMap(String str, Separator kvSep, Separator keyValsp) {
        // Same algorithm with caller-chosen separators. getDoorRange passes ";" and "=" for unit
        // and shape-point terms.
        Map<String, String> store = new HashMap<>();

        if (StringUtils.isBlank(str)) {
            return store;
        }

        // Each character of the kvSep value acts as a separator, and empty terms are dropped.
        String[] elements = StringUtils.split(str, kvSep.getValue());
        for (String ele : elements) {
            String[] kvPair = StringUtils.splitPreserveAllTokens(ele, keyValsp.getValue());
            if (!TnGeoCollectionUtils.isSpecifiedLengthArray(kvPair, 2)) {
                log4j.error("Error term format: " + ele);
            } else {
                store.put(kvPair[0], kvPair[1]);
            }
        }

        return store;
    }

    /**
     * from TGDBAttributeName object to String format
     *
     * @param attributeName object of TGDBAttibuteName
     * @return string format of TGDBAttibuteName
     */
    public static String toAttributeNameString(TGDBAttributeName attributeName) {
        // A null name encodes as the empty string. putIntoMap then ignores it because it is blank.
        if (attributeName == null) return "";

        StringBuilder stringBuilder = new StringBuilder();
        // The name comes first, followed by ">". putIntoMap splits on ">" and needs exactly two
        // parts, so a name containing ">" makes the entry be logged and dropped.
        stringBuilder.append(attributeName.getName()).append(Separator.SEPARATOR_MAP_PAIR.getValue());

        List<String> result = new ArrayList<>();
        // getType, getLanguage and getForm must be non-null. Blank identification is omitted by
        // addKeyValueString.
        addKeyValueString(result, Separator.NAME_TYPE, attributeName.getType().name());
        addKeyValueString(result, Separator.LANGUAGE, attributeName.getLanguage().getLanguage());
        addKeyValueString(result, Separator.IDENTIFICATION, attributeName.getIdentification());
        addKeyValueString(result, Separator.FORM, attributeName.getForm().getValue());

        // Street parts are written only for TGDBStreetName, and toStreetNames reads them back.
        // Plain attribute names never carry them.
        if (attributeName instanceof TGDBStreetName) {
            TGDBStreetName streetName = (TGDBStreetName) attributeName;
            addKeyValueString(result, Separator.ST_PREFIX_DIR, streetName.getPrefixDir());
            addKeyValueString(result, Separator.ST_BODY, streetName.getBody());
            addKeyValueString(result, Separator.ST_TYPE, streetName.getStreetType());
            addKeyValueString(result, Separator.ST_SUFFIX_DIR, streetName.getSuffixDir());
        }
        //transfer name section
        if (CollectionUtils.isNotEmpty(attributeName.getTransNames())) {
            List<String> transNameList = new ArrayList<>();
            for (TGDBTransName transName : attributeName.getTransNames()) {
                // Each transliterated name is written as "text:LANGCODE". The readers split on ":"
                // and need exactly two parts, so text containing ":" is not read back.
                transNameList.add(transName.getTransName() + Separator.SEPARATOR_LANG.getValue() + transName.getLangCode().name());
            }
            addKeyValueString(result, Separator.TRANS_NAME, StringUtils.join(transNameList, Separator.SEPARATOR_MULTI_VALUE.getValue()));
        }
        //end transfer name section

        return stringBuilder.append(StringUtils.join(result, Separator.SEPARATOR_MULTI_TERM.getValue())).toString();
    }

    /**
     * split str with {@code src_string>} into map
     *
     * @param map map
     * @param str src string
     * @return map
     */
    public static Map<String, String> putIntoMap(Map<String, String> map, String str) {
        // Example: with "Main" -> "%t=A" already in the map, "Main>%t=B" sets the value to
        // "%t=A;%t=B". Blank input or a null map changes nothing, and the same map instance is
        // always returned.
        if (!StringUtils.isBlank(str) && map != null) {
            // StringUtils.split drops empty tokens, so "name>" with no terms yields one part and
            // is logged without changing the map.
            String[] values = StringUtils.split(str, Separator.SEPARATOR_MAP_PAIR.getValue());
            if (!TnGeoCollectionUtils.isSpecifiedLengthArray(values, 2)) {
                log4j.error("Wrong format: " + str);
            } else {
                if (map.containsKey(values[0])) {
                    values[1] = map.get(values[0]) + Separator.SEPARATOR_MULTI_TOKEN.getValue() + values[1];
                }
                map.put(values[0], values[1]);
                return map;
            }
        }
        return map;
    }

    /**
     * create structured string like {@code key + separator(=) + value }
     *
     * @param result    list
     * @param separator key of the entry
     * @param value     value
     * @return the list, with the entry added unless the value is blank
     */
    private static List<String> addKeyValueString(List<String> result, Separator separator, String value) {
        // Blank values are skipped entirely, so optional fields are absent from the encoding
        // rather than written as "key=".
        if (StringUtils.isBlank(value)) return result;

        result.add(separator.getValue() + Separator.SEPARATOR_KEY_VALUE.getValue() + value);

        return result;
    }

    /**
     * transfer collection to string with delimiter ","
     *
     * @return joined string, empty if the collection is empty
     */
    private static <E> String collectionToString(Collection<E> collection) {
        // A null or empty collection gives "", which toAdminRecords later reads back as an empty
        // set.
        if (CollectionUtils.isEmpty(collection)) {
            return "";
        }
        // Elements are joined with "," and no spaces, the form stringToIntegerSet expects.
        return StringUtils.join(collection, ",");
    }


    /**
     * transfer string to set
     *
     * @param stringList string
     * @return set
     */
    private static Set<Integer> stringToIntegerSet(String stringList) {
        // A blank input returns the immutable Collections.emptySet().
        if (StringUtils.isBlank(stringList)) {
            return Collections.emptySet();
        } else {
            Set<Integer> integerSet = new HashSet<>();
            // Pieces are not trimmed, so "3, 7" yields " 7", which Integer.parseInt rejects with
            // NumberFormatException. Duplicates such as "3,3" collapse into one element.
            String[] stringArray = StringUtils.split(stringList, ",");
            for (String string : stringArray) {
                integerSet.add(Integer.parseInt(string));
            }
            return integerSet;
        }
    }

}
