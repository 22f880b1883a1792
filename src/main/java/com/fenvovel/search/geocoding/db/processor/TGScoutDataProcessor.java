/*
 * Loads US geocoding data from flat files in one directory into the current geocoder schema. Every
 * file whose name ends in _street is paired with the same path ending in _xstreet, read into
 * address records and written to addr_compact. Then the city and zip center files are read and
 * written together to admin_center_compact. The main method starts the TGDBConnector singleton,
 * runs the processor on a fixed directory and closes the connector afterwards.
 */
package com.fenvovel.search.geocoding.db.processor;

import com.fenvovel.search.geocoding.db.adaptor.RawDataReader;
import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.exception.ProcessorInterruptionException;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;
import com.fenvovel.search.geocoding.db.tracker.ProcessTracker;
import com.fenvovel.search.geocoding.db.writer.TnGeoAddressWriter;
import com.fenvovel.search.geocoding.db.writer.TnGeoAdminCenterWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TGScoutDataProcessor implements IDBProcessor{

    private static Logger logger = Logger.getLogger(TGScoutDataProcessor.class);
    /**
     * The empty default is replaced by the constructor; a blank value makes process return before
     * any reading or writing.
     */
    private String filePath = "";

    public TGScoutDataProcessor(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public void process() throws ProcessorInterruptionException {

        if (StringUtils.isBlank(filePath)) {
            logger.error("Invalid file path.");
            return;
        }
        // Sets US as the current tracker before any writer runs; this processor writes no report
        // from it afterwards.
        ProcessTracker.getInstance().setCurrentTracker(TnGeoCountry.US);
        // add address record firstly
        RegexFileFilter fileFilter = new RegexFileFilter("^.*_street$");
        // A null directory filter means commons-io does not descend into subdirectories. The regex
        // must match the whole file name, so a name such as x_street.txt is skipped.
        Iterator<File> fileIterator = FileUtils.iterateFiles(new File(filePath), fileFilter, null);
        RawDataReader reader = new RawDataReader();
        while (fileIterator.hasNext()) {
            File streetFile = fileIterator.next();
            // StringUtils.replace changes every occurrence of _street in the absolute path,
            // directory names included, so /data/us_street becomes /data/us_xstreet.
            File crossStreetFile = new File(StringUtils.replace(streetFile.getAbsolutePath(), "_street", "_xstreet"));
            List addressRecords = reader.readAddressRecord(streetFile, crossStreetFile);
            // A file that yields no records is logged and skipped without stopping the remaining
            // files.
            if (CollectionUtils.isEmpty(addressRecords)) {
                logger.error("Can't get any address record from " + streetFile.getAbsolutePath());
                continue;
            }
            // insert to db;
            TnGeoAddressWriter addressWriter = new TnGeoAddressWriter(TnGeoCountry.US, DBConfiguration.getInstance().getGeoCoderCurrentSchema(), "addr_compact",TnGeoAddressTableMode.COMPACT);
            int res = addressWriter.write(addressRecords);
            logger.info(res + " records have been inserted into database.");
        }
        // then, add admin_center record;
        List adminCenters = new ArrayList<>();
        // Both center files must sit directly in the directory under these exact names. Their
        // records share one list, so a single write covers city and zip centers.
        adminCenters.addAll(reader.readCityCenterRecord(new File(filePath + "/" + "US_citycenter.txt")));
        adminCenters.addAll(reader.readZipCenterRecord(new File(filePath + "/" + "US_zipcenter.txt")));

        TnGeoAdminCenterWriter centerWriter = new TnGeoAdminCenterWriter(TnGeoCountry.US, DBConfiguration.getInstance().getGeoCoderCurrentSchema(), "admin_center_compact",TnGeoAddressTableMode.COMPACT) ;
        int cnt = centerWriter.write(adminCenters);
        logger.info(cnt + " admin centers have been inserted into database.");
    }


    public static void main(String[] args) throws ProcessorInterruptionException {
        // Processing runs only when the connector starts; otherwise main exits without touching
        // any files.
        if (!TGDBConnector.getInstance().start()) {
            return;
        }

        TGScoutDataProcessor scoutDataProcessor = new TGScoutDataProcessor("/Users/exampleuser/Workspace/TnGeoCoder/temp");
        scoutDataProcessor.process();
        TGDBConnector.getInstance().close();

    }
}
