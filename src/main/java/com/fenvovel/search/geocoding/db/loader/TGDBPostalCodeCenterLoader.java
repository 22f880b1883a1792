/*
 * Loads postal code centers for a country from the shared UniDB connection and returns them as a
 * list of TGDBAdminCenter objects. load builds the SELECT text, either for the whole country or
 * narrowed by a postal code id and the country's build level. It runs the query and hands each row
 * to the injected retriever, keeping the non-null results. The collected list is then localized
 * for the country that ProcessTracker currently holds. On a caught database, connection, parsing
 * or retriever failure, the rows gathered so far are returned without localization.
 */
package com.fenvovel.search.geocoding.db.loader;

import com.fenvovel.search.geocoding.db.common.TGDBStatement;
import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.datatype.DataType;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAdminCenter;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.exception.RecordParsingException;
import com.fenvovel.search.geocoding.db.exception.StumblingException;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;
import com.fenvovel.search.geocoding.db.localization.LocFactory;
import com.fenvovel.search.geocoding.db.localization.LocRuleEffect;
import com.fenvovel.search.geocoding.db.localization.Localization;
import com.fenvovel.search.geocoding.db.retrieve.ITGDBObjRetriever;
import com.fenvovel.search.geocoding.db.tracker.ProcessTracker;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class TGDBPostalCodeCenterLoader extends TGDBNodesLoader
{
    private static Logger log4j = Logger.getLogger(TGDBPostalCodeCenterLoader.class);
    /**
     * Turns one result-set row into a record; it must return TGDBAdminCenter or null, since each
     * result is cast to that type.
     */
    private ITGDBObjRetriever retrieve  = null;
    
    /**
     * The zip or postal code center Loader
     * 
     * @param retrieve
     */
    public TGDBPostalCodeCenterLoader(ITGDBObjRetriever retrieve)
    {
        this.retrieve = retrieve;
    }
    
    /**
     * Read the zip center specified by country name
     * 
     * @param country
     * @return The zip center list
     */
    public List<TGDBAdminCenter> load(TnGeoCountry country)
    {
        // Passing a null id selects the whole-country query.
        return load(country, null);
    }
    /**
     * Read the zip center specified by country name
     * 
     * @param country
     * @return The zip center list
     */
    public List<TGDBAdminCenter> load(TnGeoCountry country, BigDecimal zipId)
    {
        log4j.info("Loading postal code centers by country " + country.getIso3Name());
        String sqlStr = null;
        if(zipId == null)
        {
            sqlStr = TGDBStatement.selectPostalCodeCenter(country,
                                            DBConfiguration.getInstance().getUniDBCurrentSchema());
        }
        else
        {
            // Only the narrowed query needs the country's build level.
            String logicLevel = DBConfiguration.getInstance().
                                                getBuildLevel(country);
            sqlStr = TGDBStatement.selectPostalCodeCenter(country,
                                            DBConfiguration.getInstance().getUniDBCurrentSchema(),
                                            logicLevel, zipId);
        }
        
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        List<TGDBAdminCenter> zipCenterList = new ArrayList<TGDBAdminCenter>();
        try
        {
            long startTime = System.currentTimeMillis();
            pstmt = TGDBConnector.getInstance().getUniDBConnection().prepareStatement(sqlStr);
            // Makes the driver fetch rows in batches of 1000 rather than its default size.
            pstmt.setFetchSize(1000);
            rs = pstmt.executeQuery();
            int totalCnt = 0;
            while(rs.next())
            {
                // Progress is printed before the count is incremented, so 250 rows print 0, 100
                // and 200, and the carriage return overwrites the same console line.
                if(totalCnt % 100 == 0)
                {
                    System.out.print("Loading zip center " + totalCnt + "\r");
                }
                totalCnt ++;
                
                // totalCnt counts every row read, including rows for which the retriever returned
                // null, so the logged count can exceed the list size.
                TGDBAdminCenter zipCenter = (TGDBAdminCenter) retrieve.retrieve(rs);
                if(zipCenter != null)
                    zipCenterList.add(zipCenter);
            }

            // The localization rules come from ProcessTracker's current country, not the country
            // argument, so the two should agree when this runs.
            Localization localize = LocFactory.getInstance().getLocalizations(
                                ProcessTracker.getInstance().getCurrentCountry());
            if(localize != null)
            {
                log4j.info("Localization for country " + 
                        ProcessTracker.getInstance().getCurrentCountry().getIso3Name());
                localize.localize(zipCenterList, DataType.TGDB, LocRuleEffect.Type.ADMIN_CENTER);
            }
            

            long endTime = System.currentTimeMillis();
            log4j.info("Loaded zip center successfully."
                    + totalCnt
                    + " records have been loaded, " 
                    + " elapsed "
                    + (endTime - startTime)
                    + " ms");
            return zipCenterList;
        }
        catch (SQLException e)
        {
            // Each handler returns whatever was collected before the failure, possibly an empty
            // list, and the caller cannot tell this from a complete load.
            log4j.error("Loaded zip center failed. " + e.getMessage());
            return zipCenterList;
        }
        catch (DBConnectionException ex)
        {
            log4j.error("Loaded zip center failed. ");
            return zipCenterList;
        }
        catch (StumblingException ex)
        {
            log4j.error(ex.getMessage());
            return zipCenterList;
        }
        catch(RecordParsingException exce)
        {
            log4j.error(exce);
            return zipCenterList;
        }
        finally
        {
            // The result set is closed before its statement; the connection comes from the shared
            // connector and stays open.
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
    
}
