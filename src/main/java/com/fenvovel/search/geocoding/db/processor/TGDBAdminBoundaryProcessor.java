/*
 * Copies admin boundaries from the UniDB database into each configured country's admin center
 * table in the TGDB schema, then merges each row's outer and inner boundary into one geometry.
 * generateAdminBoundary drives a fixed order of steps. It reads UniDB ids stored in TGDB, ensures
 * admin_level indexes exist in UniDB, and creates a boundary view limited to those ids. Then it
 * adds boundary columns to TGDB and fills them from that view (China first by state, then by id).
 * Finally it merges the boundaries and, if configured, drops the array columns. Each step returns
 * false on failure, which ends the current country and, through process, all countries after it.
 * Both connections come from the TGDBConnector singleton.
 */
package com.fenvovel.search.geocoding.db.processor;

import com.fenvovel.search.geocoding.db.common.TGDBExecutor;
import com.fenvovel.search.geocoding.db.common.statement.TGTngeodbStatement;
import com.fenvovel.search.geocoding.db.configuration.AdminBoundaryLevelConfiguration;
import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBTableAttrIndex;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.exception.ProcessorInterruptionException;
import com.fenvovel.search.geocoding.db.exception.RecordParsingException;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;
import com.fenvovel.search.geocoding.db.retrieve.TnGeoGeomRetriever;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.postgis.PGgeometry;

/**
 * <p>
 * <code>TGDBAdminBoundaryProcessor</code> reads admin boundaries from the UniDB PostgreSQL DB, and updates them into
 * XXX_admin_center_compact.
 * </p>
 * 
 */
public class TGDBAdminBoundaryProcessor implements IDBProcessor
{
    private static Logger logger = Logger.getLogger(TGDBAdminBoundaryProcessor.class);

    /**
     * Column names read both from the UniDB boundary queries and from the TGDB rows during the
     * merge.
     */
    private static final String OUTER_BOUNDARY = "outer_boundary";
    private static final String INNER_BOUNDARY = "inner_boundary";
    /**
     * Key column names; getBoundaryArray uses them to choose whether a row is keyed by a numeric
     * id or by a state name.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_STATE = "state";

    /**
     * @see com.fenvovel.search.geocoding.db.processor.IDBProcessor#process()
     */
    @Override
    public void process() throws ProcessorInterruptionException
    {
        // Countries and both schema names all come from the DBConfiguration singleton.
        List<TnGeoCountry> countries = DBConfiguration.getInstance().getCountries();
        if (CollectionUtils.isEmpty(countries))
        {
            logger.error("No country code is specified.");
            return;
        }
        // Processing stops at the first country that fails. Countries without admin boundary
        // support return true and are skipped, not counted as failures.
        for (TnGeoCountry country : countries) {
            if (!generateAdminBoundary(country, DBConfiguration.getInstance().getUniDBCurrentSchema(), DBConfiguration.getInstance().getGeoCoderCurrentSchema())) {
                return;
            }
        }
    }

    /**
     * Get all required boundaries, and update into TGDB
     * 
     * @param country
     * @param schema UniDB schema
     * @param currentSchema TGDB schema
     */
    private boolean generateAdminBoundary(TnGeoCountry country, String schema, String currentSchema)
    {
        // Both connections are fetched before the support check. Either one is null when the
        // connector cannot provide it, and in that case the connector has already been closed.
        Connection unidbConn = getUniDBConnection();
        Connection tgdbConn = getTnGeoConnection();
        if (!DBConfiguration.getInstance().getCountriesSupportAdminBoundary().contains(country))
        {
            return true;
        }
        // These ids limit which UniDB boundaries enter the view. An empty list makes
        // createBoundaryView return false, ending the run.
        List<BigDecimal> ids = getUniDBIds(country, tgdbConn, currentSchema);
        if (!createIndex(unidbConn, schema))
        {
            return false;
        }

        // Create view
        if (!createBoundaryView(ids, unidbConn, country, schema))
        {
            return false;
        }

        logger.info("Adding boundary columns.\r");

        // The columns must exist before the updates below fill them. This fails, for example, when
        // the table already has the columns, and the country then stops.
        if (!TGDBExecutor.executeUpdate(tgdbConn, TGTngeodbStatement.addBoundaryToTgdbAdminCenter(country, currentSchema), false))
        {
            logger.error(country + "_admin_center_compact already have column outer_boundary or inner_boundary or outer_border or inner_border");
            return false;
        }
        // China additionally gets state boundaries before the regular ones.
        if (TnGeoCountry.CHINA.equals(country))
        {
            // State boundaries are keyed by name and written with createState true. The regular
            // ones that follow are keyed by id with createState false.
            List<AdminBoundary> arrays = getBoundaryArray(unidbConn, schema, KEY_STATE, TGTngeodbStatement.getCNStateBoundary(schema, country));
            if (!insertAdminBoundary(tgdbConn, country, arrays, currentSchema, true))
            {
                return false;
            }
            arrays = getBoundaryArray(unidbConn, schema, KEY_ID, TGTngeodbStatement.getAdminBoundary(schema, country));
            if (!insertAdminBoundary(tgdbConn, country, arrays, currentSchema, false))
            {
                return false;
            }
        }
        else
        {
            List<AdminBoundary> arrays = getBoundaryArray(unidbConn, schema, KEY_ID, TGTngeodbStatement.getAdminBoundary(schema, country));
            if (!insertAdminBoundary(tgdbConn, country, arrays, currentSchema, false))
            {
                return false;
            }
        }

        // The merge reads the arrays back from the TGDB table, so it must run after every insert
        // has finished.
        if (!mergeBoundary(tgdbConn, country, currentSchema))
        {
            return false;
        }
        // A failed drop is only logged, and the country still counts as successful.
        if (DBConfiguration.getInstance().cleanBoundaryArray())
        {
            if (!TGDBExecutor.executeUpdate(tgdbConn, TGTngeodbStatement.dropBoundaryArrayColumn(country, currentSchema), false))
            {
                logger.error("Can't drop column outer_boundary and inner_boundary");
            }
        }
        return true;
    }

    /**
     * Issues one update per boundary and stops at the first one that fails. An empty list is
     * treated as failure, so a country whose query returned no boundaries halts processing.
     */
    private boolean insertAdminBoundary(Connection tgdbConnection, TnGeoCountry country, List<AdminBoundary> boundaries, String schema, boolean createState)
    {
        if (CollectionUtils.isEmpty(boundaries))
        {
            return false;
        }
        for (AdminBoundary boundary : boundaries) {
            if (!TGDBExecutor.executeUpdate(tgdbConnection, TGTngeodbStatement.updateBoundaryOfTgdbAdminCenter(country, boundary, schema, createState), false))
            {
                logger.error("Can't generate outer_boundary and inner_boundary for " + country + "_admin_center_compact ");
                return false;
            }
        }
        return true;
    }

    /**
     * Merges the inner_boundary and outer_boundary of each admin center into one geometry and updates it.
     */
    private boolean mergeBoundary(Connection tgdbConnection, TnGeoCountry country, String schema)
    {
        logger.info("Starting merging admin boundary.\r");
        long start = System.currentTimeMillis();
        int count = 0;
        ResultSet rs = null;
        PreparedStatement ps = null;
        try
        {
            ps = tgdbConnection.prepareStatement(TGTngeodbStatement.getAdminBoundaryOfTgdbAdminCenter(country, schema));
            // Hints the driver to fetch 1000 rows per round trip instead of loading the whole
            // result at once.
            ps.setFetchSize(1000);
            rs = ps.executeQuery();
            while (rs.next())
            {
                PGgeometry outerBoundaryGeometry = null;
                PGgeometry innerBoundaryGeometry = null;
                PGgeometry adminGeometry = null;
                BigDecimal id = rs.getBigDecimal(TGDBTableAttrIndex.Common.ID.getIndex());
                outerBoundaryGeometry = TnGeoGeomRetriever.retrieveBoundary(rs, id, OUTER_BOUNDARY);
                innerBoundaryGeometry = TnGeoGeomRetriever.retrieveBoundary(rs, id, INNER_BOUNDARY);
                if (outerBoundaryGeometry == null)
                {
                    continue;
                }
                if (!TGDBExecutor.executeUpdate(tgdbConnection,
                        TGTngeodbStatement.mergeBoundaryForTgdbAdminCenter(country, schema, outerBoundaryGeometry, innerBoundaryGeometry, id), false))
                {
                    logger.error("Can't merge boundary, admin center id is " + id);
                    continue;
                }
                count++;
            }
        }
        catch (RecordParsingException e)
        {
            e.printStackTrace();
            return false;
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            try
            {
                if (ps != null)
                {
                    ps.close();
                }
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        logger.info("Merge admin boundary : " + count + "\r");

        // Integer division truncates, e.g. 2500 ms logs "2 seconds". createIndex divides by
        // 1000.00 and would log 2.5.
        logger.info("Merge boundary successfully, cost is " + (System.currentTimeMillis() - start) / 1000 + " seconds");
        return true;
    }

    /**
     * keyType decides whether the key column is read as a BigDecimal (id) or a String (state). Any
     * other keyType adds no rows. On an SQLException the rows read so far are returned, and an
     * empty result then makes insertAdminBoundary fail.
     */
    private List<AdminBoundary> getBoundaryArray(Connection unidbConn, String schema, String keyType, String sql)
    {
        ResultSet rs = null;
        PreparedStatement ps = null;
        List<AdminBoundary> arrays = new ArrayList<>();
        try
        {
            ps = unidbConn.prepareStatement(sql);
            ps.setFetchSize(1000);
            rs = ps.executeQuery();
            while (rs.next())
            {
                Array outArray = rs.getArray(OUTER_BOUNDARY);
                Array innerArray = rs.getArray(INNER_BOUNDARY);
                if (keyType.equalsIgnoreCase(KEY_ID))
                {
                    arrays.add(new AdminBoundary(rs.getBigDecimal(keyType), outArray, innerArray));
                }
                else if (keyType.equalsIgnoreCase(KEY_STATE))
                {
                    arrays.add(new AdminBoundary(rs.getString(keyType), outArray, innerArray));
                }

            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (ps != null)
                {
                    ps.close();
                }
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        return arrays;
    }

    /**
     * Creates the boundary view for the given ids, and for China also the state boundary view.
     * 
     * @param clientIds
     * @param conn
     * @param country
     * @param schema
     * @return
     */
    private boolean createBoundaryView(List<BigDecimal> clientIds, Connection conn, TnGeoCountry country, String schema)
    {
        // Without ids no view is built, and the country fails.
        if (CollectionUtils.isEmpty(clientIds))
        {
            return false;
        }
        // Joins the ids into a comma list for the view SQL, e.g. [101, 205] becomes "101,205".
        String ids = StringUtils.join(clientIds, ",");
        if (!TGDBExecutor.createTable(conn, TGTngeodbStatement.createBoundaryView(country, schema, AdminBoundaryLevelConfiguration.getInstance().getAdminBoundaryLevelMap(country), ids)))
        {
            logger.error("Create boundary view for " + country.getIso3Name() + " failed.");
            return false;
        }
        if (TnGeoCountry.CHINA == country) // create state boundries
        {
            if (!TGDBExecutor.createTable(conn, TGTngeodbStatement.createCNStateBoundaryView(schema, country)))
            {
                logger.error("Create State boundary view for " + country.getIso3Name() + " failed.");
                return false;
            }
        }
        return true;
    }

    /**
     * Each row's unidb_ids column holds a comma-separated list, and every piece must parse as a
     * decimal number. For example, "101,102" adds 101 and 102. An SQLException is printed and the
     * ids collected so far are returned.
     */
    private List<BigDecimal> getUniDBIds(TnGeoCountry country, Connection tgdbConn, String schema)
    {
        ResultSet rs = null;
        PreparedStatement ps = null;
        List<BigDecimal> clientIds = new ArrayList<>();
        try
        {
            ps = tgdbConn.prepareStatement(TGTngeodbStatement.getUniDBIds(country, schema));
            ps.setFetchSize(1000);
            rs = ps.executeQuery();
            while (rs.next())
            {
                for (String id : StringUtils.split(rs.getString("unidb_ids"), ","))
                {
                    clientIds.add(new BigDecimal(id));
                }
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (ps != null)
                {
                    ps.close();
                }
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        return clientIds;
    }

    /**
     * Looks up an admin_level index on the relations table and creates one only when the lookup
     * returns no row, then does the same for the nodes table. An SQLException in either block is
     * printed and ignored, so false is returned only when creating an index fails. The statements
     * are closed only on the normal path.
     */
    private boolean createIndex(Connection unidbConn, String schema)
    {
        logger.info("Starting index admin_level for nodes and relations.\r");
        long start = System.currentTimeMillis();
        try
        {
            PreparedStatement ps = unidbConn.prepareStatement(TGTngeodbStatement.findRelationAdminLevelIndex(schema));
            ResultSet rsIdx = ps.executeQuery();
            if (!rsIdx.next())
            {
                if (!TGDBExecutor.executeUpdate(unidbConn, TGTngeodbStatement.createIndexForUnidbRelationAdminLevel(schema), false))
                {
                    logger.error("Can't index admin_level of relations table.");
                    return false;
                }
            }
            if (rsIdx != null)
            {
                rsIdx.close();
            }
            if (ps != null)
            {
                ps.close();
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        // create index for nodes
        try
        {
            PreparedStatement ps = unidbConn.prepareStatement(TGTngeodbStatement.findNodesAdminLevelIndex(schema));
            ResultSet rsIdx = ps.executeQuery();
            if (!rsIdx.next())
            {
                if (!TGDBExecutor.executeUpdate(unidbConn, TGTngeodbStatement.createIndexForUnidbNodesAdminLevel(schema), false))
                {
                    logger.error("Can't index admin_level of nodes table.");
                    return false;
                }
            }
            if (rsIdx != null)
            {
                rsIdx.close();
            }
            if (ps != null)
            {
                ps.close();
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        logger.info("Create index successfully, total cost is " + (System.currentTimeMillis() - start) / 1000.00 + " seconds");

        return true;
    }

    /**
     * On DBConnectionException the whole connector is closed and null is returned.
     */
    private Connection getTnGeoConnection()
    {
        Connection tnGeoConnection = null;
        try
        {
            tnGeoConnection = TGDBConnector.getInstance().getConnection();
        }
        catch (DBConnectionException e)
        {
            TGDBConnector.getInstance().close();
            e.printStackTrace();
        }
        return tnGeoConnection;
    }

    /**
     * Behaves like getTnGeoConnection but asks the connector for the UniDB connection.
     */
    private Connection getUniDBConnection()
    {
        Connection unidbConnection = null;
        try
        {
            unidbConnection = TGDBConnector.getInstance().getUniDBConnection();
        }
        catch (DBConnectionException e)
        {
            TGDBConnector.getInstance().close();
            e.printStackTrace();
        }
        return unidbConnection;
    }

    /**
     * Holds one boundary row: either a numeric id or a state name, plus the outer and inner
     * arrays. The constructor used decides which key is set, and the other stays null. It is an
     * inner (non-static) class, so each instance is bound to a processor instance.
     */
    public class AdminBoundary
    {

        private BigDecimal id;
        private String name;
        private Array outerBoundary;
        private Array innerBoundary;

        public AdminBoundary(BigDecimal id, Array outerBoundary, Array innerBoundary)
        {
            this.id = id;
            this.outerBoundary = outerBoundary;
            this.innerBoundary = innerBoundary;
        }

        public AdminBoundary(String name, Array outerBoundary, Array innerBoundary)
        {
            this.name = name;
            this.outerBoundary = outerBoundary;
            this.innerBoundary = innerBoundary;
        }

        public BigDecimal getId()
        {
            return id;
        }

        public void setId(BigDecimal id)
        {
            this.id = id;
        }

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public Array getOuterBoundary()
        {
            return outerBoundary;
        }

        public void setOuterBoundary(Array outerBoundary)
        {
            this.outerBoundary = outerBoundary;
        }

        public Array getInnerBoundary()
        {
            return innerBoundary;
        }

        public void setInnerBoundary(Array innerBoundary)
        {
            this.innerBoundary = innerBoundary;
        }
    }

}
