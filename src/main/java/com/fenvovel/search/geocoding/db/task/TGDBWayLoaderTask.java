package com.fenvovel.search.geocoding.db.task;

import com.fenvovel.search.geocoding.db.common.ConnectivityCreator;
import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.datatype.DataType;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBWay;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.loader.TGDBWaysLoader;
import com.fenvovel.search.geocoding.db.localization.LocFactory;
import com.fenvovel.search.geocoding.db.localization.LocRuleEffect;
import com.fenvovel.search.geocoding.db.localization.Localization;
import com.fenvovel.search.geocoding.db.retrieve.TGDBWayRetriever;
import com.fenvovel.search.geocoding.db.tracker.LogicBlockName;
import com.fenvovel.search.geocoding.db.tracker.ProcessTracker;
import com.fenvovel.search.geocoding.db.utils.TGDBWayUtils;
import com.fenvovel.search.geocoding.db.utils.TnGeoObjUtils;
import com.fenvovel.search.geocoding.db.writer.TnGeoAddressIDsWriter;
import com.fenvovel.search.geocoding.db.writer.TnGeoAddressWriter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.log4j.Logger;

/**
 * <p>
 * <strong>TGDBWayLoaderTask</strong>
 * <p/>
 * <p>
 * This task is designed to perform as the basic retrieving task for all pipe line task. Load ways with the given job id
 * and localization for streets. Also generate address ids, link compactor and generate connectivity basing on the given
 * ways.
 * </p>
 */
public class TGDBWayLoaderTask implements Callable<Integer>
{
    private static Logger logger = Logger.getLogger(TGDBWayLoaderTask.class);

    protected BigDecimal jobID = BigDecimal.ZERO;

    protected Map<String, Integer> statistic = new HashMap<>();

    // Keys to store the statistic data
    protected static final String LENGTH_OF_LINKS = "lengthOfLinks";

    protected static final String MAX_LENGTH_OF_LINK = "maxLengthOfLink";

    protected static final String MIN_LENGTH_OF_LINK = "minLengthOfLink";

    protected static final String COUNT_NON_DOORRANGE_LINKS = "countNonDoorRangeLinks";

    protected static final String COUNT_NON_ADDRESS_POINT_LINKS = "countNonAddressPointLinks";

    protected static final String COUNT_NON_DOOR_LINKS = "countNonDoorLinks";

    protected static final String ADDR_ID_TABLE = "addr_id";

    /**
     * Construct the basic task retrieving ways from TGDB with certain JobID.
     *
     * @param jobID the given job ID for retrieving ways
     */
    public TGDBWayLoaderTask(BigDecimal jobID)
    {
        this.jobID = jobID;
    }

    protected boolean isKR()
    {
        return false;
    }

    protected TnGeoAddressRecord generateOldAddrRecord(TnGeoAddressRecord record)
    {
        return record;
    }

    protected Integer processOldAddress(List<TnGeoAddressRecord> records, TnGeoCountry country)
    {
        return records.size();
    }

    /**
     * Retrieve ways with the given job id, and run following tasks:
     * <p/>
     * Load TGDB ways for given job id. <br>
     * If there is ramp, then join the roads via ramps. <br>
     * Localize the ways and generate the address records. <br>
     * Generate the address id table and insert the value into it. <br>
     * Write the address records into database. <br>
     * Compress the links and write the result into database.
     *
     * @return the number of compressed links
     */
    @Override
    public Integer call() throws Exception
    {
        long start, end;

        // Load TnGeoAddress and TnGeoAddressPoint object according to the given job id
        TGDBWaysLoader waysLoader = new TGDBWaysLoader(new TGDBWayRetriever());

        Map<BigDecimal, TGDBWay> wayWithAddressPointIDs = waysLoader.loadByJobID(jobID);

        TnGeoCountry country = ProcessTracker.getInstance().getCurrentCountry();

        if (MapUtils.isEmpty(wayWithAddressPointIDs))
        {
            logger.error("No ways found in state, state id is : " + jobID);
            return 0;
        }

        // Join the connectivity according to the ramp and address point
        Map addressPoints = waysLoader.getPointWaysMap();

        ConnectivityCreator.generateConnectivity(wayWithAddressPointIDs, addressPoints);

        if (DBConfiguration.getInstance().generateRampIntersection())
        {
            List ramps = waysLoader.getRamps();

            if (CollectionUtils.isNotEmpty(ramps))
            {
                ConnectivityCreator.generateRampConnectivity(ramps, wayWithAddressPointIDs, addressPoints);
            }
        }

        List<TGDBWay> ways = new ArrayList<>(wayWithAddressPointIDs.values());

        ProcessTracker.getInstance().getCurrentTracker().getBlockTracker(LogicBlockName.WAYS_SPLITTER)
                .addInput(ways.size());

        // Generate TnGeoObjects
        start = System.currentTimeMillis();

        List<TnGeoAddressRecord> addressRecords = TnGeoObjUtils.toAddressRecord(ways, jobID);

        waysLoader.close();

        Localization localization = LocFactory.getInstance()
                .getLocalizations(ProcessTracker.getInstance().getCurrentCountry());

        if (localization != null)
        {
            logger.info("Localization for country " + ProcessTracker.getInstance().getCurrentCountry().getIso3Name());
            localization.localize(addressRecords, DataType.TNGEO, LocRuleEffect.Type.WAYS);
        }

        end = System.currentTimeMillis();

        ProcessTracker.getInstance().getCurrentTracker().getBlockTracker(LogicBlockName.WAYS_SPLITTER)
                .addElapsed(end - start);

        if (isKR())
        {
            // Generate and process the old address records
            List<TnGeoAddressRecord> oldAddressRecords = new ArrayList<>();
            for (TnGeoAddressRecord record : addressRecords)
            {
                oldAddressRecords.add(generateOldAddrRecord(record));
            }
            processOldAddress(oldAddressRecords, country);
        }

        // Remove the address records which has no official/aiases names which will not trigger address search
        List<TnGeoAddressRecord> filteredAddress = new ArrayList<>();

        for (TnGeoAddressRecord addressRecord : addressRecords)
        {
            if (CollectionUtils.isNotEmpty(addressRecord.getOfficialNames())
                    || CollectionUtils.isNotEmpty(addressRecord.getAlternativeNames()))
            {
                filteredAddress.add(addressRecord);
            }
        }

        addressRecords = filteredAddress;

        // Get the TGDBWay-TnGeoWay ID mapping
        TnGeoAddressIDsWriter idsWriter =
                writeIDs(addressRecords, country, LogicBlockName.ADDRESS_ID_GENERATOR, ADDR_ID_TABLE);

        Map<BigDecimal, List<TnGeoAddressRecord>> tgID_TnGeoWayMap = idsWriter.getTnGeoIDTGDBWaysMap();

        Map<BigDecimal, BigDecimal> uniDBId_TGID_Map = idsWriter.getUniDBIdTnGeoIdMap();

        if (DBConfiguration.getInstance().generateUnCompactTable())
        {

            ProcessTracker.getInstance().getCurrentTracker().getBlockTracker(LogicBlockName.ADDRESS_TABLE_WRITER)
                    .addInput(addressRecords.size());

            // Write non-compact address records into database
            start = System.currentTimeMillis();

            TnGeoAddressWriter writer =
                    new TnGeoAddressWriter(country, DBConfiguration.getInstance().getGeoCoderCurrentSchema(),
                            "addr", TnGeoAddressTableMode.UN_COMPACT);
            int written = writer.write(addressRecords);

            end = System.currentTimeMillis();

            ProcessTracker.getInstance().getCurrentTracker().getBlockTracker(LogicBlockName.ADDRESS_TABLE_WRITER)
                    .addOutput(written);

            ProcessTracker.getInstance().getCurrentTracker().getBlockTracker(LogicBlockName.ADDRESS_TABLE_WRITER)
                    .addElapsed(end - start);
        }

        // Modify the UniDB_ID in intersection map to TnGeo_ID
        for (TnGeoAddressRecord record : addressRecords)
        {
            if (MapUtils.isNotEmpty(record.getIntersectedPointsMap()))
            {
                Map<BigDecimal, Set<TGDBPoint>> tmpIntersectedPointsMap = new HashMap<>();

                for (Map.Entry<BigDecimal, Set<TGDBPoint>> oneIntersectedPointsEntry : record.getIntersectedPointsMap()
                        .entrySet())
                {
                    if (uniDBId_TGID_Map.containsKey(oneIntersectedPointsEntry.getKey()))
                    {
                        if (tmpIntersectedPointsMap.containsKey(uniDBId_TGID_Map.get(oneIntersectedPointsEntry.getKey())))
                        {
                            tmpIntersectedPointsMap.get(uniDBId_TGID_Map.get(oneIntersectedPointsEntry.getKey()))
                                    .addAll(oneIntersectedPointsEntry.getValue());
                        }
                        else
                        {
                            tmpIntersectedPointsMap.put(uniDBId_TGID_Map.get(oneIntersectedPointsEntry.getKey()),
                                    oneIntersectedPointsEntry.getValue());
                        }
                    }
                }

                record.setIntersectedIdMap(tmpIntersectedPointsMap);
            }
        }

        // Generate the compress code and compress the given links
        List<TnGeoAddressRecord> compressed = generateCompressAddr(addressRecords, tgID_TnGeoWayMap,
                LogicBlockName.ADDRESS_COMPACTOR);

        ProcessTracker.getInstance().getCurrentTracker().addLengthOfLinks(statistic.get(LENGTH_OF_LINKS));

        ProcessTracker.getInstance().getCurrentTracker().setMaxLengthOfLink(statistic.get(MAX_LENGTH_OF_LINK));

        ProcessTracker.getInstance().getCurrentTracker().setMinLengthOfLink(statistic.get(MIN_LENGTH_OF_LINK));

        ProcessTracker.getInstance().getCurrentTracker()
                .addCountNonDoorRangLink(statistic.get(COUNT_NON_DOORRANGE_LINKS));

        ProcessTracker.getInstance().getCurrentTracker()
                .addCountNonAddressPointLink(statistic.get(COUNT_NON_ADDRESS_POINT_LINKS));

        ProcessTracker.getInstance().getCurrentTracker().addCountNonDoorLink(statistic.get(COUNT_NON_DOOR_LINKS));

        statistic.clear();

        if (CollectionUtils.isEmpty(compressed))
        {
            logger.error("The compress address is empty, nothing will be write into database.");

            return 0;
        }

        if (DBConfiguration.getInstance().generateCompactTable())
        {

            // Write compressed address records into database
            ProcessTracker.getInstance().getCurrentTracker()
                    .getBlockTracker(LogicBlockName.ADDRESS_COMPACT_TABLE_WRITER).addInput(compressed.size());

            start = System.currentTimeMillis();

            TnGeoAddressWriter writer =
                    new TnGeoAddressWriter(country, DBConfiguration.getInstance().getGeoCoderCurrentSchema(),
                            "addr_compact", TnGeoAddressTableMode.COMPACT);
            int compressed_written = writer.write(compressed);

            end = System.currentTimeMillis();

            ProcessTracker.getInstance().getCurrentTracker()
                    .getBlockTracker(LogicBlockName.ADDRESS_COMPACT_TABLE_WRITER).addOutput(compressed_written);

            ProcessTracker.getInstance().getCurrentTracker()
                    .getBlockTracker(LogicBlockName.ADDRESS_COMPACT_TABLE_WRITER).addElapsed(end - start);
        }
        return compressed.size();

    }

    /**
     * Write the loaded ways ID into special table
     *
     * @param addressRecords the address records which will be processed
     * @param country        country which the given records belongs to
     * @param block          the logical block name for tracking the progress
     * @param tableName      the name of table which will be generated
     * @return the TnGeo address record ID writer
     */
    protected TnGeoAddressIDsWriter writeIDs(List<TnGeoAddressRecord> addressRecords, TnGeoCountry country,
            LogicBlockName block, String tableName)
    {
        long start, end;
        // Write tgID table
        ProcessTracker.getInstance().getCurrentTracker().getBlockTracker(block).addInput(addressRecords.size());

        start = System.currentTimeMillis();

        TnGeoAddressIDsWriter idsWriter =
                new TnGeoAddressIDsWriter(country, DBConfiguration.getInstance().getCommonSchema(), tableName, jobID);
        int idsWritten = idsWriter.write(addressRecords);

        end = System.currentTimeMillis();

        ProcessTracker.getInstance().getCurrentTracker().getBlockTracker(block).addOutput(idsWritten);

        ProcessTracker.getInstance().getCurrentTracker().getBlockTracker(block).addElapsed(end - start);

        return idsWriter;
    }

    /**
     * Compress links according to the tgID_NonCompress map
     *
     * @param nonCompressRecords the original address records which need to be compressed
     * @param tgID_NonCompress   the mapping ship between tnGeo ID and original records object
     * @param block              the logical block name for tracking the progress
     * @return the compressed records
     */
    protected List<TnGeoAddressRecord> generateCompressAddr(List<TnGeoAddressRecord> nonCompressRecords,
            Map<BigDecimal, List<TnGeoAddressRecord>> tgID_NonCompress, LogicBlockName block)
    {
        long start, end;

        List<TnGeoAddressRecord> compressRecords = new ArrayList<>();

        ProcessTracker.getInstance().getCurrentTracker().getBlockTracker(block).addInput(nonCompressRecords.size());
        start = System.currentTimeMillis();

        int maxReserved = 0;
        int lengthOfLinks = 0;
        int maxLengthOfLink = 0;
        int minLengthOfLink = 0;
        int countNonDoorLinks = 0;
        int countNonAddressPointLink = 0;
        int countNonDoorAndAddressPointLink = 0;

        for (Map.Entry<BigDecimal, List<TnGeoAddressRecord>> tmp : tgID_NonCompress.entrySet())
        {
            if (CollectionUtils.isEmpty(tmp.getValue()) || null == tmp.getKey())
            {
                logger.error("No UniDB id related with TnGeo ID : " + tmp.getKey());
                continue;
            }
            List<TnGeoAddressRecord> linksData = tmp.getValue();

            // Merge the links which share the same TnGeo ID into one record
            TnGeoAddressRecord tmpRecord = TGDBWayUtils.merge(linksData);

            if (null != tmpRecord)
            { // filter
                // null
                // value
                compressRecords.add(tmpRecord);

                if (DBConfiguration.getInstance().isDebug() && tmpRecord.getUniDBIDs()
                        .contains(DBConfiguration.getInstance().getTrackWayID()))
                {
                    logger.info("[Track Info] -- The given way has been compressed. ");
                }

                maxReserved = linksData.size() > maxReserved ? linksData.size() : maxReserved;

                // Statistic of the length of each links
                int tmpLength = (int) tmpRecord.getLength();

                lengthOfLinks += tmpLength;

                maxLengthOfLink = maxLengthOfLink > tmpLength ? maxLengthOfLink : tmpLength;

                // The first compressed record sets the initial minimum
                minLengthOfLink = compressRecords.size() > 1 && minLengthOfLink < tmpLength ? minLengthOfLink : tmpLength;

                countNonDoorLinks += tmpRecord.hasValidDoor() ? 0 : 1;

                countNonAddressPointLink += tmpRecord.hasAddressPoint() ? 0 : 1;

                if (!tmpRecord.hasValidDoor() && !tmpRecord.hasAddressPoint())
                {
                    countNonDoorAndAddressPointLink++;
                }
            }
        }

        end = System.currentTimeMillis();

        ProcessTracker.getInstance().getCurrentTracker().getBlockTracker(block).setMaxReservedValue(maxReserved);

        ProcessTracker.getInstance().getCurrentTracker().getBlockTracker(block).addOutput(compressRecords.size());

        ProcessTracker.getInstance().getCurrentTracker().getBlockTracker(block).addElapsed(end - start);

        statistic.put(LENGTH_OF_LINKS, lengthOfLinks);

        statistic.put(MAX_LENGTH_OF_LINK, maxLengthOfLink);

        statistic.put(MIN_LENGTH_OF_LINK, minLengthOfLink);

        statistic.put(COUNT_NON_DOORRANGE_LINKS, countNonDoorLinks);

        statistic.put(COUNT_NON_ADDRESS_POINT_LINKS, countNonAddressPointLink);

        statistic.put(COUNT_NON_DOOR_LINKS, countNonDoorAndAddressPointLink);

        return compressRecords;
    }
}
