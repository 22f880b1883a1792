/*
 * Loads the way records for one job from the database and indexes their door-range end points by
 * way id. Each way goes into one of three kinds of point maps: ordinary ways into pointWaysMap,
 * ramps into the start and end ramp maps, and roundabouts into the start and end roundabout maps.
 * Once every row is read, the ways are localized for the current country. Salvage city and
 * locality admin centers can then be derived from them, and connected ramp and roundabout segments
 * are chained into TGDBRamp pairs held in the ramps list. All of these collections are instance
 * state filled by loadByJobID, so getPointWaysMap and getRamps only return data after it has run.
 */
package com.fenvovel.search.geocoding.db.loader;

import com.fenvovel.address.common.datatype.DataSet;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.search.geocoding.db.admin.AdminRuleUnit;
import com.fenvovel.search.geocoding.db.common.TGDBStatement;
import com.fenvovel.search.geocoding.db.configuration.ConfigurationReader;
import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.datatype.DataType;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAdminCenter;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRange;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBFlatAdmins;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBMaskCode;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBNameType;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBRamp;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBSide;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBWay;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminName;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminType;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoDataHeader;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.exception.RecordParsingException;
import com.fenvovel.search.geocoding.db.exception.StumblingException;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;
import com.fenvovel.search.geocoding.db.localization.LocFactory;
import com.fenvovel.search.geocoding.db.localization.LocRuleEffect;
import com.fenvovel.search.geocoding.db.localization.Localization;
import com.fenvovel.search.geocoding.db.retrieve.ITGDBObjRetriever;
import com.fenvovel.search.geocoding.db.tracker.LogicBlockName;
import com.fenvovel.search.geocoding.db.tracker.ProcessTracker;
import com.fenvovel.search.geocoding.db.utils.BigDecimalUtils;
import com.fenvovel.search.geocoding.db.utils.TGDBAttributeNameUtils;
import com.fenvovel.search.geocoding.db.utils.TnGeoAdminNameUtils;
import com.fenvovel.search.geocoding.db.utils.TnGeoMapUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Load way objects from table.
 */
public class TGDBWaysLoader {
	private static Logger log4j = Logger.getLogger(TGDBWaysLoader.class);

	/**
	 * Turns each result-set row into a TGDBWay. loadByJobID calls it for every row, so it must be
	 * set through the single-argument constructor; the two-map constructor leaves it null.
	 */
	private ITGDBObjRetriever retrieve = null;

	/**
	 * Maps a door-range start or end point to the ids of non-ramp, non-roundabout ways touching
	 * it. The Set means a way is listed once per point even if both of its ends share that point.
	 */
	private Map<TGDBPoint, Set<BigDecimal>> pointWaysMap = new HashMap<TGDBPoint, Set<BigDecimal>>();

	/**
	 * Ramp ways keyed by their start point. generateRamps looks up a way's end point here to find
	 * the next segment of a chain.
	 */
	private Map<TGDBPoint, Set<BigDecimal>> startRampMap = new HashMap<TGDBPoint, Set<BigDecimal>>();
	/**
	 * Ramp ways keyed by their end point. generateRamps uses it only to skip start points that are
	 * also some ramp's end, so walks begin at the head of a chain.
	 */
	private Map<TGDBPoint, Set<BigDecimal>> endRampMap = new HashMap<TGDBPoint, Set<BigDecimal>>();
	/**
	 * Roundabout ways keyed by start point. It serves both as the set of chain starts and as the
	 * lookup for the segment that follows a way's end point.
	 */
	private Map<TGDBPoint, Set<BigDecimal>> startRoundaboutMap = new HashMap<TGDBPoint, Set<BigDecimal>>();
	private Map<TGDBPoint, Set<BigDecimal>> endRoundaboutMap = new HashMap<TGDBPoint, Set<BigDecimal>>();
	/**
	 * Chaining output: one TGDBRamp per pair of first and last way, with the first way's start
	 * point and the last way's end point.
	 */
	private List<TGDBRamp> ramps = new ArrayList<TGDBRamp>();
	
	/**
	 * Road-type codes compared with the trimmed way.getRt(). They only decide which Chinese ramps
	 * enter the ramp maps; ramps from other countries are indexed whatever their road type.
	 */
	private static final String HIGH_WAY = "0";
	private static final String SPEED_WAY = "1";
	private static final String MAIN_DISTRICT_WAY = "3";
	private static final String PREFECTURE_WAY = "4";

	public TGDBWaysLoader(ITGDBObjRetriever retrieve) {
		this.retrieve = retrieve;
	}

	/**
	 * Uses the caller's map objects as they are, so entries added by this loader show up in the
	 * caller's maps.
	 */
	public TGDBWaysLoader(Map<TGDBPoint, Set<BigDecimal>> startRampMap,
			Map<TGDBPoint, Set<BigDecimal>> endRampMap) {
		this.startRampMap = startRampMap;
		this.endRampMap = endRampMap;
	}

	/**
	 * Load ways for the given job ID
	 * 
	 * @param jobID
	 * @return ways by id, or null on SQL, connection, parsing or stumbling errors
	 */
	public Map<BigDecimal, TGDBWay> loadByJobID(final BigDecimal jobID) {
		// Keyed by header id; a later row with the same id replaces the earlier way.
		final Map<BigDecimal, TGDBWay> wayMap = new HashMap<BigDecimal, TGDBWay>();
		final String sJobID = jobID.toString();
		log4j.info("Loading ways by job id : " + jobID + " - " + sJobID);
		final String sql = TGDBStatement.selectWayByJobID(DBConfiguration
				.getInstance().getUniDBCurrentSchema(), DBConfiguration
				.getInstance().getBuildLevel(
						ProcessTracker.getInstance().getCurrentCountry()),
				jobID, ProcessTracker.getInstance().getCurrentCountry());

		ResultSet rst = null;
		PreparedStatement statement = null;
		
		// True when the current country is in the configured salvage list; only then does
		// insertAdminCenter run for each way.
		boolean needSalvageAdmin = DBConfiguration.getInstance().getCountriesSupportSalvageAdminCenter().contains(ProcessTracker.getInstance().getCurrentCountry());
		// Salvage admin centers keyed by admin id
		Map<BigDecimal, TGDBAdminCenter> salvageAdminCenters = new HashMap<BigDecimal, TGDBAdminCenter>();
		
		// Sum of address points over all loaded ways, reported as input to the
		// ADDRESS_POINT_CONTAINTER block.
		int addrCnt = 0;
		try {
			long start = System.currentTimeMillis();

			Connection con = TGDBConnector.getInstance().getUniDBConnection();
			log4j.info(sql);
			statement = con.prepareStatement(sql);
			// Hints the driver to fetch 1000 rows per round trip instead of loading the whole
			// result at once.
			statement.setFetchSize(1000);
			rst = statement.executeQuery();
			// wayRec counts rows read and ways counts rows that produced a way. The gap between
			// them is the number of rows the retriever skipped.
			int wayRec = 0;
			int ways = 0;
			while (rst.next()) {
				wayRec++;
				// A null result skips the row; such rows count only toward wayRec.
				TGDBWay way = (TGDBWay) retrieve.retrieve(rst);
				if (way != null) {
					ways++;
					wayMap.put(way.getHeader().getHeadId(), way);

					// A way without a door range is still put in wayMap, but it is never indexed
					// by point, so it takes no part in ramp or roundabout chaining.
					TGDBDoorRange doorRange = way.getDoorRange();
					if (doorRange != null) {
						TGDBPoint startShapePoint = doorRange
								.getStartShapePoint();
						TGDBPoint endShapePoint = doorRange.getEndShapePoint();

						// The roundabout check below is separate from this ramp test. A way that
						// is both a ramp and a roundabout can therefore land in both the ramp maps
						// and the roundabout maps, while pointWaysMap gets only ways that are
						// neither.
						if (!TGDBRamp.isRamp(way.getRst())) {
							if (!way.isRoundAbout()) {
								TnGeoMapUtils.put(pointWaysMap,
										startShapePoint, way.getHeader()
												.getHeadId());
								TnGeoMapUtils.put(pointWaysMap, endShapePoint,
										way.getHeader().getHeadId());
							}
						} else if (DBConfiguration.getInstance()
								.generateRampIntersection()) {
							// Example: a Chinese ramp with rt " 1 " trims to "1" and is indexed,
							// while one with rt "2" is skipped.
							if(!TnGeoCountry.CHINA.getIso3Name().equalsIgnoreCase(way.getCountry().getIso3Name()) || HIGH_WAY.equals(way.getRt().trim()) || SPEED_WAY.equals(way.getRt().trim()) || MAIN_DISTRICT_WAY.equals(way.getRt().trim()) || PREFECTURE_WAY.equals(way.getRt().trim())){
								// China ramps only for these road types
								TnGeoMapUtils.put(startRampMap, startShapePoint,
										way.getHeader().getHeadId());
								TnGeoMapUtils.put(endRampMap, endShapePoint, way
										.getHeader().getHeadId());
							}
						}

						if (DBConfiguration.getInstance().generateRoundabout()) {
							if (way.isRoundAbout()) {
								TnGeoMapUtils.put(startRoundaboutMap,
										startShapePoint, way.getHeader()
												.getHeadId());
								TnGeoMapUtils.put(endRoundaboutMap,
										endShapePoint, way.getHeader()
												.getHeadId());
							}
						}
					}
					
					// Count address points
					addrCnt += way.getAddressPointList().size();

					// In debug mode, logs when the configured track way id is among the loaded
					// ways.
					if (DBConfiguration.getInstance().isDebug()
							&& DBConfiguration.getInstance().getTrackWayID()
									.equals(way.getHeader().getHeadId())) {
						log4j.info("[Track Info] -- Given ID has been loaded.");
					}
				}

			}
			long end = System.currentTimeMillis();
			log4j.info("Loaded ways by state " + sJobID
					+ " successfully." + wayRec + " records have been loaded, "
					+ " elapsed " + (end - start) + " ms");

			// Localization runs only after all rows are read, so it sees the complete set of ways.
			// Salvage centers are built afterwards from the localized values.
			Localization localization = LocFactory.getInstance().getLocalizations(
					ProcessTracker.getInstance().getCurrentCountry());
			if (localization != null) {
				log4j.info("Localization for country "
						+ ProcessTracker.getInstance().getCurrentCountry().getIso3Name());
				localization.localize(wayMap.values(), DataType.TGDB, LocRuleEffect.Type.WAYS);
			}

			if(needSalvageAdmin){
				// built from the localized ways
				for (TGDBWay way : wayMap.values()) {
					insertAdminCenter(salvageAdminCenters, way);
				}
			}
			// add salvage admin centers to tracker
			ProcessTracker.getInstance().getCurrentTracker().addSalvageAdminCenter(salvageAdminCenters);
			// Chaining has to wait until indexing is finished, because a chain can follow a way
			// that was read in a later row.
			if (DBConfiguration.getInstance().generateRampIntersection()) {
				generateRamps(wayMap);
			}
			if (DBConfiguration.getInstance().generateRoundabout()) {
				generateRoundabouts(wayMap);
			}

			// These tracker counts are recorded only on success; every caught exception returns
			// before reaching them.
			ProcessTracker
					.getInstance()
					.getCurrentTracker()
					.getBlockTracker(LogicBlockName.WAYS_LOADER)
					.addInput(wayRec);
			ProcessTracker
					.getInstance()
					.getCurrentTracker()
					.getBlockTracker(LogicBlockName.WAYS_LOADER)
					.addOutput(ways);
			ProcessTracker
					.getInstance()
					.getCurrentTracker()
					.getBlockTracker(LogicBlockName.ADDRESS_POINT_CONTAINTER)
					.addInput(addrCnt);
			ProcessTracker
					.getInstance()
					.getCurrentTracker()
					.getBlockTracker(LogicBlockName.WAYS_LOADER)
					.addElapsed(end - start);

		} catch (SQLException e) {
			// Each caught failure is logged and returns null, so callers must treat null as a
			// failed load. The finally block still closes the result set and statement.
			log4j.error(
					"Exception for job " + sJobID + ". SQL state is "
							+ e.getMessage(), e);
			return null;
		} catch (StumblingException e) {
			log4j.error(e.getMessage(), e);
			return null;
		} catch (DBConnectionException e) {
			log4j.error(e.getMessage(), e);
			return null;
		} catch (RecordParsingException e) {
			log4j.error(e, e);
			return null;
		} finally {
			// The result set is closed before its statement. An error while closing is logged and
			// swallowed, so it does not replace the method's outcome.
			try {
				if (rst != null) {
					rst.close();
				}
				if (statement != null) {
					statement.close();
				}
			} catch (SQLException e) {
				log4j.error(e.getMessage());
			}
		}

		return wayMap;
	}

	/**
	 * For each way leaving a roundabout start point, collects the ids the recursive overload
	 * reaches and records a TGDBRamp from that way to each of them. wayMapCache maps a second way
	 * to the first ways already paired with it. A pair is skipped when its first way was earlier
	 * recorded as a second way with this pair's second way as its first, which drops the reverse
	 * (b, a) once (a, b) exists.
	 */
	private void generateRoundabouts(Map<BigDecimal, TGDBWay> wayMap) {
		// Both roundabout maps must be non-empty; otherwise an error is logged and no roundabout
		// pairs are added.
		if (MapUtils.isEmpty(this.startRoundaboutMap) || MapUtils.isEmpty(this.endRoundaboutMap)) {
			log4j.error("Can't generate roundabout info due to the startRoundaboutMap or endRoundaboutMap is empty.");
			return;
		}
		
		Map<BigDecimal, Set<BigDecimal>> wayMapCache = new HashMap<BigDecimal, Set<BigDecimal>>();
		TGDBPoint keyPoint = null;
		for (Map.Entry<TGDBPoint, Set<BigDecimal>> startPoint2way : this.startRoundaboutMap.entrySet()){
			keyPoint = startPoint2way.getKey();
			for (BigDecimal way1Id : startPoint2way.getValue()) {
				for(BigDecimal way2Id : generateRoundabouts(wayMap, way1Id, new ArrayList<BigDecimal>())){
					TGDBWay way2 = wayMap.get(way2Id);
					TGDBPoint endKeyPoint = way2.getDoorRange().getEndShapePoint();
					
					//if have added a same ramp info, then skip
					if (CollectionUtils.isNotEmpty(wayMapCache.get(way1Id)) && wayMapCache.get(way1Id).contains(way2Id)) 
						continue;
					
					// Records way1 against way2 so that the later reverse pair is caught by the
					// check above.
					if(!wayMapCache.containsKey(way2Id)){
						wayMapCache.put(way2Id, new HashSet<BigDecimal>());
					}
					wayMapCache.get(way2Id).add(way1Id);
					
					ramps.add(new TGDBRamp(way1Id, way2Id, keyPoint, endKeyPoint));
				}
			}
		}
	}
	
	/**
	 * Walks roundabout segments end point to start point. Each next way not yet visited is added,
	 * followed by everything reachable from it. A way whose end starts no roundabout returns only
	 * itself. Reaching an already visited way adds the current id and returns at once, leaving any
	 * remaining successors unwalked. visited is shared by the whole walk. Example: a→b→c where c's
	 * end starts nothing: gen(c) gives [c], gen(b) gives [c, c], and gen(a) gives [b, c, c].
	 */
	public List<BigDecimal> generateRoundabouts(
			Map<BigDecimal, TGDBWay> wayMap, BigDecimal wayId,
			List<BigDecimal> visited) {
		List<BigDecimal> rst = new ArrayList<BigDecimal>();
		visited.add(wayId);
		TGDBWay way = wayMap.get(wayId);
		TGDBPoint endPoint = way.getDoorRange().getEndShapePoint();
		if (!this.startRoundaboutMap.containsKey(endPoint)) {
			rst.add(wayId);
			return rst;
		} else {
			for (BigDecimal nxtWayId : this.startRoundaboutMap.get(endPoint)) {
				if (!visited.contains(nxtWayId)) {
					rst.add(nxtWayId);
					List<BigDecimal> subWayIds = generateRoundabouts(wayMap,
									nxtWayId, visited);
					rst.addAll(subWayIds);
				} else{
					rst.add(wayId);
					return rst;
				}
			}
			return rst;
		}
	}
	
	/**
	 * Start points that are also the end of some ramp are skipped. As a result, a closed loop of
	 * ramps with no head yields no pairs. Each way leaving a head point is paired with every
	 * terminal way its walk reaches.
	 */
	private void generateRamps(Map<BigDecimal, TGDBWay> wayMap) {
		// Both ramp maps must be non-empty; otherwise an error is logged and no ramp pairs are
		// added.
		if (MapUtils.isEmpty(this.startRampMap) || MapUtils.isEmpty(this.endRampMap)) {
			log4j.error("Can't generate ramp info due to the startRampMap or endRampMap is empty.");
			return;
		}
		
		// Only start from points that are not the end of another ramp
		for (Map.Entry<TGDBPoint, Set<BigDecimal>> startPoint2way : this.startRampMap.entrySet()){
			if (this.endRampMap.containsKey(startPoint2way.getKey())){
				continue;
			}
			TGDBPoint keyPoint = startPoint2way.getKey();
			for (BigDecimal way1Id : startPoint2way.getValue()) {
				List<BigDecimal> way2Ids = generateRamps(wayMap, way1Id, new ArrayList<BigDecimal>());
				for(BigDecimal way2Id : way2Ids){
					TGDBWay way2 = wayMap.get(way2Id);
					TGDBPoint endKeyPoint = way2.getDoorRange().getEndShapePoint();
					
					ramps.add(new TGDBRamp(way1Id, way2Id, keyPoint, endKeyPoint));
				}
			}
		}
	}

	/**
	 * Returns the terminal ways reachable from wayId, meaning ways whose end point starts no ramp;
	 * a terminal wayId returns itself. Unlike the roundabout walk, intermediate ids are not
	 * included. Example: a ends where b starts, and c and d both start at b's end and are
	 * terminal. gen(a) calls gen(b), which returns [c, d], so generateRamps records (a, c) and (a,
	 * d). Reaching a visited way returns the current id plus what was collected so far.
	 */
	public List<BigDecimal> generateRamps(Map<BigDecimal, TGDBWay> wayMap, BigDecimal wayId, List<BigDecimal> visited){
		List<BigDecimal> rst = new ArrayList<BigDecimal>();
		visited.add(wayId);
		TGDBWay way = wayMap.get(wayId);
		TGDBPoint endPoint = way.getDoorRange().getEndShapePoint();
		if(!this.startRampMap.containsKey(endPoint)){
			rst.add(wayId);
			return rst;
		}
		else{
			for (BigDecimal nxtWayId : this.startRampMap.get(endPoint)) {
				if (!visited.contains(nxtWayId)) {
					List<BigDecimal> subWayIds = generateRamps(wayMap, nxtWayId, visited);
					rst.addAll(subWayIds);
				} else {
					rst.add(wayId);
					return rst;
				}
			}
			return rst;
		}
	}

	
	/**
	 * Adds salvage city and locality admin centers of the given way.
	 * 
	 * @return the given salvage admin center map
	 */
	private Map<BigDecimal, TGDBAdminCenter> insertAdminCenter(
			Map<BigDecimal, TGDBAdminCenter> salvageAdminCenters,TGDBWay way) {
		// if no admin in current way, return immediately
		
		TGDBFlatAdmins admins = way.getFlatAdmins();
		// A way with no flat admins, no door range or no shape points adds nothing, and the map is
		// returned unchanged.
		if (admins == null) 
			return salvageAdminCenters;
		
		if (way.getDoorRange() == null) 
			return salvageAdminCenters;
		
		List<TGDBPoint> shapePoints = way.getDoorRange().getShapePoints();
		if (CollectionUtils.isEmpty(shapePoints)) 
			return salvageAdminCenters;

		// The first shape point of the door range becomes the location of every salvage center
		// this way creates.
		GeoCode geoCode = shapePoints.get(0).getPoint();
		// Add city (adminLevel 4) for current way
		addSalvageAdminCenter(salvageAdminCenters, admins, geoCode, 4, way);
		// Add locality (adminLevel 5) for current way
		addSalvageAdminCenter(salvageAdminCenters, admins, geoCode, 5, way);

		return salvageAdminCenters;
		
	}
	
	/**
	 * For each admin name at splitAdminLevel whose level maps to a numeric vendor key in the
	 * country's admin rule, creates a left center and a right center keyed by the side ids. Ids
	 * already in the map are skipped, so the first way to reach an id decides its names, postal
	 * code and point.
	 */
	private void addSalvageAdminCenter(Map<BigDecimal, TGDBAdminCenter> salvageAdminCenters, TGDBFlatAdmins admins,
			GeoCode geoCode, int splitAdminLevel, TGDBWay way) {
		List<TnGeoAdminName> adminNames = admins.getAdminNames(splitAdminLevel);
		for (TnGeoAdminName adminName : adminNames) {
			// Make sure we only add city or locality salvage object
			// which exists in admin rule
			AdminRuleUnit adminRuleUnit = ConfigurationReader.getInstance().getAdminRuleUnit(way.getCountry(),
					DataSet.HERE);
			// A missing admin rule ends the whole method, not just this name. The same rule is
			// looked up again for every name.
			if (adminRuleUnit == null) {
				log4j.error("Can't get admin rule unit. Way id : " + way.getHeader().getHeadId());
				return;
			}
			String vendorKey;
			// Sub level 0 uses the main display level and other sub levels use the display level,
			// lowercased before lookup. A blank or non-numeric key skips the name.
			if (adminName.getAdminLevel().getSubLevel() == 0) {
				vendorKey = adminRuleUnit.getVendorKey(adminName.getAdminLevel().getMainDisplayLevel().toLowerCase());
			} else {
				vendorKey = adminRuleUnit.getVendorKey(adminName.getAdminLevel().getDisplayLevel().toLowerCase());
			}
			if (StringUtils.isBlank(vendorKey) || !StringUtils.isNumeric(vendorKey)) {
				continue;
			}
			
			// Add left admin center
			BigDecimal leftId = adminName.getLeftId();
			BigDecimal rightId = adminName.getRightId();
			// A left center is created only when leftId is non-null and not already in the map.
			if (leftId != null && !salvageAdminCenters.containsKey(leftId)) {
				TGDBAdminCenter adminCenter = new TGDBAdminCenter();

				// Set data required by process
				TnGeoDataHeader dataHeader = new TnGeoDataHeader();
				dataHeader.setHeadId(leftId);
				adminCenter.setHeader(dataHeader);

				// Get close admin level names
				TGDBFlatAdmins flatAdmins = new TGDBFlatAdmins();
				// Example with splitAdminLevel 5: level 5 holds only the left split of this admin
				// name, while levels 4 down to 1 hold the left splits of all the way's names at
				// those levels. Null splits are dropped, so some levels may get an empty list.
				for (int currentLevel = splitAdminLevel; currentLevel > 0; currentLevel--) {
					if (currentLevel == splitAdminLevel) {
						List<TnGeoAdminName> leftNames = new ArrayList<TnGeoAdminName>();
						TnGeoAdminName leftAdminName = TnGeoAdminNameUtils.splitBySide(adminName, TGDBSide.LEFT);
						if (leftAdminName != null) {
							leftNames.add(leftAdminName);
						}
						flatAdmins.addAdminNames(leftNames, currentLevel);
					} else {
						List<TnGeoAdminName> adminNameTmps = admins.getAdminNames(currentLevel);
						List<TnGeoAdminName> leftNamesTmp = new ArrayList<TnGeoAdminName>();
						for (TnGeoAdminName adminNTmp : adminNameTmps) {
							TnGeoAdminName adminNameLeftTmp = TnGeoAdminNameUtils.splitBySide(adminNTmp, TGDBSide.LEFT);
							if (adminNameLeftTmp != null) {
								leftNamesTmp.add(adminNameLeftTmp);
							}
						}
						flatAdmins.addAdminNames(leftNamesTmp, currentLevel);
					}
				}
				adminCenter.setFlatAdmins(flatAdmins);

				// Set left postal code
				adminCenter.setPostalCode(way.getLeftPS());
				// Level 4 gives the salvage city type and mask; any other level, here 5, gives the
				// locality ones.
				adminCenter.setAdminType(splitAdminLevel == 4 ? TnGeoAdminType.SALVAGE_CITY
						: TnGeoAdminType.SALVAGE_LOCALITY);
				adminCenter.setMaskValue(splitAdminLevel == 4 ? TGDBMaskCode.SALVAGE_CITY_FROM_ADDR.getCode()
						: TGDBMaskCode.SALVAGE_LOCALITY_FROM_ADDR.getCode());

				// Set left names
				List leftNames = adminName.getLeftNames();
				// The side's names are divided by type into official (ON) and alternative (AN)
				// lists.
				List leftOfficials = TGDBAttributeNameUtils.getNamesByType(leftNames, TGDBNameType.ON);
				List leftAlternatives = TGDBAttributeNameUtils
						.getNamesByType(leftNames, TGDBNameType.AN);
				adminCenter.setOfficialNames(leftOfficials);
				adminCenter.setAlternativeName(leftAlternatives);

				// Set point
				adminCenter.setPoint(geoCode);

				salvageAdminCenters.put(leftId, adminCenter);
			}

			// Add right admin center
			if (rightId != null && !BigDecimalUtils.equals(rightId, leftId) && !salvageAdminCenters.containsKey(rightId)) {
				// This is the mirror of the left branch, using RIGHT splits, the right postal code
				// and the right names. It runs only when rightId differs from leftId by
				// BigDecimalUtils.equals, so a name with the same id on both sides yields just the
				// left center.
				TGDBAdminCenter adminCenter = new TGDBAdminCenter();

				// Set data required by process
				TnGeoDataHeader dataHeader = new TnGeoDataHeader();
				dataHeader.setHeadId(rightId);
				adminCenter.setHeader(dataHeader);

				// Get close admin level names
				TGDBFlatAdmins flatAdmins = new TGDBFlatAdmins();
				for (int currentLevel = splitAdminLevel; currentLevel > 0; currentLevel--) {
					if (currentLevel == splitAdminLevel) {
						List<TnGeoAdminName> rightNames = new ArrayList<TnGeoAdminName>();
						TnGeoAdminName rightAdminName = TnGeoAdminNameUtils.splitBySide(adminName, TGDBSide.RIGHT);
						if (rightAdminName != null) {
							rightNames.add(rightAdminName);
						}
						flatAdmins.addAdminNames(rightNames, currentLevel);
					} else {
						List<TnGeoAdminName> adminNameTmps = admins.getAdminNames(currentLevel);
						List<TnGeoAdminName> rightNamesTmp = new ArrayList<TnGeoAdminName>();
						for (TnGeoAdminName adminNTmp : adminNameTmps) {
							TnGeoAdminName adminNameRightTmp = TnGeoAdminNameUtils.splitBySide(adminNTmp, TGDBSide.RIGHT);
							if (adminNameRightTmp != null) {
								rightNamesTmp.add(adminNameRightTmp);
							}
						}
						flatAdmins.addAdminNames(rightNamesTmp, currentLevel);
					}
				}
				adminCenter.setFlatAdmins(flatAdmins);
				
				// Set right postal code
				adminCenter.setPostalCode(way.getRightPS());
				adminCenter.setAdminType(splitAdminLevel == 4 ? TnGeoAdminType.SALVAGE_CITY
						: TnGeoAdminType.SALVAGE_LOCALITY);
				adminCenter.setMaskValue(splitAdminLevel == 4 ? TGDBMaskCode.SALVAGE_CITY_FROM_ADDR.getCode()
						: TGDBMaskCode.SALVAGE_LOCALITY_FROM_ADDR.getCode());
				
				// Set right names
				List rightNames = adminName.getRightNames();
				List rightOfficials = TGDBAttributeNameUtils.getNamesByType(rightNames, TGDBNameType.ON);
				List rightAlternatives = TGDBAttributeNameUtils.getNamesByType(rightNames,
						TGDBNameType.AN);
				adminCenter.setOfficialNames(rightOfficials);
				adminCenter.setAlternativeName(rightAlternatives);

				// Set point
				adminCenter.setPoint(geoCode);

				salvageAdminCenters.put(rightId, adminCenter);
			}
		}
	}
	
	/**
	 * Returns the live map, not a copy, so a later close empties what the caller holds.
	 */
	public Map<TGDBPoint, Set<BigDecimal>> getPointWaysMap() {
		return this.pointWaysMap;
	}

	/**
	 * Returns the live list; pairs from both ramp and roundabout chaining accumulate here.
	 */
	public List<TGDBRamp> getRamps() {
		return this.ramps;
	}

	/**
	 * Empties the ramp maps, the ramp list and the point map. Any list or map obtained earlier
	 * from the getters becomes empty too.
	 */
	public void close() {
		startRampMap.clear();
		endRampMap.clear();
		ramps.clear();
		pointWaysMap.clear();
	}

}
