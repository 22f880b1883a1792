/*
 * Loads the admin centers of one country from the database and converts each row with the injected
 * retriever. For countries listed as supporting salvage admin centers, it also adds extra centers
 * built from matching level-4 and level-5 admin names, and centers from the salvage map held by
 * the current ProcessTracker tracker. Centers salvaged from names are deduplicated by relation id,
 * then localized together with the retrieved ones. Centers salvaged from ways are appended
 * afterwards and skip localization. The tracker's current country and salvage map must be set
 * before load runs.
 */
package com.fenvovel.search.geocoding.db.loader;

import com.fenvovel.search.geocoding.db.common.TGDBStatement;
import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.datatype.DataType;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAdminCenter;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBFlatAdmins;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBMaskCode;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBNameType;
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
import com.fenvovel.search.geocoding.db.utils.TGDBAttributeNameUtils;
import com.fenvovel.search.geocoding.db.utils.TnGeoAdminNameUtils;
import com.fenvovel.search.geocoding.db.utils.TnGeoCollectionUtils;
import com.fenvovel.search.geocoding.db.utils.TnGeoMapUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.Logger;

public class TGDBCityCenterLoader extends TGDBNodesLoader
{
    private static Logger log4j = Logger.getLogger(TGDBCityCenterLoader.class);
    /**
     * Turns one result-set row into an admin center; a null return means the row contributes
     * nothing to the list.
     */
    private ITGDBObjRetriever retrieve  = null;
        
    /**
     * The city center Loader
     * 
     * @param retrieve The retriever
     */
    public TGDBCityCenterLoader(ITGDBObjRetriever retrieve)
    {
        this.retrieve = retrieve;
    }
    
    /**
     * Read the city center specified by country name
     * 
     * @param country
     * @return The city center list, or null on SQL, connection, parsing or stumbling errors
     */
    public List<TGDBAdminCenter> load(TnGeoCountry country)
    {
        log4j.info("Loading city centers by country " + country.getIso3Name());
        // The query text comes from TGDBStatement using the configured schema and is prepared
        // without bound parameters.
        String sqlStr = TGDBStatement.selectCityCenter(country,
                                        DBConfiguration.getInstance().getUniDBCurrentSchema());
        
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        List<TGDBAdminCenter> cityCenterList = new ArrayList<TGDBAdminCenter>();
        Map<BigDecimal, TGDBAdminCenter> cityMap = new HashMap<BigDecimal, TGDBAdminCenter>();
        Set<BigDecimal> cityCenterIds = new HashSet<BigDecimal>();
        try
        {
            long startTime = System.currentTimeMillis();
            pstmt = TGDBConnector.getInstance().getUniDBConnection().prepareStatement(sqlStr);
            rs = pstmt.executeQuery();
            int totalCnt = 0;
            int salvageCityCenterCount = 0;
            while(rs.next())
            {
                // Progress prints before the increment, so it fires on rows 0, 100, 200 and so on,
                // and the carriage return keeps it on one console line.
                if(totalCnt % 100 == 0)
                {
                    System.out.print("Loading city center " + totalCnt + "\r");
                }
                totalCnt ++;

                // Every row counts toward totalCnt, but only non-null centers reach the list, so
                // the logged record count can differ from the number of retrieved centers.
                TGDBAdminCenter cityCenter = (TGDBAdminCenter) retrieve.retrieve(rs);
                if(cityCenter != null)
                {
                    cityCenterList.add(cityCenter);
                    // Records the relation ids of retrieved centers so that salvaged candidates
                    // sharing any of them are dropped below.
                    cityCenterIds.addAll(cityCenter.getPresentRelationIDs());
                    
                    // Salvage extra city centers from the admin names of this center
                    if (DBConfiguration.getInstance().getCountriesSupportSalvageAdminCenter().contains(country))
                    {
                        // Salvage runs per retrieved center, so the duplicate checks only see ids
                        // collected from earlier rows and earlier candidates; which center
                        // survives a clash depends on row order.
                        List<TGDBAdminCenter> cityCenters = generateSalvageCityCenter(cityCenter);
                        if (!CollectionUtils.isNotEmpty(cityCenters))
                    {
                            continue;
                    }
    
                        for (TGDBAdminCenter centerTmp : cityCenters)
                        {
                            // Drops a candidate if any of its relation ids already belongs to a
                            // retrieved center or an accepted salvaged one.
                            if (TnGeoCollectionUtils.containAny(cityCenterIds, centerTmp.getPresentRelationIDs()))
                            {
                        continue;
                            }
                            
                            // Also drops a candidate whose first relation id is already a key in
                            // cityMap.
                            if (cityMap.containsKey(centerTmp.getPresentRelationIDs().get(0)))
                            {
                                continue;
                            }
                            
                            TnGeoMapUtils.put(cityMap, centerTmp.getPresentRelationIDs(), centerTmp);
                            // Ids of accepted candidates join cityCenterIds, so a later candidate
                            // sharing any of them is caught by the first check.
                            cityCenterIds.addAll(centerTmp.getPresentRelationIDs());
                            salvageCityCenterCount++;
                        }
                    }
                }
            }
            // Centers salvaged from names are appended after all retrieved ones, so the
            // localization step below covers both.
            cityCenterList.addAll(cityMap.values());

            // Localization is chosen by the tracker's current country, not the country argument; a
            // null result means there are no rules and the step is skipped.
            Localization localize = LocFactory.getInstance().getLocalizations(
                                ProcessTracker.getInstance().getCurrentCountry());
            if(localize != null)
        {
            log4j.info("Localization for country " + 
                    ProcessTracker.getInstance().getCurrentCountry().getIso3Name());
            localize.localize(cityCenterList, DataType.TGDB, LocRuleEffect.Type.ADMIN_CENTER);
            }

            log4j.info("The amount of salvage city centers from admin center: " + salvageCityCenterCount);
            // Centers salvaged from ways come from the tracker map and are added after
            // localization, so no localization rule is applied to them.
            if (DBConfiguration.getInstance().getCountriesSupportSalvageAdminCenter().contains(country))
            {
                int realAdminCenterCount = 0;
                for (Entry<BigDecimal, TGDBAdminCenter> entry : ProcessTracker.getInstance().getCurrentTracker().getSalvageAdminCenterMap()
                        .entrySet())
                {
                    // A way-salvaged center is used only when its map key is not an id already
                    // collected. For example, with collected ids {10, 11} and map keys {11, 12},
                    // only the center keyed 12 is added and realAdminCenterCount becomes 1.
                    if (!cityCenterIds.contains(entry.getKey()))
                    {
                        cityCenterList.add(entry.getValue());
                        realAdminCenterCount++;
                    }
                }
                
                log4j.info("The amount of salvage admin centers from ways: " 
                                        + ProcessTracker.getInstance().getCurrentTracker().getSalvageAdminCenterMap().size()
                                        + ". And " + realAdminCenterCount + " have been used for admin centers");
            }
            

            long endTime = System.currentTimeMillis();
            log4j.info("Loaded city center successfully."
                    + totalCnt
                    + " records have been loaded, " 
                    + " elapsed "
                    + (endTime - startTime)
                    + " ms");

            // Input and output both record the final list size, including every salvaged center,
            // not the raw row count.
            ProcessTracker.getInstance().getCurrentTracker().getBlockTracker(LogicBlockName.ADMIN_CENTER_LOADER).
                                                                                        addInput(cityCenterList.size());
            ProcessTracker.getInstance().getCurrentTracker().getBlockTracker(LogicBlockName.ADMIN_CENTER_LOADER).
                                                                                        addOutput(cityCenterList.size());
            
            return cityCenterList;
        }
        catch (SQLException e)
        {
            log4j.error("Loaded city center failed. " + e.getMessage());
            return null;
        }
        catch (DBConnectionException ex)
        {
            log4j.error("Loaded city center failed. ");
            return null;
        } 
        catch (StumblingException ex)
        {
            log4j.error(ex.getMessage());
            return null;
        }
        catch(RecordParsingException exce)
        {
            log4j.error(exce);
            return null;
        }
        finally
        {
            // Closes the result set before its statement; a close failure is only logged and does
            // not change the returned value.
            try 
            {
                if(rs != null) rs.close();
                if(pstmt != null) pstmt.close();
            } 
            catch (SQLException e) 
            {
                log4j.error(e.getMessage());
            }
        }
    }

    /**
     * Builds salvage city centers for a locality center whose level-4 admin names match its
     * level-5 names according to TnGeoAdminNameUtils.haveSameNames. Each matching pair yields a
     * center identified by the level-4 name's left id. It takes official and alternative names
     * filtered from that name's left names, admin levels 4 down to 1, and the source's postal code
     * and point. For example, level-4 names [X] and level-5 names [X, Y], with X matching, give
     * one center; a level-4 name matching two level-5 names yields two centers with the same id,
     * which load then deduplicates. Non-locality centers and centers without level-4 names yield
     * an empty list.
     */
    private List<TGDBAdminCenter> generateSalvageCityCenter(TGDBAdminCenter tgdbAdminCenter)
    {
        List<TGDBAdminCenter> cityCenterList = new ArrayList<TGDBAdminCenter>();
        if (!TnGeoAdminType.LOCALITY.equals(tgdbAdminCenter.getAdminType()))
        {
            return cityCenterList;
        }
        
        List<TnGeoAdminName> adminOneNames = tgdbAdminCenter.getFlatAdmins().getAdminNames(4);
        if (!CollectionUtils.isEmpty(adminOneNames))
        {
            List<TnGeoAdminName> localityNames = tgdbAdminCenter.getFlatAdmins().getAdminNames(5);
            // A locality center without level-5 names is logged as an error and yields an empty
            // list.
            if (CollectionUtils.isEmpty(localityNames))
            {
                log4j.error("The locality is empty of locality center. " + tgdbAdminCenter.getHeader().getHeadId());
                return cityCenterList;
            }
            
            for (TnGeoAdminName adminOneName : adminOneNames)
            {
                for (TnGeoAdminName localityName : localityNames)
                {
                    if (TnGeoAdminNameUtils.haveSameNames(adminOneName, localityName))
                    {
                        TGDBAdminCenter newAdminCenter = new TGDBAdminCenter();
                        
                        TnGeoDataHeader header = new TnGeoDataHeader();
                        header.setHeadId(adminOneName.getLeftId());
                        newAdminCenter.setHeader(header);
                        
                        newAdminCenter.setOfficialNames(TGDBAttributeNameUtils.getNamesByType(adminOneName.getLeftNames(), TGDBNameType.ON));
                        newAdminCenter.setAlternativeName(TGDBAttributeNameUtils.getNamesByType(adminOneName.getLeftNames(), TGDBNameType.AN));
                        
                        TGDBFlatAdmins newFlatAdmins = new TGDBFlatAdmins();
                        // Only levels 4 to 1 are copied; the source's level-5 names are left out
                        // of the new center.
                        newFlatAdmins.addAdminNames(tgdbAdminCenter.getFlatAdmins().getAdminNames(4), 4);
                        newFlatAdmins.addAdminNames(tgdbAdminCenter.getFlatAdmins().getAdminNames(3), 3);
                        newFlatAdmins.addAdminNames(tgdbAdminCenter.getFlatAdmins().getAdminNames(2), 2);
                        newFlatAdmins.addAdminNames(tgdbAdminCenter.getFlatAdmins().getAdminNames(1), 1);
                        
                        newAdminCenter.setFlatAdmins(newFlatAdmins);
                        newAdminCenter.setPostalCode(tgdbAdminCenter.getPostalCode());
                        newAdminCenter.setPoint(tgdbAdminCenter.getPoint());
                        newAdminCenter.setAdminType(TnGeoAdminType.SALVAGE_CITY);
                        // The SALVAGE_CITY type and the SALVAGE_CITY_FROM_ADMIN mask mark the
                        // center as salvaged from admin names.
                        newAdminCenter.setMaskValue(TGDBMaskCode.SALVAGE_CITY_FROM_ADMIN.getCode());
                        // The relation id equals the header id, and load deduplicates on this id.
                        newAdminCenter.setPresentRelationIDs(adminOneName.getLeftId());
                        
                        cityCenterList.add(newAdminCenter);
                    }
                }
            }
        }
        return cityCenterList;
    }

}
