/*
 * Builds Korean old-format address records and writes them to their own tables.
 * generateOldAddrRecord moves a record's old-format points into a new record. processOldAddress
 * takes a list of such records and writes IDs for them into the old_addr_id table. It then, if
 * configured, writes them uncompacted to "addr", compacts them using the ID-to-ways map, and, if
 * configured, writes the compacted list to "addr_compact". Each writing stage reports its input
 * count, output count and elapsed milliseconds to the current process tracker under its own block
 * name.
 */
package com.fenvovel.search.geocoding.db.task.kor;

import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAddressPoint;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.task.TGDBWayLoaderTask;
import com.fenvovel.search.geocoding.db.tracker.LogicBlockName;
import com.fenvovel.search.geocoding.db.tracker.ProcessTracker;
import com.fenvovel.search.geocoding.db.writer.kor.TnGeoKROldAddressWriter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.Logger;

public class TGDBWayKRLoaderTask extends TGDBWayLoaderTask {

    private static Logger logger = Logger.getLogger(TGDBWayKRLoaderTask.class);

    /**
     * Table name that processOldAddress passes to writeIDs for the IDs of old-format addresses.
     */
    protected static final String OLD_ADDR_ID_TABLE = "old_addr_id";

    public TGDBWayKRLoaderTask(BigDecimal tgdbId) {
        super(tgdbId);
    }

    @Override
    protected boolean isKR() {
        return true;
    }

    @Override
    protected TnGeoAddressRecord generateOldAddrRecord(TnGeoAddressRecord record) {
        // The new record takes the source's admin levels, country, postal codes and UniDB IDs, and
        // starts with an empty point list that the loop fills.
        TnGeoAddressRecord oldAddressRecord = new TnGeoAddressRecord();
        oldAddressRecord.setAdminL1(record.getAdminL1());
        oldAddressRecord.setAdminL2(record.getAdminL2());
        oldAddressRecord.setAdminL3(record.getAdminL3());
        oldAddressRecord.setAdminL4(record.getAdminL4());
        oldAddressRecord.setAdminL5(record.getAdminL5());
        oldAddressRecord.setAdminL6(record.getAdminL6());
        oldAddressRecord.setAdminL7(record.getAdminL7());
        oldAddressRecord.setCountry(record.getCountry());
        oldAddressRecord.setPostalCode(record.getPostalCode());
        oldAddressRecord.setRichPostalCodes(record.getRichPostalCodes());
        oldAddressRecord.setRichPostalCodesLat(record.getRichPostalCodesLat());
        oldAddressRecord.setUniDBIDs(record.getUniDBIDs());
        List<TGDBAddressPoint> oldAddressPoints = new ArrayList<>();
        oldAddressRecord.setAddressPointList(oldAddressPoints);
        List<TGDBAddressPoint> addressPoints = record.getAddressPointList();
        // The point list must be non-null; if no point is flagged old, the returned record has no
        // points and the source is unchanged.
        for (TGDBAddressPoint addressPoint : addressPoints) {
            if (addressPoint.getIsOld()) {
                oldAddressPoints.add(addressPoint);
            }
        }
        // old-format points are moved out of the source record
        addressPoints.removeAll(oldAddressPoints);

        // For example, a source with points A (old), B and C (old) keeps only B, and the returned
        // record holds A and C.
        return oldAddressRecord;
    }

    @Override
    protected Integer processOldAddress(List<TnGeoAddressRecord> oldAddrList, TnGeoCountry country) {
        int count = 0;
        long s1 = 0;
        long s2 = 0;
        // IDs are written before any table write, and the returned map from ID to ways is what the
        // compaction step uses later.
        Map tgdbWaysMap = writeIDs(oldAddrList, country, LogicBlockName.OLD_ADDRESS_ID_GENERATOR,
                OLD_ADDR_ID_TABLE).getTnGeoIDTGDBWaysMap();

        // When the uncompacted table is turned off, this block is skipped and the tracker gets no
        // numbers for OLD_ADDRESS_TABLE_WRITER.
        if (DBConfiguration.getInstance().generateUnCompactTable()) {
            ProcessTracker.getInstance().getCurrentTracker().getBlockTracker(LogicBlockName.OLD_ADDRESS_TABLE_WRITER)
                    .addInput(oldAddrList.size());

            s1 = System.currentTimeMillis();
            TnGeoKROldAddressWriter writer = new TnGeoKROldAddressWriter(country, DBConfiguration.getInstance()
                    .getGeoCoderCurrentSchema(), "addr", TnGeoAddressTableMode.UN_COMPACT);
            count = writer.write(oldAddrList);
            s2 = System.currentTimeMillis();

            ProcessTracker.getInstance().getCurrentTracker().getBlockTracker(LogicBlockName.OLD_ADDRESS_TABLE_WRITER)
                    .addOutput(count);
            ProcessTracker.getInstance().getCurrentTracker().getBlockTracker(LogicBlockName.OLD_ADDRESS_TABLE_WRITER)
                    .addElapsed(s2 - s1);
        }

        // Compaction runs whether or not the uncompacted table was written, because the compact
        // table and the return value both depend on it.
        List<TnGeoAddressRecord> compactOldAddrList = generateCompressAddr(oldAddrList,
                tgdbWaysMap, LogicBlockName.OLD_ADDRESS_COMPACTOR);
        // An empty compacted list ends the method with 0 and skips the compact write, even if the
        // uncompacted table was already written above.
        if (CollectionUtils.isEmpty(compactOldAddrList)) {
            logger.error("The old format compress address is empty, nothing will be write into database.");
            return 0;
        }

        if (DBConfiguration.getInstance().generateCompactTable()) {
            ProcessTracker.getInstance().getCurrentTracker()
                    .getBlockTracker(LogicBlockName.OLD_ADDRESS_COMPACT_TABLE_WRITER).addInput(compactOldAddrList.size());
            s1 = System.currentTimeMillis();
            TnGeoKROldAddressWriter writer = new TnGeoKROldAddressWriter(country, DBConfiguration.getInstance()
                    .getGeoCoderCurrentSchema(), "addr_compact", TnGeoAddressTableMode.COMPACT);
            // count is reused here, so the tracker's output for this block is the number the
            // compact writer reports, not the uncompacted one.
            count = writer.write(compactOldAddrList);

            s2 = System.currentTimeMillis();
            ProcessTracker.getInstance().getCurrentTracker()
                    .getBlockTracker(LogicBlockName.OLD_ADDRESS_COMPACT_TABLE_WRITER).addOutput(count);
            ProcessTracker.getInstance().getCurrentTracker()
                    .getBlockTracker(LogicBlockName.OLD_ADDRESS_COMPACT_TABLE_WRITER).addElapsed(s2 - s1);
        }
        // The result is the size of the compacted list, not the number of rows either writer
        // reported, and it is returned even when the compact table is turned off.
        return compactOldAddrList.size();
    }
}
