/*
 * Builds per-country geocoding tables for each configured country. Each country is bracketed by an
 * initialization start and end. In between it may generate the compact address table by
 * dispatching job-ID buckets to way-loader tasks and indexing it by hilbert_key. It may also load
 * city, state, county and postal-code centers into the admin center tables. Timing and counts go
 * to the ProcessTracker singleton, whose current tracker must be set per country before the
 * private helpers run. After each country an info writer records that country's tracker; after the
 * loop the process reports and a compiling-info entry are written and the tracker is cleared.
 */
package com.fenvovel.search.geocoding.db.processor;

import com.fenvovel.search.geocoding.db.common.GlobalMemoryData;
import com.fenvovel.search.geocoding.db.common.TGDBExecutor;
import com.fenvovel.search.geocoding.db.common.TGDBInitialization;
import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAdminCenter;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.exception.ProcessorInterruptionException;
import com.fenvovel.search.geocoding.db.loader.TGDBAdminCenterLoader;
import com.fenvovel.search.geocoding.db.loader.TGDBCityCenterLoader;
import com.fenvovel.search.geocoding.db.loader.TGDBPostalCodeCenterLoader;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;
import com.fenvovel.search.geocoding.db.retrieve.TGDBCityCenterRetriever;
import com.fenvovel.search.geocoding.db.retrieve.TGDBPostalCodeRetriever;
import com.fenvovel.search.geocoding.db.task.ExecutorPool;
import com.fenvovel.search.geocoding.db.tracker.CountryTracker;
import com.fenvovel.search.geocoding.db.tracker.LogicBlockName;
import com.fenvovel.search.geocoding.db.tracker.ProcessTracker;
import com.fenvovel.search.geocoding.db.utils.TnGeoCollectionUtils;
import com.fenvovel.search.geocoding.db.utils.TnGeoObjUtils;
import com.fenvovel.search.geocoding.db.writer.ProcessReportsWriter;
import com.fenvovel.search.geocoding.db.writer.TnGeoAddressWriter;
import com.fenvovel.search.geocoding.db.writer.TnGeoAdminCenterIDsWriter;
import com.fenvovel.search.geocoding.db.writer.TnGeoAdminCenterWriter;
import com.fenvovel.search.geocoding.db.writer.TnGeoCompilingInfo;
import com.fenvovel.search.geocoding.db.writer.TnGeoInfoWriter;
import com.fenvovel.search.geocoding.db.writer.kor.TnGeoKRInfoWriter;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.Logger;

public class TGDataRegularProcessor implements IDBProcessor{

    private static Logger logger = Logger.getLogger(TGDataRegularProcessor.class);

    @Override
    public void process() throws ProcessorInterruptionException {
        // One initialization object is reused for every country; start(country) and end() bracket
        // that country's generation work.
        TGDBInitialization initialization = new TGDBInitialization();
        List<TnGeoCountry> loadCountries = DBConfiguration.getInstance().getCountries();
        // With no configured countries the method returns before anything is written, including
        // the process report and compiling info.
        if (CollectionUtils.isEmpty(loadCountries)){
            logger.error("No country code is specified.");
            return ;
        }
        for (TnGeoCountry country : loadCountries) {
            // Must come first in each iteration, because every tracker call below, including those
            // inside writeAdminCenter, goes through getCurrentTracker().
            ProcessTracker.getInstance().setCurrentTracker(country);
            // The recorded regular process time spans initialization through end(), both
            // generation stages included, but not the info write that follows.
            long start = System.currentTimeMillis();
            long stop;
            initialization.start(country);
            // generate address
            if (DBConfiguration.getInstance().generateAddress()){
                logger.info("Strart to generate address table");
                createAddressTable(country.getIso3Name());
                // Both this call and createAddressTable return booleans that are ignored here, so
                // the loop goes on either way. The index here receives the lowercased ISO3 code,
                // whereas the admin center index receives the ISO3 name unchanged.
                indexAddressCompactTable(country.getIso3Name().toLowerCase());
            }
            // generate admin center data
            if (DBConfiguration.getInstance().generateAdmin()){
                logger.info("Strart to generate admin center");
                createAdminCenter(country);
            }
            initialization.end();
            stop = System.currentTimeMillis();
            ProcessTracker.getInstance().getCurrentTracker().setRegularProcessTime(stop - start);
            // logging down the process report
            TnGeoInfoWriter tnGeoInfoWriter = null;
            // The KOR comparison ignores case; that country gets its own info writer subclass and
            // all others the generic one, both on the current geocoder schema.
            if ("KOR".equalsIgnoreCase(country.getIso3Name())) {
                tnGeoInfoWriter = new TnGeoKRInfoWriter(DBConfiguration.getInstance().getGeoCoderCurrentSchema());
            } else {
                tnGeoInfoWriter = new TnGeoInfoWriter(DBConfiguration.getInstance().getGeoCoderCurrentSchema());
            }
            // The writer takes a list, so the single current tracker is wrapped in a one-element
            // list.
            List<CountryTracker> countryProcessTrackers = new ArrayList<>();
            countryProcessTrackers.add(ProcessTracker.getInstance().getCurrentTracker());
            tnGeoInfoWriter.write(countryProcessTrackers);
            // Runs after the info write, so the writer still sees the full data; this call does
            // not remove the tracker from getTrackers(), which the report after the loop reads.
            ProcessTracker.getInstance().getCurrentTracker().clearBigData();
        }
        // write process report information
        if (CollectionUtils.isNotEmpty(ProcessTracker.getInstance().getTrackers())) {
            new ProcessReportsWriter(DBConfiguration.getInstance().getGeoCoderCurrentSchema()).write(ProcessTracker.getInstance().getTrackers());
        }
        // add compiling information
        new TnGeoCompilingInfo(DBConfiguration.getInstance().getGeoCoderCurrentSchema()).addInfo("unidb_schema", DBConfiguration.getInstance().getUniDBCurrentSchema());
        //finally, clear the tracker
        ProcessTracker.getInstance().clear();
    }

    /**
     * Writes city, state and county centers first, then postal-code centers, then creates the
     * compact table index, so the index is built after all rows are written. Countries in the
     * load-PSC list load postal centers once per job ID from the global unit job area, writing
     * each batch separately; other countries load them in one call.
     */
    private void createAdminCenter(TnGeoCountry country) {
        List<TGDBAdminCenter> adminCenters = loadAdminCenters(country);
        writeAdminCenter(country, adminCenters);
        List<TGDBAdminCenter> postalCodeCenters;
        if (DBConfiguration.getInstance().getLoadPSCCountries().contains(country)) {
            // If the unit job area is empty, no postal-code centers are written for a load-PSC
            // country.
            for (BigDecimal jobID : GlobalMemoryData.getInstance().getUnitJobArea().keySet()) {
                postalCodeCenters = new TGDBPostalCodeCenterLoader(new TGDBPostalCodeRetriever()).load(country, jobID);
                writeAdminCenter(country, postalCodeCenters);
            }
        } else {
            postalCodeCenters = new TGDBPostalCodeCenterLoader(new TGDBPostalCodeRetriever()).load(country);
            writeAdminCenter(country, postalCodeCenters);
        }
        createOtherInfo(country);
    }

    /**
     * Merges city, state and county centers, in that order, into a new list. Missing city or state
     * centers are logged as errors but do not abort, and missing county centers are skipped
     * silently, so the result can be empty.
     */
    private List<TGDBAdminCenter> loadAdminCenters(TnGeoCountry country){
        List<TGDBAdminCenter> cityCenters = new TGDBCityCenterLoader(new TGDBCityCenterRetriever()).load(country);
        TGDBAdminCenterLoader adminCenterLoader = new TGDBAdminCenterLoader(new TGDBCityCenterRetriever());
        adminCenterLoader.load(country);
        List<TGDBAdminCenter> statesAdminCenters = adminCenterLoader.getStateCenter();
        List<TGDBAdminCenter> countyAdminCenters = adminCenterLoader.getCountyCenters();

        List<TGDBAdminCenter> result = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(cityCenters)) {
            result.addAll(cityCenters);
        } else {
            logger.error("No city center found in country " + country.getIso3Name());
        }

        if (CollectionUtils.isNotEmpty(statesAdminCenters)) {
            result.addAll(statesAdminCenters);
        } else {
            logger.error("No state center found in country " + country.getIso3Name());
        }

        if (CollectionUtils.isNotEmpty(countyAdminCenters)) {
            result.addAll(countyAdminCenters);
        }
        return result;
    }

    /**
     * Converts the centers once and writes the same records to up to three tables: admin_center
     * (uncompact) only when configured, then admin_id in the common schema, then
     * admin_center_compact. Each center-table write adds its input size, the writer's returned
     * count and the elapsed milliseconds to its block tracker. Repeated calls, such as one per
     * postal job batch, therefore accumulate: 120 centers with 118 reported rows add 120 input and
     * 118 output.
     */
    private void writeAdminCenter(TnGeoCountry country, List<TGDBAdminCenter> adminCenters) {
        long start = 0, stop = 0;
        int res = 0;
        List baseTGDBAdminCenterRecords = TnGeoObjUtils.toCenterRecord(adminCenters);
        // load into uncompact_admin_center
        if(DBConfiguration.getInstance().generateUnCompactTable()) {
            ProcessTracker.getInstance().getCurrentTracker().getBlockTracker(LogicBlockName.ADMIN_CENTER_TABLE_WRITER).addInput(adminCenters.size());
            start = System.currentTimeMillis();
            res = new TnGeoAdminCenterWriter(country, DBConfiguration.getInstance().getGeoCoderCurrentSchema(), "admin_center", TnGeoAddressTableMode.UN_COMPACT)
                    .write(baseTGDBAdminCenterRecords);
            stop = System.currentTimeMillis();
            ProcessTracker.getInstance().getCurrentTracker().getBlockTracker(LogicBlockName.ADMIN_CENTER_TABLE_WRITER).addOutput(res);
            ProcessTracker.getInstance().getCurrentTracker().getBlockTracker(LogicBlockName.ADMIN_CENTER_TABLE_WRITER).addElapsed(stop - start);
        }

        // load into admin_id
        new TnGeoAdminCenterIDsWriter(country, DBConfiguration.getInstance().getCommonSchema(), "admin_id").write(baseTGDBAdminCenterRecords);
        // load into admin_center_compact
        ProcessTracker.getInstance().getCurrentTracker().getBlockTracker(LogicBlockName.ADMIN_CENTER_COMPACT_TABLE_WRITER).addInput(adminCenters.size());
        start = System.currentTimeMillis();
        res = new TnGeoAdminCenterWriter(country, DBConfiguration.getInstance().getGeoCoderCurrentSchema(), "admin_center_compact", TnGeoAddressTableMode.COMPACT)
                .write(baseTGDBAdminCenterRecords);
        stop = System.currentTimeMillis();
        ProcessTracker.getInstance().getCurrentTracker().getBlockTracker(LogicBlockName.ADMIN_CENTER_COMPACT_TABLE_WRITER).addOutput(res);
        ProcessTracker.getInstance().getCurrentTracker().getBlockTracker(LogicBlockName.ADMIN_CENTER_COMPACT_TABLE_WRITER).addElapsed(stop - start);
    }

    /**
     * A connection failure is only logged and indexing is skipped; this method does not close the
     * connection it obtains.
     */
    private void createOtherInfo(TnGeoCountry country) {
        Connection conn;
        try {
            conn = TGDBConnector.getInstance().getConnection();
        } catch (DBConnectionException e) {
            logger.error("Cannot get connection with data base");
            return;
        }
        //index admin center compact table
        if (!indexHilbertKeyOfAdminCenter(country, conn)) {
            return ;
        }
    }

    /**
     * Logs and returns false when executeUpdate reports failure; the message concatenates the
     * country object, so its toString form appears there.
     */
    private boolean indexHilbertKeyOfAdminCenter(TnGeoCountry country, Connection conn) {
        if (!TGDBExecutor.executeUpdate(conn, indexAdminCenterCompactTable(country.getIso3Name(), DBConfiguration.getInstance().getGeoCoderCurrentSchema()))) {
            logger.error("Can't index " + country + "_admin_center_compact ");
            return false;
        }
        return true;
    }

    /**
     * In debug mode with explicit job IDs, only those IDs are processed, copied into a new set.
     * Otherwise the unit job area's key set is used. With no IDs, an empty write to addr_compact
     * is issued and false is returned. Otherwise the IDs are split by the configured way-loader
     * thread count and each bucket goes to its own ExecutorPool.
     */
    private boolean createAddressTable(String COUNTRY) {
        Set<BigDecimal> unitOfJobs = new HashSet<>();
        if (DBConfiguration.getInstance().isDebug() && DBConfiguration.getInstance().getSpecifiedJobIDs() != null) {
            unitOfJobs.addAll(DBConfiguration.getInstance().getSpecifiedJobIDs());
        } else {
            // This is the shared map's keySet view rather than a copy; it is only read here and is
            // copied into an ArrayList before splitting.
            unitOfJobs = GlobalMemoryData.getInstance().getUnitJobArea().keySet();
        }
        if (CollectionUtils.isEmpty(unitOfJobs)) {
            logger.error("No job id found, nothing can be generated.");
            // The country is rebuilt from the ISO3 string with TnGeoCountry.parse, since this
            // method receives only the code.
            new TnGeoAddressWriter(TnGeoCountry.parse(COUNTRY), DBConfiguration.getInstance().getGeoCoderCurrentSchema(), "addr_compact",TnGeoAddressTableMode.COMPACT).write(Collections.EMPTY_LIST);
            return false;
        }
        int threadNum = DBConfiguration.getInstance().getWayLoaderThreads();
        List<List<BigDecimal>> bucket = TnGeoCollectionUtils.splitToBuckets(new ArrayList<>(unitOfJobs), threadNum);
        for (List<BigDecimal> unitOfJobIds : bucket) {
            // A new ExecutorPool is created for every bucket, and the buckets are handed over one
            // after another in list order.
            ExecutorPool pool = new ExecutorPool();
            pool.executeWayLoaderTasks(unitOfJobIds);
        }
        return true;

    }

    // returns true when the index could not be created
    private boolean indexAddressCompactTable(String COUNTRY) {
        Connection conn;
        try {
            conn = TGDBConnector.getInstance().getConnection();
            String indexAddrCompactTable = indexAddressCompactTable(COUNTRY, DBConfiguration.getInstance().getGeoCoderCurrentSchema());
            if (TGDBExecutor.executeUpdate(conn, indexAddrCompactTable)) {
                return false;
            }
            logger.error("Can't index " + COUNTRY + "_addr_compact ");
            return true;
        } catch (DBConnectionException e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Builds the index DDL by plain concatenation, for example schema geo and country usa give
     * CREATE INDEX hilbert_geo_usa_addr_compact ON geo.usa_addr_compact (hilbert_key);. Nothing is
     * quoted, so both parts must already be valid SQL identifiers.
     */
    private String indexAddressCompactTable(String COUNTRY, String currentSchema) {
        return "CREATE INDEX hilbert_" + currentSchema + "_" + COUNTRY + "_addr_compact ON " + currentSchema + "." + COUNTRY
                + "_addr_compact (hilbert_key);";
    }

    /**
     * Same naming scheme as the address index, with admin_center_compact in place of addr_compact.
     */
    private String indexAdminCenterCompactTable(String COUNTRY, String currentSchema) {
        return "CREATE INDEX hilbert_" + currentSchema + "_" + COUNTRY + "_admin_center_compact ON " + currentSchema + "." + COUNTRY
                + "_admin_center_compact (hilbert_key);";
    }

}
