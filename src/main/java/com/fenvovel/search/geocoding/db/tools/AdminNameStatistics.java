/*
 * Builds, for one country, a per-key comparison of the administrative areas recorded in the
 * address table and in the admin-center table, then hands the rows to a table writer.
 * retrieveTable reads each compact table, and populate parses its hstore columns into maps of
 * admin type to hstore key to a set of "type@vendorKey@name" ids. statistic then walks every key
 * seen in either table, unions its ids per source, reduces them to their leading segment, and
 * stores each source and the street-minus-admin difference as ";"-joined strings. initInfo must
 * run on a map before retrieveTable or statistic touches it, because both call get on each admin
 * type without null checks.
 */
package com.fenvovel.search.geocoding.db.tools;

import com.fenvovel.address.common.datatype.DataSet;
import com.fenvovel.search.geocoding.db.admin.AdminRuleUnit;
import com.fenvovel.search.geocoding.db.configuration.ConfigurationReader;
import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.PGHStore;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;
import com.fenvovel.search.geocoding.db.utils.TnGeoCollectionUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AdminNameStatistics {
    private static Logger logger = Logger.getLogger(AdminNameStatistics.class);
    /**
     * Shared configuration singleton; populate asks it for the country's admin rule unit to turn
     * province ids into vendor keys.
     */
    ConfigurationReader configurationReader = ConfigurationReader.getInstance();

    /**
     * Computes the rows first and only then writes them, using the same current schema that
     * retrieveTable reads from.
     */
    public  void impl(String country)
    {
        List<AdminNameStatistics.DBObject>
                list =  statistic( country);

        AdminNameStatisticsTableWriter adminNameStatisticsTableWriter = new AdminNameStatisticsTableWriter(DBConfiguration.getInstance().getGeoCoderCurrentSchema());

        adminNameStatisticsTableWriter.write(list);
    }

    /**
     * Seeds all five admin types with empty inner maps, so later get calls never return null even
     * when a table yields no rows for a type.
     */
    private void initInfo(Map<ADMIN_TYPE, Map<String, Set<String>>> info) {
        info.put(ADMIN_TYPE.locality, new HashMap<>());
        info.put(ADMIN_TYPE.city, new HashMap<>());
        info.put(ADMIN_TYPE.county, new HashMap<>());
        info.put(ADMIN_TYPE.state, new HashMap<>());
        info.put(ADMIN_TYPE.postal_code, new HashMap<>());
    }

    /**
     * Each returned DBObject covers one hstore key. For example, if key k maps to city@v1@A in the
     * address table and to county@v2@B in the admin-center table, the street ids are "city@v1@A",
     * the admin ids are "county@v2@B", both counts are 1, the friendly diff is "city" and the id
     * diff is "city@v1@A".
     */
    public List<DBObject> statistic(String country) {
        Map<ADMIN_TYPE, Map<String, Set<String>>> addrInfo = new HashMap<>();
        Map<ADMIN_TYPE, Map<String, Set<String>>> adminCenterInfo = new HashMap<>();
        initInfo(addrInfo);
        initInfo(adminCenterInfo);
        retrieveTable(country, TABLE_TYPE.addr, addrInfo);
        retrieveTable(country, TABLE_TYPE.admin_center, adminCenterInfo);
        List<DBObject> result = new ArrayList<>();
        // Union of keys from both sources, so a key found in only one table still produces a row,
        // with empty strings and a zero count on the other side.
        Set<String> allNamestSet = new HashSet<>();
        allNamestSet.addAll(addrInfo.get(ADMIN_TYPE.locality).keySet());
        allNamestSet.addAll(addrInfo.get(ADMIN_TYPE.city).keySet());
        allNamestSet.addAll(addrInfo.get(ADMIN_TYPE.county).keySet());
        allNamestSet.addAll(addrInfo.get(ADMIN_TYPE.state).keySet());
        allNamestSet.addAll(addrInfo.get(ADMIN_TYPE.postal_code).keySet());

        allNamestSet.addAll(adminCenterInfo.get(ADMIN_TYPE.locality).keySet());
        allNamestSet.addAll(adminCenterInfo.get(ADMIN_TYPE.city).keySet());
        allNamestSet.addAll(adminCenterInfo.get(ADMIN_TYPE.county).keySet());
        allNamestSet.addAll(adminCenterInfo.get(ADMIN_TYPE.state).keySet());
        allNamestSet.addAll(adminCenterInfo.get(ADMIN_TYPE.postal_code).keySet());

        for (String name : allNamestSet) {

            DBObject dbObject = new DBObject();
            dbObject.setName(name);
            Set<String> fromStreet = collectAllAdminsForName(addrInfo, name);
            // The friendly set can only be as large as the number of distinct id prefixes, so the
            // counts set below are distinct-prefix counts rather than raw id counts.
            Set<String> fromStreetFriendly = collectAllFriendlyAdminsForName(country, fromStreet);
            dbObject.setFrom_street_ids(join(fromStreet));
            dbObject.setFrom_street_friendly_names(join(fromStreetFriendly));
            dbObject.setFrom_street_count(fromStreetFriendly.size());

            Set<String> fromAdmin = collectAllAdminsForName(adminCenterInfo, name);
            Set<String> fromAdminFriendly = collectAllFriendlyAdminsForName(country, fromAdmin);
            dbObject.setFrom_admin_ids(join(fromAdmin));
            dbObject.setFrom_admin_friendly_names(join(fromAdminFriendly));
            dbObject.setFrom_admin_count(fromAdminFriendly.size());

            // One-directional: only entries present from the street side and absent from the admin
            // side are reported, never the reverse.
            Set<String> frFriendly = findDiff(fromStreetFriendly, fromAdminFriendly);
            Set<String> frIds = findDiff(fromStreet, fromAdmin);

            dbObject.setDiff_friendly_names(join(frFriendly));
            dbObject.setDiff_ids(join(frIds));

            result.add(dbObject);
        }
        return result;
    }

    /**
     * Copies left into a TreeSet before removing, so the caller's sets are left untouched and the
     * result comes out sorted.
     */
    private Set<String> findDiff(Set<String> left, Set<String> right) {
        Set<String> diff = new TreeSet<>(left);
        diff.removeAll(right);
        return diff;
    }

    /**
     * Keeps the text before the first "@". Ids built by populate start with the admin type, so
     * "city@v1@A" contributes "city". The TreeSet removes duplicates and sorts the result.
     */
    private Set<String> collectAllFriendlyAdminsForName(String country, Set<String> ids) {
        TreeSet<String> friendlyNames = new TreeSet<>();
        for (String id : ids) {
            String[] parts = StringUtils.split(id, "@");
            String friendlyName = parts[0];
            friendlyNames.add(friendlyName);
        }

        return friendlyNames;

    }

    /**
     * Merges the sets stored under name across every admin type into one sorted set; types where
     * name is absent or has an empty set add nothing.
     */
    private Set<String> collectAllAdminsForName(Map<ADMIN_TYPE, Map<String, Set<String>>> addrInfo, String name) {
        TreeSet<String> result = new TreeSet<>();
        for (ADMIN_TYPE admin_type : addrInfo.keySet()) {

            Map<String, Set<String>> stringSetMap = addrInfo.get(admin_type);
            Set<String> strings = stringSetMap.get(name);
            if (strings != null && strings.size() > 0) {
                result.addAll(strings);
            }

        }
        return result;
    }


    /**
     * Returns "" for null or empty input; otherwise the elements joined with ";" in the set's
     * iteration order, which is sorted for the TreeSets passed in by statistic.
     */
    private String join(Set<String> set) {
        if (CollectionUtils.isEmpty(set)) {
            return "";
        } else {
            return StringUtils.join(set, ";");
        }

    }


    /**
     * Fills info in place from the country's compact table of the given kind; info must already
     * hold inner maps from initInfo.
     */
    private void retrieveTable(String country, TABLE_TYPE table_type, Map<ADMIN_TYPE, Map<String, Set<String>>> info) {
        Statement stmt = null;
        ResultSet rs = null;
        try {

            stmt = TGDBConnector.getInstance().getConnection().createStatement();
            // The table name is schema.country_tabletype_compact, built from the enum constant's
            // name, so renaming TABLE_TYPE constants changes which table is queried. At most 100
            // rows are read.
            String sql = "select state, county, city, locality, postal_code from " + DBConfiguration.getInstance().getGeoCoderCurrentSchema() + "." + country + "_" + table_type + "_compact" + " limit 100;";
            System.out.println(sql);
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                Map<AdminNameStatistics.ADMIN_TYPE, PGHStore> item = new HashMap<>();
                // Only columns 1 to 4 are read; the fifth, postal_code, is never parsed, so the
                // postal_code inner maps stay empty.
                PGHStore state = new PGHStore(rs.getString(1));
                PGHStore county = new PGHStore(rs.getString(2));
                PGHStore city = new PGHStore(rs.getString(3));
                PGHStore locality = new PGHStore(rs.getString(4));

                item.put(AdminNameStatistics.ADMIN_TYPE.state, state);
                item.put(AdminNameStatistics.ADMIN_TYPE.county, county);
                item.put(AdminNameStatistics.ADMIN_TYPE.city, city);
                item.put(AdminNameStatistics.ADMIN_TYPE.locality, locality);

                populate(country, AdminNameStatistics.ADMIN_TYPE.locality, item.get(AdminNameStatistics.ADMIN_TYPE.locality), info.get(AdminNameStatistics.ADMIN_TYPE.locality));
                populate(country, AdminNameStatistics.ADMIN_TYPE.city, item.get(AdminNameStatistics.ADMIN_TYPE.city), info.get(AdminNameStatistics.ADMIN_TYPE.city));
                populate(country, AdminNameStatistics.ADMIN_TYPE.county, item.get(AdminNameStatistics.ADMIN_TYPE.county), info.get(AdminNameStatistics.ADMIN_TYPE.county));
                populate(country, AdminNameStatistics.ADMIN_TYPE.state, item.get(AdminNameStatistics.ADMIN_TYPE.state), info.get(AdminNameStatistics.ADMIN_TYPE.state));

            }


        } catch (DBConnectionException e) {
            // All failures are logged and swallowed, so statistic goes on with whatever rows were
            // read before the error, possibly none.
            e.printStackTrace();
            logger.error(e.getMessage(), e);
        } catch (SQLException e) {
            e.printStackTrace();
            logger.error(e.getMessage(), e);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e.getMessage(), e);
        } finally {
            // Closes the result set and statement but not the connection, which stays with
            // TGDBConnector.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                logger.error(e.getMessage(), e);
            }
        }


    }


    /**
     * Each hstore entry maps a key to a value of "!"-separated fields, where field 2 is a province
     * id and field 3 a name. Every valid entry adds one id to the set stored under that key in
     * adminInfo.
     */
    private void populate(String country, AdminNameStatistics.ADMIN_TYPE adminType, PGHStore pghStore, Map<String, Set<String>> adminInfo) {
        if (pghStore == null) return;

        // Looked up again for each hstore column of each row; it depends only on country and the
        // fixed data set.
        AdminRuleUnit adminRuleUnit = configurationReader.getAdminRuleUnit(TnGeoCountry.parse(country), DataSet.HERE);

        for (Map.Entry<String, String> entry : pghStore.entrySet()) {
            String value = entry.getValue();
            // StringUtils.split treats runs of "!" as one separator and drops empty tokens, so
            // empty fields shift later fields left and change the array length.
            String[] vArray = StringUtils.split(value, "!");
            if (TnGeoCollectionUtils.isSpecifiedLengthArray(vArray, 4)) {
                String province_id = vArray[2];
                String name = vArray[3];
                // Province id "0" selects the rule for the bare type name, for example "city". Any
                // other id, such as 12, selects "city_12". The resulting id reads "city@<vendor
                // key>@<name>".
                String vKey = vArray[2].equals("0") ? adminRuleUnit.getVendorKey(adminType.toString()) : adminRuleUnit.getVendorKey(adminType.toString() + "_" + province_id);
                String value1 = adminType.toString() + "@" + vKey + "@" + name;
                // Sets merge ids when several rows share a key, and exact duplicates are stored
                // only once.
                if (adminInfo.containsKey(entry.getKey())) {
                    adminInfo.get(entry.getKey()).add(value1);
                } else {
                    Set<String> set = new HashSet<>();
                    set.add(value1);
                    adminInfo.put(entry.getKey(), set);
                }
            } else {
                logger.error("Wrong format: " + value);
            }

        }

    }


    private void writeTable() {


    }


    /**
     * Non-static inner class, so instances need an enclosing AdminNameStatistics; statistic
     * creates them. The id and name fields hold ";"-joined strings and the counts hold
     * distinct-prefix counts.
     */
    public class DBObject {
        private String name;
        private String from_street_friendly_names;
        private String from_admin_friendly_names;
        private String from_street_ids;
        private String from_admin_ids;
        private int from_street_count;
        private int from_admin_count;
        private String diff_friendly_names;
        private String diff_ids;


        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getFrom_street_friendly_names() {
            return from_street_friendly_names;
        }

        public void setFrom_street_friendly_names(String from_street_friendly_names) {
            this.from_street_friendly_names = from_street_friendly_names;
        }

        public String getFrom_admin_friendly_names() {
            return from_admin_friendly_names;
        }

        public void setFrom_admin_friendly_names(String from_admin_friendly_names) {
            this.from_admin_friendly_names = from_admin_friendly_names;
        }

        public String getFrom_street_ids() {
            return from_street_ids;
        }

        public void setFrom_street_ids(String from_street_ids) {
            this.from_street_ids = from_street_ids;
        }

        public String getFrom_admin_ids() {
            return from_admin_ids;
        }

        public void setFrom_admin_ids(String from_admin_ids) {
            this.from_admin_ids = from_admin_ids;
        }

        public int getFrom_street_count() {
            return from_street_count;
        }

        public void setFrom_street_count(int from_street_count) {
            this.from_street_count = from_street_count;
        }

        public int getFrom_admin_count() {
            return from_admin_count;
        }

        public void setFrom_admin_count(int from_admin_count) {
            this.from_admin_count = from_admin_count;
        }

        public String getDiff_friendly_names() {
            return diff_friendly_names;
        }

        public void setDiff_friendly_names(String diff_friendly_names) {
            this.diff_friendly_names = diff_friendly_names;
        }

        public String getDiff_ids() {
            return diff_ids;
        }

        public void setDiff_ids(String diff_ids) {
            this.diff_ids = diff_ids;
        }
    }


    /**
     * Constant names are placed verbatim into table names by retrieveTable.
     */
    enum TABLE_TYPE {
        admin_center, addr
    }

    /**
     * Constant names are used verbatim as vendor-key lookup names and as id prefixes, so they also
     * become the friendly values.
     */
    enum ADMIN_TYPE {
        locality, city, county, state, postal_code
    }
}
