/*
 * Builds way-to-way connectivity for road ways held in memory, writing it into each TGDBWay's
 * intersected-points, continuous, same-way and intersected-id maps. Pairs of ways are classified
 * by connectiveType, which compares official street names and returns 1 for the same name, 2 for
 * the same body and street type, and 3 otherwise. The point-based pass links ways that share a
 * point, and the ramp pass links the ways met at a ramp's two ends. The node-based pass reads the
 * connectivity table held in GlobalMemoryData, so that table must be filled first or the pass
 * throws. Each pass changes the ways inside the caller's maps rather than returning new data.
 */
package com.fenvovel.search.geocoding.db.common;

import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBConnectivity;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBRamp;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBStreetName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBWay;
import com.fenvovel.search.geocoding.db.exception.NonInitializationException;
import com.fenvovel.search.geocoding.db.tracker.LogicBlockName;
import com.fenvovel.search.geocoding.db.tracker.ProcessTracker;
import com.fenvovel.search.geocoding.db.utils.TnGeoCollectionUtils;
import com.fenvovel.search.geocoding.db.utils.TnGeoMapUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class generates the connectivity for ways that cross with each
 * other and have public names.
 *
 */
public class ConnectivityCreator {
    private static Logger log4j = Logger.getLogger(ConnectivityCreator.class);

    public ConnectivityCreator() {
    }

    /**
     * Links ways across each ramp: the ways meeting the ramp's start and end points are tied to
     * the ramp's own start and end ways and to each other, with the touching point stored as the
     * value. Returns false only when an input collection is empty; a bad ramp is logged and
     * skipped, so true does not mean every ramp was linked.
     */
    public static boolean generateRampConnectivity(List<TGDBRamp> ramps, Map<BigDecimal, TGDBWay> wayMap, Map<TGDBPoint, Set<BigDecimal>> pointWayMap) {
        long startTime = System.currentTimeMillis();
        if (CollectionUtils.isEmpty(ramps) || MapUtils.isEmpty(wayMap) || MapUtils.isEmpty(pointWayMap)) {
            log4j.error("Can't generate ramp connectivity.");
            return false;
        }
        for (TGDBRamp ramp : ramps) {
            TGDBPoint startPoint = ramp.getStartPoint();
            TGDBPoint endPoint = ramp.getEndPoint();
            TGDBWay startWay = wayMap.get(ramp.getStartID());
            TGDBWay endWay = wayMap.get(ramp.getEndID());
            // A ramp with a missing endpoint or a referenced way absent from wayMap is skipped as
            // a whole, so neither of its ends is half-linked.
            if (startPoint == null || endPoint == null || startWay == null ||
                    endWay == null) {
                log4j.error("Can't generate intersection for ramp: " + ramp.toString());
                continue;
            }

            Set<BigDecimal> startWayIds = pointWayMap.get(startPoint);
            Set<BigDecimal> endWayIds = pointWayMap.get(endPoint);

            if (CollectionUtils.isEmpty(startWayIds)) {
                log4j.error("Ramp doesn't connect with start way. " +
                        ramp.toString());
                continue;
            }
            if (CollectionUtils.isEmpty(endWayIds)) {
                log4j.error("Ramp doesn't connect with end way. " +
                        ramp.toString());
                continue;
            }

            // For the ramp start ways
            if (CollectionUtils.isNotEmpty(startWay.getOfficialNames()) || CollectionUtils.isNotEmpty(startWay.getAlternativeName())) {
                for (BigDecimal startWayId : startWayIds) {
                    TGDBWay resolvedWay = wayMap.get(startWayId);
                    if (resolvedWay == null) {
                        log4j.error("Can't find way by id : " + startWayId);
                        continue;
                    }
                    // the start point and way reference each other on the way level
                    TnGeoMapUtils.put(resolvedWay.getIntersectedPointsMap(), ramp.getStartID(), startPoint);
                    TnGeoMapUtils.put(startWay.getIntersectedPointsMap(), startWayId, startPoint);
                }
            }

            // For the ramp end ways
            if (CollectionUtils.isNotEmpty(endWay.getOfficialNames()) || CollectionUtils.isNotEmpty(endWay.getAlternativeName())) {
                for (BigDecimal endWayId : endWayIds) {
                    TGDBWay resolvedWay = wayMap.get(endWayId);
                    if (resolvedWay == null) {
                        log4j.error("Can't find way by id : " + endWayId);
                        continue;
                    }
                    // the end point and way reference each other on the way level
                    TnGeoMapUtils.put(resolvedWay.getIntersectedPointsMap(), ramp.getEndID(), endPoint);
                    TnGeoMapUtils.put(endWay.getIntersectedPointsMap(), endWayId, endPoint);
                }
            }

            // Cross-links every way at the start point with every way at the end point unless they
            // share a street name (type 1). Each side stores the point on its own end of the ramp:
            // the end way gets the start way id with endPoint, and the start way gets the end way
            // id with startPoint. Example: startWayIds {A, B}, endWayIds {C}, with A and C both
            // "Oak Ave": the A–C pair is skipped, and B and C are linked.
            for (BigDecimal startWayId : startWayIds) {
                for (BigDecimal endWayId : endWayIds) {
                    if (wayMap.get(startWayId) == null || wayMap.get(endWayId) == null) {
                        continue;
                    }
                    int type = connectiveType(wayMap.get(startWayId), wayMap.get(endWayId));
                    if (type == 1) {
                        continue;
                    } else {
                        // The way lists that reference each other.
                        TnGeoMapUtils.put(wayMap.get(endWayId).getIntersectedPointsMap(), startWayId, endPoint);
                        TnGeoMapUtils.put(wayMap.get(startWayId).getIntersectedPointsMap(), endWayId, startPoint);
                    }
                }
            }

            // When several ways meet at the start point, each unordered pair of type 3 ways
            // references the other at startPoint, so type 2 continuations are not linked here.
            // retainAll drops ids absent from wayMap, so the get calls below cannot return null.
            if (startWayIds.size() > 1) {
                List<BigDecimal> ways = new ArrayList<BigDecimal>();
                ways.addAll(startWayIds);
                ways.retainAll(wayMap.keySet());
                for (int i = 0; i < ways.size() - 1; i++) {
                    for (int j = i + 1; j < ways.size(); j++) {
                        int type = connectiveType(wayMap.get(ways.get(i)), wayMap.get(ways.get(j)));
                        if (type == 3) {
                            // The way lists that reference each other.
                            TnGeoMapUtils.put(wayMap.get(ways.get(i)).getIntersectedPointsMap(),
                                    ways.get(j), startPoint);
                            TnGeoMapUtils.put(wayMap.get(ways.get(j)).getIntersectedPointsMap(),
                                    ways.get(i), startPoint);
                        }
                    }
                }
            }

            // Same pairwise pass for the ways sharing the end point.
            if (endWayIds.size() > 1) {
                List<BigDecimal> ways = new ArrayList<BigDecimal>();
                ways.addAll(endWayIds);
                ways.retainAll(wayMap.keySet());
                for (int i = 0; i < ways.size() - 1; i++) {
                    for (int j = i + 1; j < ways.size(); j++) {
                        int type = connectiveType(wayMap.get(ways.get(i)), wayMap.get(ways.get(j)));
                        if (type == 3) {
                            // The way lists that reference each other.
                            TnGeoMapUtils.put(wayMap.get(ways.get(i)).getIntersectedPointsMap(),
                                    ways.get(j), endPoint);
                            TnGeoMapUtils.put(wayMap.get(ways.get(j)).getIntersectedPointsMap(),
                                    ways.get(i), endPoint);
                        }
                    }
                }
            }
        } // for
        long endTime = System.currentTimeMillis();
        log4j.info("Ramp connectivity have been created, elapsed: " + (endTime -startTime) + " ms.");
        return true;
    }

    /**
     * Generates the connectivity for ways that cross with each other and have public names.
     *
     * @param wayMap A map from way id to way.
     * @param pointWayMap A map from point to way id.
     * @return true if the connectivity was generated, false if either map is empty.
     */
    public static boolean generateConnectivity(Map<BigDecimal, TGDBWay> wayMap,
                                               Map<TGDBPoint, Set<BigDecimal>> pointWayMap) {
        if (MapUtils.isEmpty(wayMap) || MapUtils.isEmpty(pointWayMap)) {
            log4j.error("The way map or point-way map is empty.");
            return false;
        }
        log4j.info("Generating the connectivity, the connected points is : " + wayMap.size());

        long startTime = System.currentTimeMillis();
        Iterator<Map.Entry<TGDBPoint, Set<BigDecimal>>> iterator = pointWayMap.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<TGDBPoint, Set<BigDecimal>> entry = iterator.next();
            // A null point or an empty way set is logged and skipped rather than stopping the
            // pass.
            if (entry.getKey() == null || CollectionUtils.isEmpty(entry.getValue())) {
                log4j.error("Unexpected record in point-way map.");
                continue;
            }

            // A point used by a single way is not a crossing, so nothing is recorded for it.
            if (entry.getValue().size() == 1) {
                continue;
            }

            generateConnectivity(wayMap, entry.getValue(), entry.getKey());
        }
        long endTime = System.currentTimeMillis();
        // The tracker below receives pointWayMap.size(), which counts every entry, including those
        // skipped above, not only the points that produced links.
        log4j.info("The connectivity is generated, elapsed : " + (endTime - startTime) + " ms");
        // record the output count in the tracker
        ProcessTracker.getInstance()
                .getCurrentTracker()
                .getBlockTracker(LogicBlockName.CROSS_STREET_POINTS_GENERATOR)
                .addOutput(pointWayMap.size());
        return true;
    }

    /**
     * Connectivity generation implementation.
     *
     * @param wayMap The way map;
     * @param wayIds The way id list.
     * @param point The bridge point.
     */
    private static void generateConnectivity(Map<BigDecimal, TGDBWay> wayMap,
                                             Set<BigDecimal> wayIds,
                                             TGDBPoint point) {
        // For the ways referring to the point in current loop, the algorithm
        // will add their connectivity according to the entry's value.
        for (BigDecimal id : wayIds) {
            // referredWays comes from TnGeoCollectionUtils.others applied to wayIds and the
            // current id. Each way at the point is compared with those ways, so every crossing
            // pair is handled once from each side and both ways end up holding the point. Example:
            // point P with ways {1, 2, 3}, where ways 1 and 2 are "Elm St" and way 3 is "Pine Rd":
            // ways 1 and 2 each get 3→P, way 3 gets 1→P and 2→P, and ways 1 and 2 get nothing for
            // each other.
            Set<BigDecimal> referredWays = TnGeoCollectionUtils.others(wayIds, id);
            // ways referring to the point
            TGDBWay referringWay = wayMap.get(id);
            if (referringWay == null) {
                continue;
            }

            // Used for storing the updated map
            Map<BigDecimal, Set<BigDecimal>> updatedContinuousIdMap = new HashMap<BigDecimal, Set<BigDecimal>>();
            Map<BigDecimal, Set<TGDBPoint>> updatedIntersectedPointsMap = new HashMap<BigDecimal, Set<TGDBPoint>>();
            Map<BigDecimal, Set<BigDecimal>> updatedIntersectedIdMap = new HashMap<BigDecimal, Set<BigDecimal>>();
            Map<BigDecimal, Set<BigDecimal>> updatedSameWayIdMap = new HashMap<BigDecimal, Set<BigDecimal>>();

            for (BigDecimal referredId : referredWays) {
                TGDBWay referredWay = wayMap.get(referredId);
                if (referredWay == null) {
                    continue;
                }
                // Same-name (1) and continuous (2) neighbors at a shared point are not recorded;
                // only type 3 crossings keep the point.
                int type = connectiveType(referringWay, referredWay);
                if (type == 1) {
                    // same name: nothing is recorded
                } else if (type == 2) {
                    // continuous: nothing is recorded
                } else if (type == 3) {
                    TnGeoMapUtils.put(updatedIntersectedPointsMap, referredId, point);
                } else {
                    log4j.error("Unexpected thing happened.");
                }
            } // for

            // add map to the way intersected Id map
            TnGeoMapUtils.addMap(referringWay.getContinuousIdMap(),
                    updatedContinuousIdMap);
            TnGeoMapUtils.addMap(referringWay.getSameWayIdMap(), updatedSameWayIdMap);
            TnGeoMapUtils.addMap(referringWay.getIntersectedIdMap(),
                    updatedIntersectedIdMap);
            TnGeoMapUtils.addMap(referringWay.getIntersectedPointsMap(),
                    updatedIntersectedPointsMap);
        } // for
    }

    /**
     * Classifies each way's neighbors from the global connectivity table. For every node record of
     * the way, each connected way found in tgdbWays is filed as same-way, continuous or
     * intersected by connectiveType, with the node id as the value. Throws
     * NonInitializationException when that table is empty, and otherwise returns true.
     */
    public static boolean generateConnectivity(Map<BigDecimal, TGDBWay> tgdbWays) throws
            NonInitializationException {
        Map<BigDecimal, List<TGDBConnectivity>> connectivityMap = GlobalMemoryData.getInstance().getConnectivities();

        if (MapUtils.isEmpty(connectivityMap)) {
            throw new NonInitializationException("Connectivity hasn't been initialized.");
        }

        // for each way
        Iterator<Map.Entry<BigDecimal, TGDBWay>> iterator = tgdbWays.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<BigDecimal, TGDBWay> entry = iterator.next();
            TGDBWay theWay = entry.getValue();
            // Ways whose rst value equals 5 are left untouched.
            if (theWay.getRst().equals(5)) {
                continue;
            }

            List<TGDBConnectivity> connectivities = connectivityMap.get(entry.getKey());
            if (CollectionUtils.isEmpty(connectivities)) {
                log4j.warn("Nothing connected with this way: " + entry.getKey());
                continue;
            }

            // store the connectivity according to the referred way id
            Map<BigDecimal, Set<BigDecimal>> sameWayIdMap = new HashMap<BigDecimal, Set<BigDecimal>>();
            Map<BigDecimal, Set<BigDecimal>> intersectedIdMap = new HashMap<BigDecimal, Set<BigDecimal>>();
            Map<BigDecimal, Set<BigDecimal>> continuousIdMap = new HashMap<BigDecimal, Set<BigDecimal>>();
            int sameWayCount = 0;
            int connectivityCount = 0;
            for (TGDBConnectivity tgdbConnectivity : connectivities) {
                // Connected ids absent from tgdbWays are ignored. Example: way 10 ("Elm St") has
                // node 500 connecting way 11 ("Elm St") and way 12 ("Pine Rd"), so sameWayIdMap
                // becomes {11: {500}} and intersectedIdMap becomes {12: {500}}.
                for (BigDecimal referred : tgdbConnectivity.getConnectedIDs()) {
                    TGDBWay referredWay = tgdbWays.get(referred);
                    if (referredWay == null) {
                        continue;
                    }
                    int connectiveType = connectiveType(entry.getValue(), referredWay);
                    if (connectiveType == 1) {
                        put(referred, tgdbConnectivity.getNodeId(), sameWayIdMap);
                    } else if (connectiveType == 2) {
                        put(referred, tgdbConnectivity.getNodeId(), continuousIdMap);
                    } else {
                        put(referred, tgdbConnectivity.getNodeId(), intersectedIdMap);
                    }
                } // for (BigDecimal referred : tgdbConnectivity.getConnectedIDs())
            } // for (TGDBConnectivity tgdbConnectivity : connectivities)

            // set the way connectivity
            if (MapUtils.isNotEmpty(continuousIdMap))
                theWay.setContinuousIdMap(continuousIdMap);
            // As with the continuous map above, each map replaces the way's current one only when
            // it is non-empty. A way with no neighbors of some kind keeps whatever map it already
            // held for that kind.
            if (MapUtils.isNotEmpty(intersectedIdMap))
                theWay.setIntersectedIdMap(intersectedIdMap);
            if (MapUtils.isNotEmpty(sameWayIdMap)) {
                theWay.setSameWayIdMap(sameWayIdMap);
            }
        } // while (iterator.hasNext())

        return true;
    }

    /**
     * Multimap insert: adds nodeId to the set under key and creates the set on first use. A
     * repeated node id for the same key is absorbed by the HashSet.
     */
    private static void put(BigDecimal key,
                            BigDecimal nodeId,
                            Map<BigDecimal, Set<BigDecimal>> map) {
        if (map.containsKey(key)) {
            map.get(key).add(nodeId);
        } else {
            Set<BigDecimal> set = new HashSet<BigDecimal>();
            set.add(nodeId);
            map.put(key, set);
        }
    }

    /**
     * Gets the connectivity type of the referring way and referred way.
     *
     * @param referringWay the referring way
     * @param referredWay the referred way
     * @return 1 for the same name, 2 for the same body and street type, otherwise 3
     */
    private static int connectiveType(TGDBWay referringWay, TGDBWay referredWay) {
        // Only checks the names.
        for (TGDBAttributeName referringName : referringWay.getOfficialNames()) {
            // Only TGDBStreetName entries among the official names are compared, so alternative
            // names and other name kinds never affect the type. A way with no street names yields
            // 3.
            if (!(referringName instanceof TGDBStreetName))
                continue;

            // Pairs are scanned in list order and the first match decides, so a body-and-type
            // match found before a full-name match returns 2 even if a later pair would give 1.
            // Example: "Main St N" against "MAIN ST N" gives 1, while "Main St N" against "Main St
            // S", both with body "Main" and type "St", gives 2.
            for (TGDBAttributeName referredName :
                    referredWay.getOfficialNames()) {
                if (!(referredName instanceof TGDBStreetName))
                    continue;
                // Exactly same
                if (StringUtils.equalsIgnoreCase(referringName.getName(),
                        referredName.getName())) {
                    return 1;
                } else if (StringUtils.isNotBlank(((TGDBStreetName)referringName).getBody()) &&
                        StringUtils.isNotBlank(((TGDBStreetName)referringName).getStreetType()) &&
                        StringUtils.equalsIgnoreCase(((TGDBStreetName)referringName).getBody(),
                                ((TGDBStreetName)referredName).getBody()) &&
                        StringUtils.equalsIgnoreCase(((TGDBStreetName)referringName).getStreetType(),
                                ((TGDBStreetName)referredName).getStreetType())) {
                    // Partially the same
                    return 2;
                }
            }
        }
        // Reached when no street-name pair matches by full name or by body plus street type. A
        // referring name with a blank body or street type can never produce 2.
        return 3;
    }

}
