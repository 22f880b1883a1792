/*
 * Tests the ways loader and connectivity creation on small hand-built way graphs. generateWay
 * makes each way a single two-point door range and registers its id in caller-supplied start- and
 * end-point maps, which the ramp test hands to the loader. The connectivity test supplies its own
 * point-to-ways map instead, and another test loads with the shared connector closed. Tests set
 * the current tracker on the shared ProcessTracker singleton, and the after hook clears it so that
 * state does not carry into the next test. Several tests have empty bodies and check nothing.
 */
package test.com.fenvovel.search.geocoding.db.loader;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.search.geocoding.db.common.ConnectivityCreator;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRange;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBRamp;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBWay;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoDataHeader;
import com.fenvovel.search.geocoding.db.loader.TGDBWaysLoader;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;
import com.fenvovel.search.geocoding.db.retrieve.TGDBWayRetriever;
import com.fenvovel.search.geocoding.db.tracker.ProcessTracker;
import com.vividsolutions.jts.util.Assert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TGDBWaysLoaderTest {
    @Before
    public void before() throws Exception {
    }

    @After
    public void after() throws Exception {
        ProcessTracker.getInstance().clear();
    }

    @Test
    public void testLoadByJobID() throws Exception {
    }

    @Test
    public void testGetPointWaysMap() throws Exception {
    }

    @Test
    public void testGenerateRampsWayMap() throws Exception {
    }

    @Test
    public void testGenerateRampsForWayMapStartID() throws Exception {
        TGDBPoint point1 = new TGDBPoint(new BigDecimal(1), new GeoCode(10.0, 10.0));
        TGDBPoint point2 = new TGDBPoint(new BigDecimal(2), new GeoCode(20.0, 20.0));
        TGDBPoint point3 = new TGDBPoint(new BigDecimal(3), new GeoCode(30.0, 30.0));
        TGDBPoint point4 = new TGDBPoint(new BigDecimal(4), new GeoCode(40.0, 40.0));
        TGDBPoint point5 = new TGDBPoint(new BigDecimal(5), new GeoCode(50.0, 50.0));
        TGDBPoint point6 = new TGDBPoint(new BigDecimal(6), new GeoCode(60.0, 60.0));
        TGDBPoint point7 = new TGDBPoint(new BigDecimal(7), new GeoCode(70.0, 70.0));
        TGDBPoint point8 = new TGDBPoint(new BigDecimal(8), new GeoCode(80.0, 80.0));
        // The graph below, as way id start->end point: 1001:1->2, 1002:2->3, 1003:2->4, 1004:4->5,
        // 1005:4->6, 1006:8->4, 1007:6->7, 1008:7->8. Ways 1003 and 1006 end at point 4, and ways
        // 1004 and 1005 start there.
        Map<BigDecimal, TGDBWay> ways = new HashMap<>();
        Map<TGDBPoint, Set<BigDecimal>> startPointWayMap = new HashMap<>();
        Map<TGDBPoint, Set<BigDecimal>> endPointWayMap = new HashMap<>();
        // Each map key matches the way's header id, because generateWay sets that id to 1000 plus
        // the index.
        ways.put(new BigDecimal(1001), generateWay(1, point1, point2, startPointWayMap, endPointWayMap));
        ways.put(new BigDecimal(1002), generateWay(2, point2, point3, startPointWayMap, endPointWayMap));
        ways.put(new BigDecimal(1003), generateWay(3, point2, point4, startPointWayMap, endPointWayMap));
        ways.put(new BigDecimal(1004), generateWay(4, point4, point5, startPointWayMap, endPointWayMap));
        ways.put(new BigDecimal(1005), generateWay(5, point4, point6, startPointWayMap, endPointWayMap));
        ways.put(new BigDecimal(1006), generateWay(6, point8, point4, startPointWayMap, endPointWayMap));
        ways.put(new BigDecimal(1007), generateWay(7, point6, point7, startPointWayMap, endPointWayMap));
        ways.put(new BigDecimal(1008), generateWay(8, point7, point8, startPointWayMap, endPointWayMap));

        List<BigDecimal> sortedWays = new ArrayList<>();

        TGDBWaysLoader gdbWaysLoader = new TGDBWaysLoader(startPointWayMap, endPointWayMap);
        // Starting from way 1001, the result must contain 1002, 1004 and 1006 but not 1005. Way
        // 1003 is not checked either way.
        List<BigDecimal> ramps = gdbWaysLoader.generateRamps(ways, new BigDecimal(1001), sortedWays);
        Assert.isTrue(ramps.contains(new BigDecimal(1002)));
        Assert.isTrue(ramps.contains(new BigDecimal(1004)));
        Assert.isTrue(!ramps.contains(new BigDecimal(1005)));
        Assert.isTrue(ramps.contains(new BigDecimal(1006)));
        ramps.clear();
        sortedWays.clear();
        // Both lists are cleared and a new loader is built over the same point maps, so the run
        // from 1007 starts from neither the first run's lists nor its loader instance.
        gdbWaysLoader = new TGDBWaysLoader(startPointWayMap, endPointWayMap);
        ramps = gdbWaysLoader.generateRamps(ways, new BigDecimal(1007), sortedWays);
        // Way 1007 starts at point 6, and 1005 is the way that ends there.
        Assert.isTrue(ramps.contains(new BigDecimal(1005)));

    }

    @Test
    public void testConnectivitySkipsWaysOutsideTheMap() throws Exception {
        TGDBPoint point1 = new TGDBPoint(new BigDecimal(1), new GeoCode(10.0, 10.0));
        TGDBPoint point2 = new TGDBPoint(new BigDecimal(2), new GeoCode(20.0, 20.0));
        // One map serves as both the start and end map for generateWay and is not read afterwards.
        // Each of these ways starts and ends on the same point.
        Map<TGDBPoint, Set<BigDecimal>> unused = new HashMap<>();
        Map<BigDecimal, TGDBWay> ways = new HashMap<>();
        ways.put(new BigDecimal(1001), generateWay(1, point1, point1, unused, unused));
        ways.put(new BigDecimal(1002), generateWay(2, point2, point2, unused, unused));
        // way 1009 meets the ramp's start but isn't in the way map
        Map<TGDBPoint, Set<BigDecimal>> pointWays = new HashMap<>();
        pointWays.put(point1, new HashSet<>(Arrays.asList(new BigDecimal(1001), new BigDecimal(1009))));
        pointWays.put(point2, new HashSet<>(Arrays.asList(new BigDecimal(1002))));
        // The only ramp goes from way 1001 at point1 to way 1002 at point2.
        List<TGDBRamp> ramps = Arrays.asList(new TGDBRamp(new BigDecimal(1001), new BigDecimal(1002), point1, point2));

        ProcessTracker.getInstance().setCurrentTracker(TnGeoCountry.US);
        // Both calls must report success even though 1009 has no entry in the way map, and the
        // ramp pass must record way 1001 among 1002's intersected points.
        Assert.isTrue(ConnectivityCreator.generateConnectivity(ways, pointWays));
        Assert.isTrue(ConnectivityCreator.generateRampConnectivity(ramps, ways, pointWays));
        Assert.isTrue(ways.get(new BigDecimal(1002)).getIntersectedPointsMap().containsKey(new BigDecimal(1001)));
    }

    @Test
    public void testLoadByJobIDWithoutConnection() throws Exception {
        // With the shared connector closed, the test expects loadByJobID to return null for job id
        // 2 rather than throw.
        TGDBConnector.getInstance().close();
        ProcessTracker.getInstance().setCurrentTracker(TnGeoCountry.US);
        Assert.isTrue(new TGDBWaysLoader(new TGDBWayRetriever()).loadByJobID(new BigDecimal(2)) == null);
    }

    /**
     * Builds way 1000 + i with shape points [point1, point2], adds that id to point1's set in the
     * start map and point2's set in the end map, and creates each set on first use. For example,
     * after way 1002, generateWay(3, point2, point4, ...) turns point2's start set from {1002}
     * into {1002, 1003}. When both maps are one object and the points are equal, the id goes into
     * the same set twice but is kept only once.
     */
    private TGDBWay generateWay(int i, TGDBPoint point1, TGDBPoint point2, Map<TGDBPoint, Set<BigDecimal>> startPointWayMap,
                                Map<TGDBPoint, Set<BigDecimal>> endPointWayMap) {
        TGDBWay way = new TGDBWay();
        TnGeoDataHeader header = new TnGeoDataHeader();
        header.setHeadId(new BigDecimal(1000 + i));
        way.setHeader(header);

        TGDBDoorRange range = new TGDBDoorRange();
        List<TGDBPoint> shapes = new ArrayList<>();

        if (startPointWayMap.containsKey(point1)) {
            startPointWayMap.get(point1).add(new BigDecimal(1000 + i));
        } else {
            Set<BigDecimal> ways = new HashSet<>();
            ways.add(new BigDecimal(1000 + i));
            startPointWayMap.put(point1, ways);
        }

        if (endPointWayMap.containsKey(point2)) {
            endPointWayMap.get(point2).add(new BigDecimal(1000 + i));
        } else {
            Set<BigDecimal> ways = new HashSet<>();
            ways.add(new BigDecimal(1000 + i));
            endPointWayMap.put(point2, ways);
        }
        shapes.add(point1);
        shapes.add(point2);
        range.setShapePoints(shapes);
        way.setDoorRangeList(range);
        return way;
    }


    @Test
    public void testInsertAdminCenter() throws Exception {
    }

    @Test
    public void testAddSalvageAdminCenter() throws Exception {
    }


}
