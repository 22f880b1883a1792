/*
 * Loads a country's admin centres from the current UniDB schema and splits them into state and
 * county lists, which later callers read through the getters. load runs the query built by
 * TGDBStatement and turns each row into a centre through the injected retriever. It keeps only
 * STATE and COUNTY centres, then applies the localisation rules for the tracker's current country.
 * Finally it records input and output counts in the process tracker. Every checked failure is
 * logged rather than thrown, so after an error the lists hold only what was collected before it.
 */
package com.fenvovel.search.geocoding.db.loader;

import com.fenvovel.search.geocoding.db.common.TGDBStatement;
import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.datatype.DataType;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAdminCenter;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminType;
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

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class TGDBAdminCenterLoader extends TGDBNodesLoader
{
    private static Logger log4j = Logger.getLogger(TGDBAdminCenterLoader.class);
    private ITGDBObjRetriever retrieve  = null;
    /**
     * These lists are filled by load and never cleared, so a second call appends to what the first
     * one left.
     */
    private List<TGDBAdminCenter> stateCenters = new ArrayList<TGDBAdminCenter>();
    private List<TGDBAdminCenter> countyCenters = new ArrayList<TGDBAdminCenter>();

    /**
     * The state and county center Loader
     * 
     * @param retrieve The retriever
     */
    public TGDBAdminCenterLoader(ITGDBObjRetriever retrieve)
    {
        this.retrieve = retrieve;
    }

    /**
     * Read the admin centers of the country and keep the state and county ones
     * 
     * @param country
     */
    public void load(TnGeoCountry country)
    {
        log4j.info("Loading admin centers by country " + country.getIso3Name());
        // The SQL depends on both the country and the schema currently configured in
        // DBConfiguration.
        String sqlStr = TGDBStatement.selectAdminCenter(country,
                                        DBConfiguration.getInstance().getUniDBCurrentSchema());

        ResultSet rs = null;
        PreparedStatement pstmt = null;
        try
        {
            long startTime = System.currentTimeMillis();
            // The connection comes from the TGDBConnector singleton and is not closed here;
            // finally closes only the statement and result set.
            pstmt = TGDBConnector.getInstance().getUniDBConnection().prepareStatement(sqlStr);
            rs = pstmt.executeQuery();
            int totalCnt = 0;
            while(rs.next())
            {
                // Progress is printed before the increment, at rows 0, 100, 200 and so on. The
                // "\r" rewrites the same console line.
                if(totalCnt % 100 == 0)
                {
                    System.out.print("Loading admin center " + totalCnt + "\r");
                }
                totalCnt ++;

                // the retriever types each center by the level of the relation it presents
                TGDBAdminCenter adminCenter = (TGDBAdminCenter) retrieve.retrieve(rs);
                // Skipped rows were already counted, so the tracker's input can exceed its output.
                if(adminCenter == null)
                {
                    continue;
                }
                // Centres of any other admin type are dropped, and calling equals on the constant
                // copes with a null type.
                if (TnGeoAdminType.STATE.equals(adminCenter.getAdminType()))
                {
                    stateCenters.add(adminCenter);
                }
                else if (TnGeoAdminType.COUNTY.equals(adminCenter.getAdminType()))
                {
                    countyCenters.add(adminCenter);
                }
            }

            // The rules are looked up for ProcessTracker's current country, not for the country
            // parameter.
            Localization localize = LocFactory.getInstance().getLocalizations(
                                ProcessTracker.getInstance().getCurrentCountry());
            // Null means no rules exist for the country, and the lists are left as loaded.
            if(localize != null)
            {
                log4j.info("Localization for country " + 
                        ProcessTracker.getInstance().getCurrentCountry().getIso3Name());
                localize.localize(stateCenters, DataType.TGDB, LocRuleEffect.Type.ADMIN_CENTER);
                localize.localize(countyCenters, DataType.TGDB, LocRuleEffect.Type.ADMIN_CENTER);
            }

            long endTime = System.currentTimeMillis();
            log4j.info("Loaded admin center successfully. "
                    + totalCnt
                    + " records have been loaded, "
                    + stateCenters.size() + " state centers and "
                    + countyCenters.size() + " county centers,"
                    + " elapsed "
                    + (endTime - startTime)
                    + " ms");

            // Example: 500 rows with 3 nulls, 40 states and 200 counties record input 500 and
            // output 240. These lines run only when no exception occurred.
            ProcessTracker.getInstance().getCurrentTracker().getBlockTracker(LogicBlockName.ADMIN_CENTER_LOADER).
                                                                                        addInput(totalCnt);
            ProcessTracker.getInstance().getCurrentTracker().getBlockTracker(LogicBlockName.ADMIN_CENTER_LOADER).
                                                                                        addOutput(stateCenters.size() + countyCenters.size());
        }
        catch (SQLException e)
        {
            // This is logged and not rethrown, so callers see only lists that are partly filled or
            // empty.
            log4j.error("Loaded admin center failed. " + e.getMessage());
        }
        catch (DBConnectionException ex)
        {
            log4j.error("Loaded admin center failed. ");
        }
        catch (StumblingException ex)
        {
            log4j.error(ex.getMessage());
        }
        catch(RecordParsingException exce)
        {
            log4j.error(exce);
        }
        finally
        {
            try 
            {
                // The result set is closed before the statement that produced it.
                if(rs != null) rs.close();
                if(pstmt != null) pstmt.close();
            } 
            catch (SQLException e) 
            {
                log4j.error(e.getMessage());
            }
        }
    }

    public List<TGDBAdminCenter> getStateCenter()
    {
        // This returns the live list, so changes made by callers affect the loader's state.
        return stateCenters;
    }

    public List<TGDBAdminCenter> getCountyCenters()
    {
        return countyCenters;
    }
}
