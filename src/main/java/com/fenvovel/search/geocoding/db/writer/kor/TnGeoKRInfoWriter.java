/*
 * Adds Korea old-address statistics to the info table after the parent class has done its own
 * write. For each country period, one connection first makes sure three integer columns exist on
 * the table. It then updates that country's row with values read from the period's old-address
 * block trackers. Both statements are plain SQL strings built from the schema, the parent's table
 * name and the tracker values.
 */
package com.fenvovel.search.geocoding.db.writer.kor;

import com.fenvovel.search.geocoding.db.common.TGDBExecutor;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;
import com.fenvovel.search.geocoding.db.tracker.CountryTracker;
import com.fenvovel.search.geocoding.db.tracker.LogicBlockName;
import com.fenvovel.search.geocoding.db.writer.TnGeoInfoWriter;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class TnGeoKRInfoWriter extends TnGeoInfoWriter {
    private static Logger logger = Logger.getLogger(TnGeoKRInfoWriter.class);

    public TnGeoKRInfoWriter(String schema) {
        super(schema);
    }

    /**
     * The parent write runs first, and its result is returned unchanged whatever happens in the
     * old-address steps, so failures there show only in the log.
     */
    @Override
    protected int writeTable(List<CountryTracker> periods) {
        int rst = super.writeTable(periods);
        Connection conn = null;
        try {
            conn = TGDBConnector.getInstance().getConnection();
            for (CountryTracker period : periods) {
                logger.info("Adding columns for Korea old address statistic.\r");
                // The column statement is sent again for every period, and its if-not-exists
                // clauses make each repeat after the first add nothing. A failure in either
                // statement ends the loop, so later periods get no update.
                if (TGDBExecutor.executeUpdate(conn, addOldAddr2Info(schema))) {
                    logger.info("Writing Korea old address statistic.\r");
                    if (!TGDBExecutor.executeUpdate(conn, writeOldAddrInfo(schema, period))) {
                        logger.error("Couldn't write old address info into " + period.getCountry().getIso3Name() + "_info table");
                        break;
                    }
                } else {
                    logger.error("Couldn't add the columns for old address format info to " + period.getCountry().getIso3Name() + "_info table");
                    break;
                }
            }
        } catch (DBConnectionException e) {
            // A connection failure is printed and swallowed, and the method still returns the
            // parent's result.
            e.printStackTrace();
        }
        return rst;
    }

    private String addOldAddr2Info(String schema) {
        return "alter table " + schema + "." + tableName() + "\n" +
                " add if not exists old_addr_compact integer," +
                "add if not exists old_addr_max_compact integer," +
                "add if not exists old_addr_out integer";
    }

    /**
     * The three SET values come from trackers looked up on the period by block name: the
     * compactor's output, the compactor's max reserved value and the compact-table writer's
     * output. The WHERE clause limits the update to rows whose country equals the period's ISO3
     * name.
     */
    public String writeOldAddrInfo(String schema, CountryTracker period) {
        return  "UPDATE " + schema + "." + tableName() + "\n" +
                " SET old_addr_compact=" + period.getBlockTracker(LogicBlockName.OLD_ADDRESS_COMPACTOR).getOutput() + ",\n" +
                " old_addr_max_compact=" + period.getBlockTracker(LogicBlockName.OLD_ADDRESS_COMPACTOR).getMaxReservedValue() + ",\n" +
                " old_addr_out=" + period.getBlockTracker(LogicBlockName.OLD_ADDRESS_COMPACT_TABLE_WRITER).getOutput() + "\n" +
                "\tWHERE country = '" + period.getCountry().getIso3Name() + "'";
    }
}
