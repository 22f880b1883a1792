/*
 * Counts the rows of two per-country incremental tables in a named database schema and prints the
 * counts, or compares them between two schemas. generate starts the shared TGDBConnector, reads
 * the schema's country list, then runs two count queries per country and builds one report per
 * country. The connector is closed in the finally block on every path. printReport and main write
 * semicolon-separated lines, and main pairs the results of two schemas by list position.
 */
package com.fenvovel.search.geocoding.db.reports;

import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;
import com.fenvovel.search.geocoding.db.utils.TnGeoDBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class IncrementalSizeReports {

    /**
     * Joined unquoted into every table name, so it must be a usable SQL schema identifier.
     */
    private String schema = "";

    public IncrementalSizeReports(String schema) {
        this.schema = schema;
    }

    /**
     * Returns an empty list if the connector fails to start or the schema lists no countries. On a
     * DBConnectionException or SQLException the stack trace is printed and the reports built so
     * far are returned, so the list can be partial.
     */
    public List<CountryReport> generate() {
        PreparedStatement ps = null;
        ResultSet res = null;
        Connection tgdbConn = null;
        List<CountryReport> reports = new ArrayList<CountryReport>();
        try {
            // start must succeed before getConnection is used. The early return still runs the
            // finally block, which closes the connector.
            boolean cnnCheck = TGDBConnector.getInstance().start();
            if(!cnnCheck){
                return Collections.emptyList();
            }
            tgdbConn = TGDBConnector.getInstance().getConnection();
            List<TnGeoCountry> countries = TnGeoDBUtils
                .getCountriesFromDB(
                    tgdbConn,
                    TGDBConnector.getInstance().getUniDBConnection(), "",
                    schema);
            if (CollectionUtils.isEmpty(countries)) {
                return Collections.emptyList();
            }
            for (TnGeoCountry country : countries) {
                // No report is produced for these two countries, so they are absent from both
                // print paths.
                if (TnGeoCountry.GEORGIA.equals(country)
                    || TnGeoCountry.CYPRUS.equals(country)) {
                    continue;
                }
                CountryReport report = new CountryReport(country);
                StringBuilder sb = new StringBuilder();
                // For schema "s" and ISO3 name "DEU" this yields "select count(*) from
                // s.deu_addr_compact_incremental".
                sb.append("select count(*) from ").append(schema).append(".")
                    .append(country.getIso3Name().toLowerCase())
                    .append("_addr_compact_incremental");
                ps = tgdbConn.prepareStatement(sb.toString());
                res = ps.executeQuery();
                // If no row comes back the count keeps its default of 0.
                if (res.next()) {
                    report.setCountOfAddress(res.getInt(1));
                }
                // Both are closed before ps and res are reassigned, because the finally block can
                // only reach the last pair. Under JDBC, closing them again there has no effect.
                res.close();
                ps.close();
                sb = new StringBuilder();
                sb.append("select count(*) from ").append(schema).append(".")
                    .append(country.getIso3Name().toLowerCase())
                    .append("_admin_center_compact_incremental");
                ps = tgdbConn.prepareStatement(sb.toString());
                res = ps.executeQuery();
                if (res.next()) {
                    report.setCountOfAdminCenter(res.getInt(1));
                }
                res.close();
                ps.close();
                // A report is added only after both queries succeed. A failure in either one ends
                // the whole loop.
                reports.add(report);
            }
        } catch (DBConnectionException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (res != null) {
                    res.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Runs after every return and exception, so each generate call starts and closes its
            // own connector session.
            TGDBConnector.getInstance().close();
        }
        return reports;
    }

    /**
     * Prints one line per report in the form ISO3;addressCount;adminCenterCount.
     */
    public void printReport(List<CountryReport> reports) {
        for (CountryReport report : reports) {
            System.out.println(report.getCountry().getIso3Name() + ";"
                + report.getCountOfAddress() + ";"
                + report.getCountOfAdminCenter());
        }
    }

    /**
     * Pairs the two schemas' reports by index, so it relies on both country lists coming back in
     * the same order. A mismatch or a shorter second list prints "Different country", and extra
     * entries in the second list are never printed.
     */
    public static void main(String[] args) {
        IncrementalSizeReports report = new IncrementalSizeReports(
            "uber_eu_geocoder_15q2_v3");
        List<CountryReport> result = report.generate();
        // The first generate has already closed the connector, so this call starts it again.
        IncrementalSizeReports currentReports = new IncrementalSizeReports("uber_eu_geocoder_15q2_v5");
        List<CountryReport> currentResults=currentReports.generate();
        for(int index=0;index<result.size();index++){
            if(index>=currentResults.size()||!result.get(index).getCountry().equals(currentResults.get(index).getCountry())){
                System.out.println("Different country");
            }else{
                // Output order is ISO3;oldAddress;newAddress;oldAdminCenter;newAdminCenter.
                System.out.println(result.get(index).getCountry().getIso3Name()+";"+result.get(index).getCountOfAddress()+";"+currentResults.get(index).getCountOfAddress()+";"+result.get(index).getCountOfAdminCenter()+";"+currentResults.get(index).getCountOfAdminCenter());
            }
        }
    }

    /**
     * One country's pair of counts. Each count stays 0 when its query returned no row.
     */
    private class CountryReport {
        private TnGeoCountry country = null;
        private int countOfAddress = 0;
        private int countOfAdminCenter = 0;

        public CountryReport(TnGeoCountry country) {
            this.country = country;
        }

        public TnGeoCountry getCountry() {
            return country;
        }

        public void setCountry(TnGeoCountry country) {
            this.country = country;
        }

        public int getCountOfAddress() {
            return countOfAddress;
        }

        public void setCountOfAddress(int countOfAddress) {
            this.countOfAddress = countOfAddress;
        }

        public int getCountOfAdminCenter() {
            return countOfAdminCenter;
        }

        public void setCountOfAdminCenter(int countOfAdminCenter) {
            this.countOfAdminCenter = countOfAdminCenter;
        }
    }
}
