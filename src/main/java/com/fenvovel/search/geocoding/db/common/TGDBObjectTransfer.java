/*
 * Turns geocoding objects (shape points, address points, attribute names) into PGHStore key-value
 * maps and builds sorted text summaries of which shape points each intersected street shares with
 * a way or address record. Each builder starts from a fresh HashMap and gives back an empty store,
 * not null, when its input list is null or empty. Where two entries share a key, some paths join
 * the values with "|" and others let the later entry overwrite. Sorting the street strings makes
 * the output the same whatever order the HashMap and HashSet iteration takes.
 */
package com.fenvovel.search.geocoding.db.common;

import com.fenvovel.search.geocoding.db.datatype.tgdb.PGHStore;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAddressPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRange;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBStreetName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBWay;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TGDBObjectTransfer
{
    private static Logger log4j = Logger.getLogger(TGDBObjectTransfer.class);
    
    /**
     * Returns false for a null, empty or whitespace-only door string and true otherwise; result
     * and shapePoints are not read or written.
     */
    public static boolean stringToDoorRange(String doorString, List<TGDBDoorRange> result, List<TGDBPoint> shapePoints)
    {
        if (StringUtils.isBlank(doorString))
            return false;
        return true;
    }

    /**
     * Merges rather than overwrites: putting "2" under a key already holding "1" stores "1|2".
     */
    private static void put(Map<String, String> hstore, String key, String value)
    {
        if (hstore.containsKey(key))
            value = hstore.get(key) + "|" + value;
        hstore.put(key, value);
    }

    /**
     * Applies the same "|" merging to every source entry, mutating target and returning that same
     * map.
     */
    private static Map<String, String> putAll(Map<String, String> target, Map<String, String> source)
    {
        for (Map.Entry<String, String> entry : source.entrySet())
        {
            if (target.containsKey(entry.getKey()))
            {
                String value = target.get(entry.getKey()) + "|" + entry.getValue();
                target.put(entry.getKey(), value);
            }
            else
            {
                target.put(entry.getKey(), entry.getValue());
            }
        }
        return target;
    }

    public static PGHStore shapePointsToHStore(List<TGDBPoint> points)
    {
        Map<String, String> hstore = new HashMap<String, String>();
        if (CollectionUtils.isEmpty(points))
            return new PGHStore(hstore);
        
        // Keyed by point ID, so a later point with an ID already seen replaces the earlier one.
        for (TGDBPoint point : points)
            hstore.put(point.getId().toString(), point.getPoint().toString());
        return new PGHStore(hstore);
    }

    public static List<TGDBPoint> hStoreToShapePoints(PGHStore hstore)
    {
        // A null store yields an immutable empty list, so callers must not add to it.
        if (hstore == null)
            return Collections.emptyList();
        // todo: build all the shape points information.
        return null;
    }

    /**
     * 
     * @param way
     * @return entries "intersected ID=semicolon separated shape points", sorted and joined by '|'
     */
    public static String intersectedStreetString(TGDBWay way)
    {
        Map<BigDecimal, Set<BigDecimal>> intersectedMap = way.getIntersectedIdMap();
        Map<BigDecimal, TGDBPoint> pointMap = new HashMap<BigDecimal, TGDBPoint>();
        // Indexes every shape point of every merged door range by ID so intersection IDs below can
        // be resolved; a repeated ID keeps the last point.
        for (TGDBDoorRange doorRange : way.getMergeDoorRanges())
            for (TGDBPoint point : doorRange.getShapePoints())
                pointMap.put(point.getId(), point);

        List<String> relations = new ArrayList<String>();

        for (Map.Entry<BigDecimal, Set<BigDecimal>> entry : intersectedMap.entrySet())
        {
            StringBuilder relation = new StringBuilder();
            relation.append(entry.getKey()).append("=");
            List<String> points = new ArrayList<String>();
            for (BigDecimal point : entry.getValue())
            {
                // Unknown IDs are logged and skipped, so a street whose points are all unknown
                // still appears as "id=" with nothing after it.
                if (!pointMap.containsKey(point))
                {
                    log4j.warn("Can't find shape point ID: " + point + ", the way id is: " + way.getHeader().getHeadId());
                    continue;
                }
                points.add(pointMap.get(point).toTnGeoDBString());
            }
            // Sorting points and then relations gives a stable result: street 7 with points {b, a}
            // and street 3 with {c} becomes "3=c|7=a;b". The order is by string, so "10=..." sorts
            // before "3=...".
            Collections.sort(points);
            relation.append(StringUtils.join(points, ";"));
            relations.add(relation.toString());
        }
        Collections.sort(relations);
        return StringUtils.join(relations, "|");
    }

    public static String intersectedStreetString(TnGeoAddressRecord address)
    {
        // Unlike the way variant, the points come with the record, so no ID lookup or skipping is
        // needed.
        Map<BigDecimal, Set<TGDBPoint>> intersectedMap = address.getIntersectedPointsMap();
        List<String> relations = new ArrayList<String>();
        for (Map.Entry<BigDecimal, Set<TGDBPoint>> entry : intersectedMap.entrySet())
        {
            StringBuilder relation = new StringBuilder();
            relation.append(entry.getKey()).append("=");
            List<String> points = new ArrayList<String>();
            for (TGDBPoint point : entry.getValue())
            {
                points.add(point.toTnGeoDBString());
            }
            Collections.sort(points);
            relation.append(StringUtils.join(points, ";"));
            relations.add(relation.toString());
        }
        Collections.sort(relations);
        return StringUtils.join(relations, "|");
    }

    public static PGHStore addressPointToHStore(List<TGDBAddressPoint> addrPoints)
    {
        Map<String, String> hstore = new HashMap<String, String>();
        if (CollectionUtils.isEmpty(addrPoints))
            return new PGHStore(hstore);

        // Each value is "door|side|display|nav|wayId" under the point's head ID; a repeated head
        // ID overwrites rather than merges.
        for (TGDBAddressPoint addrPoint : addrPoints)
            hstore.put(addrPoint.getHeader().getHeadId().toString(),
                    addrPoint.getPointUnit().getDoor() + "|"
                            + addrPoint.getPointUnit().getSide().toValue() + "|"
                            + addrPoint.getDisplayPoint() + "|" + addrPoint.getNavPoint()
                            + "|" + addrPoint.getWayId());
        return new PGHStore(hstore);
    }

    public static PGHStore attrNameToHStore(List<TGDBAttributeName> allNames)
    {
        Map<String, String> hstore = new HashMap<String, String>();
        if (CollectionUtils.isEmpty(allNames))
            return new PGHStore(hstore);
        for (TGDBAttributeName name : allNames)
        {
            String key = name.getName();
            // The value starts as "type:language". Street names add
            // ":prefix:body:streetType:suffix", and translations follow after "/" joined by ":".
            String value = name.getType() + ":" + name.getLanguage().getLanguage();
            if (name instanceof TGDBStreetName)
            {
                TGDBStreetName streetName = (TGDBStreetName) name;
                value += ":" + streetName.getPrefixDir() + ":"
                        + streetName.getBody() + ":" + streetName.getStreetType()
                        + ":" + streetName.getSuffixDir();
            }
            if (CollectionUtils.isNotEmpty(name.getTransNames()))
                value += "/" + StringUtils.join(name.getTransNames(), ":");
            // A name seen twice keeps both values, e.g. "t1:en|t2:fr".
            if (hstore.containsKey(key))
                value = hstore.get(key) + "|" + value;
            hstore.put(key, value);
        }
        return new PGHStore(hstore);
    }
}
