/*
 * Loads every relation row whose hstore tags carry the country's ISO3 code under "iso" and
 * converts each row with the injected retriever. It hands two maps keyed by header id to
 * GlobalMemoryData: one with all relations, and one with only those whose logic level equals the
 * country's configured build level. It then localizes the relations for the tracker's current
 * country. It records the row count, the converted count and the elapsed time in the
 * RELATION_LOADER block tracker. Errors are logged and reported as false rather than thrown.
 */
package com.fenvovel.search.geocoding.db.loader;

import com.fenvovel.search.geocoding.db.common.GlobalMemoryData;
import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.datatype.DataType;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBRelation;
import com.fenvovel.search.geocoding.db.exception.StumblingException;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;
import com.fenvovel.search.geocoding.db.localization.LocFactory;
import com.fenvovel.search.geocoding.db.localization.LocRuleEffect;
import com.fenvovel.search.geocoding.db.localization.Localization;
import com.fenvovel.search.geocoding.db.retrieve.ITGDBObjRetriever;
import com.fenvovel.search.geocoding.db.tracker.LogicBlockName;
import com.fenvovel.search.geocoding.db.tracker.ProcessTracker;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The relation loader from TGDB.
 */
public class TGDBRelationsLoader
{

    private static Logger log4j = Logger.getLogger(TGDBRelationsLoader.class);
    
    /**
     * Converts one result-set row into a relation; a null result is counted as read but not
     * stored.
     */
    private ITGDBObjRetriever retrieve = null;
    
    /**
     * The relation loader constructor method.
     *
     * @param retrieve
     */
    public TGDBRelationsLoader(ITGDBObjRetriever retrieve)
    {
        this.retrieve = retrieve;
    }
    
    /**
     * Load the relation from tgdb by country name
     * 
     * @param country The country name.
     * @return true if loaded successful otherwise return the false.
     */
    @SuppressWarnings("resource")
    public boolean load(TnGeoCountry country)
    {
        // A null country returns false before any connection or query is made; the no-argument
        // load depends on this.
        if(country == null)
        {
            return false;
        }
        
        log4j.info("Loading relations for country " + country.getIso3Name());
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        try
        {
            long startTime = System.currentTimeMillis();
            Connection conn = TGDBConnector.getInstance().getUniDBConnection();
            // The hstore @> operator keeps rows whose tags contain the pair iso => ISO3 name; for
            // ISO3 name DEU the condition reads tags @> '"iso" => "DEU"'::hstore.
            String sqlStr = "select * from " + DBConfiguration.getInstance().getUniDBCurrentSchema()
                                             + "." + "relations" 
                                             + " where tags @> '\"iso\" => \"" 
                                             + country.getIso3Name() 
                                             + "\"'::hstore;";
            log4j.info(sqlStr);
            pstmt = conn.prepareStatement(sqlStr);
            rs = pstmt.executeQuery();
            int totalCnt = 0;
            int count = 0;

            Map<BigDecimal, TGDBRelation> relationMap = 
                            new HashMap<BigDecimal, TGDBRelation>();
            Map<BigDecimal, TGDBRelation> unitJobAreaMap = 
                            new HashMap<BigDecimal, TGDBRelation>();
            
            while(rs.next())
            {
                if(totalCnt % 100 == 0)
                {
                    System.out.print("Loading relations " + totalCnt + "\r");
                }
                totalCnt ++;
                TGDBRelation relationObj = (TGDBRelation) retrieve.retrieve(rs);
                if(relationObj != null)
                {
                    count ++;
                    // The build-level comparison ignores case, and a matching relation goes into
                    // both maps.
                    if(DBConfiguration.getInstance().getBuildLevel(country).
                                equalsIgnoreCase(relationObj.getLogicLevel()))
                    {
                        unitJobAreaMap.put(relationObj.getHeader().getHeadId(), relationObj);
                    }
                    // A later row with the same header id replaces the earlier one in each map.
                    relationMap.put(relationObj.getHeader().getHeadId(), relationObj);
                }
            }
            
            // GlobalMemoryData receives both maps before localization runs on relationMap's
            // values.
            GlobalMemoryData.getInstance().setRelationMap(relationMap);
            GlobalMemoryData.getInstance().setUnitJobArea(unitJobAreaMap);

            // endTime is taken before localization, so the logged and tracked elapsed time
            // excludes it.
            long endTime = System.currentTimeMillis();
            log4j.info("Loaded relations successfully. "
                    + totalCnt
                    + " records have been loaded, " 
                    + " elapsed "
                    + (endTime - startTime)
                    + " ms");

            Localization localize = LocFactory.getInstance().getLocalizations(
                                ProcessTracker.getInstance().getCurrentCountry());
            if(localize != null)
            {
                log4j.info("Localization for country " + 
                        ProcessTracker.getInstance().getCurrentCountry().getIso3Name());
                localize.localize(relationMap.values(), DataType.TGDB, LocRuleEffect.Type.RELATIONS);
            }
            
            // Input counts every row read, and output counts only rows the retriever converted;
            // for example, 120 rows with 3 null conversions give 120 and 117.
            ProcessTracker.getInstance().getCurrentTracker().
                getBlockTracker(LogicBlockName.RELATION_LOADER).addInput(totalCnt);
            ProcessTracker.getInstance().getCurrentTracker().
                getBlockTracker(LogicBlockName.RELATION_LOADER).addOutput(count);
            ProcessTracker.getInstance().getCurrentTracker().
                getBlockTracker(LogicBlockName.RELATION_LOADER).addElapsed(endTime - startTime);
            
            return true;
        } 
        catch (SQLException e)
        {
            log4j.error("Can't load relations successfully." + e.getMessage(), e);
            return false;
        }
        catch (StumblingException ex)
        {
                log4j.error(ex.getMessage());
                return false;
        }
        catch(Exception exce)
        {
            log4j.error("Can't load relations successfully." + exce.getMessage(), exce);
            return false;
        }
        finally
        {
            // Close failures are logged with their stack trace and do not change the returned
            // value.
            try 
            {
                if(rs != null) rs.close();
                if(pstmt != null) pstmt.close();
            } 
            catch (SQLException e) 
            {
                log4j.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Load without a country; always returns false.
     * 
     * @return false
     */
    public boolean load()
    {
        // Passing null takes the early return, so no query runs and no tracker count is added.
        return load(null);        
    }

}
