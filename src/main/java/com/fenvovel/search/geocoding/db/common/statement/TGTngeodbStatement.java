/*
 * Builds PostgreSQL/PostGIS statement strings that attach administrative boundary geometry to a
 * per-country admin center table. Each table name is the schema, a dot, the country's ISO3 name
 * and a fixed suffix. The statements add array and border columns, then build materialized views
 * that collect way linestrings per admin center node. Other statements copy or update boundary
 * arrays per row, read them back, write merged border geometries and finally drop the array
 * columns. Nothing is executed here, and every argument is concatenated straight into the SQL
 * text, not bound as a parameter.
 */
package com.fenvovel.search.geocoding.db.common.statement;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.processor.TGDBAdminBoundaryProcessor;

import java.math.BigDecimal;
import java.util.Map;

import org.postgis.PGgeometry;

public class TGTngeodbStatement {
    /**
     * Each index name is used both by the pg_indexes lookup and by the matching CREATE INDEX, so
     * an existence check finds exactly the index these statements create.
     */
    private static final String RELATIONS_TAGS_KEY_ADMIN_LEVEL_INDEX = "relations_tags_key_admin_level_index";
    private static final String NODES_TAGS_KEY_ADMIN_LEVEL_INDEX = "nodes_tags_key_admin_level_index";

    /**
     * add boundary array columns for the tgdb table _admin_center_compact
     */
    public static String addBoundaryToTgdbAdminCenter(TnGeoCountry country, String schema) {
        // The suffix follows the ISO3 name with no separator, so country "USA" and schema "tgdb"
        // give "alter table tgdb.USA_admin_center_compact".
        return addBoundaryToTgdbAdminCenter(country, "_admin_center_compact", schema);
    }

    /**
     * Adds the same four columns to the incremental table, which
     * updateBoundaryOfTgdbAdminCenterIncre later fills and dropBoundaryArrayColumnIncre trims.
     */
    public static String addBoundaryToTgdbAdminCenterIncre(TnGeoCountry country, String schema) {
        return addBoundaryToTgdbAdminCenter(country, "_admin_center_compact_incremental", schema);
    }


    /**
     * This sql is used to update boundary columns for incremental data
     */
    public static String updateBoundaryOfTgdbAdminCenterIncre(TnGeoCountry country, String srcSchema, String dstSchema) {
        String dstTable = dstSchema + "." + country.getIso3Name() + "_admin_center_compact_incremental";
        String srcTable = srcSchema + "." + country.getIso3Name() + "_admin_center_compact";
        // The status filter depends on whether the two schemas match, ignoring case. With "geo"
        // and "GEO" the update touches rows whose status is not 'Deleted'. With different schemas
        // it touches only rows whose status is 'Deleted'.
        String operator = srcSchema.equalsIgnoreCase(dstSchema) ? "<>" : "=";
        StringBuilder sb = new StringBuilder();
        // Each of the four columns is copied by a correlated subquery on id. A target row with no
        // source row of that id gets NULL in every column, and a duplicate id in the source makes
        // PostgreSQL reject the update for returning more than one row.
        sb.append("UPDATE ").append(dstTable).append(" a\n")
                .append("SET outer_boundary=(\n")
                .append("\tselect outer_boundary\n")
                .append("\tFrom ").append(srcTable).append("\n")
                .append("\tWHERE 1=1\n")
                .append("\t and id=a.id),\n")
                .append("\t inner_boundary=(\n")
                .append("\tselect inner_boundary\n")
                .append("\tFrom ").append(srcTable).append("\n")
                .append("\tWHERE 1=1\n")
                .append("\t and id=a.id),\n")
                .append("\t outer_border=(\n")
                .append("\tselect outer_border\n")
                .append("\tFrom ").append(srcTable).append("\n")
                .append("\tWHERE 1=1\n")
                .append("\t and id=a.id),\n")
                .append("\t inner_border=(\n")
                .append("\tselect inner_border\n")
                .append("\tFrom ").append(srcTable).append("\n")
                .append("\tWHERE 1=1\n")
                .append("\t and id=a.id)\n")
                .append("\tWHERE status").append(operator).append("'Deleted';");
        return sb.toString();
    }

    /**
     * The two boundary columns are geometry arrays that hold many way linestrings, while the two
     * border columns hold one geometry each for the merged result.
     */
    private static String addBoundaryToTgdbAdminCenter(TnGeoCountry country, String table, String schema) {
        StringBuilder sb = new StringBuilder();
        sb.append("alter table ").append(schema).append(".").append(country.getIso3Name()).append(table).append("\n")
                .append("add column outer_boundary geometry[], add column inner_boundary geometry[]," +
                        "add column outer_border geometry,add column inner_border geometry");
        return sb.toString();
    }

    public static String findRelationAdminLevelIndex(String schema) {
        return findIndex(schema, RELATIONS_TAGS_KEY_ADMIN_LEVEL_INDEX, "relations");
    }

    public static String findNodesAdminLevelIndex(String schema) {
        return findIndex(schema, NODES_TAGS_KEY_ADMIN_LEVEL_INDEX, "nodes");
    }

    /**
     * The query returns no row when the index is absent and one row with its name when it exists,
     * so callers can test for an empty result. Schema, index and table names are matched as exact
     * quoted text.
     */
    private static String findIndex(String schema, String indexName, String table) {
        StringBuilder sql = new StringBuilder();
        sql.append("select indexname from pg_indexes where \n")
                .append("indexname='").append(indexName).append("'\n")
                .append("and schemaname='").append(schema).append("'\n")
                .append("and tablename='").append(table).append("';");
        return sql.toString();
    }

    /**
     * create index  on relation hstore tags_admin_level column
     */
    public static String createIndexForUnidbRelationAdminLevel(String schema) {
        // This is an expression index on the hstore value of admin_level and has no IF NOT EXISTS,
        // so a second run fails unless findRelationAdminLevelIndex shows the name is free.
        String sql = "CREATE INDEX " + RELATIONS_TAGS_KEY_ADMIN_LEVEL_INDEX + " on " + schema + ".relations ( (tags->'admin_level') );";
        return sql;
    }

    /**
     * create index  node_admin_level
     */
    public static String createIndexForUnidbNodesAdminLevel(String schema) {
        // Same as the relations index but on nodes, paired with findNodesAdminLevelIndex.
        String sql = "CREATE INDEX " + NODES_TAGS_KEY_ADMIN_LEVEL_INDEX + " on " + schema + ".nodes ( (tags->'admin_level') );";
        return sql;
    }

    public static String updateBoundaryOfTgdbAdminCenter(TnGeoCountry country, TGDBAdminBoundaryProcessor.AdminBoundary adminBoundary, String schema, boolean useName) {
        String table = "_admin_center_compact";
        // A null boundary becomes the empty array literal "{}". A non-null one is written through
        // its toString inside single quotes, so that text must already be a valid PostgreSQL array
        // literal.
        String outerBoundaryArray = adminBoundary.getOuterBoundary() == null ? "{}" : adminBoundary.getOuterBoundary().toString();
        String innerBoundaryArray = adminBoundary.getInnerBoundary() == null ? "{}" : adminBoundary.getInnerBoundary().toString();
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ").append(schema).append(".").append(country.getIso3Name()).append(table).append("\n")
                .append("\tSET outer_boundary = '").append(outerBoundaryArray).append("',\n")
                .append("\t")
                .append("\tinner_boundary = '").append(innerBoundaryArray).append("'\n")
                .append("\t");
        // With useName, the row is matched when its names hstore has the trimmed name as a key, so
        // several rows can match. Otherwise the row is matched by unidb_ids equal to the id's
        // text.
        if (useName) {
            // quotes inside the name are doubled so the SQL literal stays intact
            sb.append("\tWHERE exist(names, '").append(adminBoundary.getName().trim().replace("'", "''")).append("')");
        } else {
            sb.append("\tWHERE unidb_ids='").append(adminBoundary.getId()).append("'");
        }
        return sb.toString();
    }

    public static String getAdminBoundary(String schema, TnGeoCountry country) {
        // Reads every row of the view that createBoundaryView creates, and the "_admin_boundry"
        // suffix must match that view's name exactly.
        return "select * from " + schema + "." + country.getIso3Name() + "_admin_boundry";
    }

    public static String getCNStateBoundary(String schema, TnGeoCountry country) {
        // Reads the view that createCNStateBoundaryView creates, using the same "_state_boundry"
        // suffix.
        return "select * from " + schema + "." + country.getIso3Name() + "_state_boundry";

    }

    /**
     * Only rows of type CITY or COUNTY are returned.
     */
    public static String getUniDBIds(TnGeoCountry country, String schema) {
        StringBuilder sb = new StringBuilder();
        sb.append("select unidb_ids from \n")
                .append("\t").append(schema).append(".").append(country.getIso3Name()).append("_admin_center_compact").append("\n")
                .append("\twhere type in  ('CITY','COUNTY');");
        return sb.toString();
    }

    /**
     * Each map key is a relation admin_level and its value the node admin_level paired with it.
     * Each entry becomes one parenthesized subquery, in the map's iteration order. The counter
     * puts "union all" after every entry but the last, so two entries give "(q1) union all (q2)".
     * An empty map leaves "as ()" with no query, and nodesIds goes raw into IN (...), so it must
     * already be a comma-separated id list.
     */
    public static String createBoundaryView(TnGeoCountry country, String schema, Map<String, String> map, String nodesIds) {
        StringBuilder sb = new StringBuilder();
        sb.append("create materialized view " + schema + "." + country.getIso3Name() + "_admin_boundry as (");
        int loop = 0;
        for (String level : map.keySet()) {
            loop++;
            if (loop < map.size()) {
                sb.append(createBoundaryViewSql(country, schema, level, map.get(level), nodesIds)).append(" \n")
                        .append("union all \n");
            } else {
                sb.append(createBoundaryViewSql(country, schema, level, map.get(level), nodesIds));
            }
        }
        sb.append(")");
        return sb.toString();
    }

    public static String createCNStateBoundaryView(String schema, TnGeoCountry country) {
        StringBuilder sb = new StringBuilder();
        // States are keyed by the name:chi tag of admin_level 4 multipolygon relations. Outer
        // member ways are aggregated per state and left-joined to inner ones, so a state with no
        // inner members keeps a null inner_boundary.
        String oPre = "create materialized view " + schema + "." + country.getIso3Name() + "_state_boundry as (";
        String outerBuilder = "select r.tags->'name:chi' as state,array_agg(w.linestring) as outer_boundary from \t"
                + schema + ".ways w, " + schema + ".relations r, " + schema + ".relation_members m ";
        String outerWhere = "\twhere r.tags->'type'='multipolygon' and r.tags->'admin_level'='4' and m.member_role='outer' and m.relation_id=r.id and m.member_id=w.id group by r.tags->'name:chi'";
        String iPre = "select r.tags->'name:chi' as state,array_agg(w.linestring) as inner_boundary from ";
        String innerBuilder = "\t" + schema + ".ways w, " + schema + ".relations r, " + schema + ".relation_members m ";
        String innerWhere = "\twhere r.tags->'type'='multipolygon' and r.tags->'admin_level'='4' and m.member_role='inner' and m.relation_id=r.id and m.member_id=w.id group by r.tags->'name:chi'";
        sb.append(oPre).append("select o.state as state,o.outer_boundary as outer_boundary,i.inner_boundary as inner_boundary from \t")
                .append("( ").append(outerBuilder).append(outerWhere)
                .append(") ")
                .append("\t as o left join ")
                .append("\t( ").append(iPre).append(innerBuilder)
                .append(innerWhere)
                .append(") ")
                .append("\tas i on o.state=i.state")
                .append(")");
        return sb.toString();
    }

    private static String createBoundaryViewSql(TnGeoCountry country, String schema, String relation_admin_level, String nodes_admin_level, String nodesIds) {
        // Only the country's first language picks the name tag, lowercased, so "EN" gives
        // "name:en". An empty language list makes get(0) throw.
        ACLanguage language = country.getLanguages().get(0);
        String nodesAdminName = "n.tags->'name:" + language.getLanguage().toLowerCase() + "'";
        String relationAdminName = "r.tags->'name:" + language.getLanguage().toLowerCase() + "'";
        StringBuilder sb = new StringBuilder();
        // Two aggregations run over the same joins, outer members and inner members each grouped
        // by node id. A node is tied to a relation by equal localized names, by the given admin
        // levels, and by its l3 tag matching the way's l3:left or l3:right. The left join keeps
        // nodes with no inner ways, but a node with no outer ways is absent from the result.
        sb.append("(")
                .append("select a.id,a.outer_boundary,b.inner_boundary from ( \n")
                .append("\tselect n.id as id,array_agg(w.linestring) as outer_boundary \n")
                .append("\tFROM ").append(schema).append(".nodes n, \n")
                .append("\t").append(schema).append(".relations r, \n")
                .append("\t").append(schema).append(".relation_members m, \n")
                .append("\t").append(schema).append(".ways w \n")
                .append("\tWHERE 1 = 1 \n")
                .append("\tand n.id in (").append(nodesIds).append(") \n")
                .append("\tand m.relation_id = r.id \n")
                .append("\tand m.member_id = w.id \n")
                .append("\tand ").append(relationAdminName).append(" = ").append(nodesAdminName).append("\n")
                .append("\tand r.tags->'type' = 'multipolygon' \n")
                .append("\tand r.tags->'boundary' = 'administrative' \n")
                .append("\tand r.tags->'admin_level' ='").append(relation_admin_level).append("' \n")
                .append("\tand n.tags->'admin_level' ='").append(nodes_admin_level).append("' \n")
                .append("\tand (n.tags->'l3'=w.tags->'l3:left' or n.tags->'l3'=w.tags->'l3:right') \n")
                .append("\tand m.member_role = 'outer' group by n.id) a \n")
                .append("\tleft join  \n")
                .append("\t(select n.id as id,array_agg(w.linestring) as inner_boundary \n")
                .append("\tFROM ").append(schema).append(".nodes n, \n")
                .append("\t").append(schema).append(".relations r, \n")
                .append("\t").append(schema).append(".relation_members m, \n")
                .append("\t").append(schema).append(".ways w \n")
                .append("\tWHERE 1 = 1 \n")
                .append("\tand n.id in (").append(nodesIds).append(") \n")
                .append("\tand m.relation_id = r.id \n")
                .append("\tand m.member_id = w.id \n")
                .append("\tand ").append(relationAdminName).append(" = ").append(nodesAdminName).append("\n")
                .append("\tand r.tags->'type' = 'multipolygon' \n")
                .append("\tand r.tags->'boundary' = 'administrative' \n")
                .append("\tand r.tags->'admin_level' ='").append(relation_admin_level).append("' \n")
                .append("\tand n.tags->'admin_level' ='").append(nodes_admin_level).append("' \n")
                .append("\tand (n.tags->'l3'=w.tags->'l3:left' or n.tags->'l3'=w.tags->'l3:right') \n")
                .append("\tand m.member_role = 'inner' group by n.id) b on a.id=b.id")
                .append(")");
        return sb.toString();
    }

    /**
     * get all boundary objects from administration boundary table
     */
    public static String getAdminBoundaryOfTgdbAdminCenter(TnGeoCountry country, String schema) {
        StringBuilder sb = new StringBuilder();
        // Rows with a null or empty outer boundary array are skipped, so only rows that have
        // something to merge are returned.
        sb.append("select id,inner_boundary,outer_boundary from ").append(schema).append(".").append(country.getIso3Name()).append("_admin_center_compact")
                .append("\n")
                .append("\tWHERE outer_boundary is not null and \n")
                .append("\touter_boundary<>'{}';");
        return sb.toString();
    }

    /**
     * merge multi-polygon to one polygon
     */
    public static String mergeBoundaryForTgdbAdminCenter(TnGeoCountry country, String schema, PGgeometry outerBorder, PGgeometry innerBorder, BigDecimal id) {
        String table = "_admin_center_compact";
        StringBuilder sb = new StringBuilder();

        // Without an inner border, only outer_border is set and any existing inner_border is left
        // as it was. Geometries go in as quoted text from toString, and the id is written as an
        // unquoted number.
        if (innerBorder == null) {
            sb.append("UPDATE ").append(schema).append(".").append(country.getIso3Name()).append(table).append("\n")
                    .append(" SET outer_border='").append(outerBorder).append("'\n")
                    .append("\tWHERE id=").append(id);
        } else {
            sb.append("UPDATE ").append(schema).append(".").append(country.getIso3Name()).append(table).append("\n")
                    .append(" SET outer_border='").append(outerBorder).append("',\n")
                    .append("\tinner_border='").append(innerBorder).append("'\n")
                    .append("\tWHERE id=").append(id);
        }
        return sb.toString();
    }

    /**
     * Only the two array columns are dropped, and outer_border and inner_border stay with the
     * merged result.
     */
    private static String dropBoundaryArrayColumn(TnGeoCountry country, String schema, String table) {
        StringBuilder sb = new StringBuilder();
        sb.append("alter table ").append(schema).append(".").append(country.getIso3Name()).append(table).append("\n")
                .append("drop column outer_boundary, drop column inner_boundary;");
        return sb.toString();
    }

    /**
     * Targets the main admin center table.
     */
    public static String dropBoundaryArrayColumn(TnGeoCountry country, String schema) {
        return dropBoundaryArrayColumn(country,
                schema,
                "_admin_center_compact");

    }

    /**
     * Targets the incremental admin center table.
     */
    public static String dropBoundaryArrayColumnIncre(TnGeoCountry country, String schema) {
        return dropBoundaryArrayColumn(country,
                schema,
                "_admin_center_compact_incremental");

    }


}
