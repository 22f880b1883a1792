/*
 * Builds CREATE INDEX statements on hstore tag expressions of the relations and admin_centers
 * tables in a given schema, so queries filtering on those tags can use an index.
 */
package com.fenvovel.search.geocoding.db.common.statement;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;

public class TGUnidbStatement {
    /**
     * create index on relation hstore tags_boundary column
     */
    public static String createIndexForUnidbRelationBoundary(String schema) {
        String sql = "CREATE INDEX relations_tags_key_boundary_index on " + schema + ".relations ( (tags->'boundary') );";
        return sql;
    }

    /**
     * create index on relation hstore tags_type column
     */
    public static String createIndexForUnidbRelationType(String schema) {
        String sql = "CREATE INDEX relations_tags_key_type_index on " + schema + ".relations ( (tags->'type') );";
        return sql;
    }

    /**
     * create index on relation hstore tags_name column
     */
    public static String createIndexForUnidbRelationName(TnGeoCountry country, String schema) {
        ACLanguage language = country.getLanguages().get(0);
        // Unlike the other statements here, this one uses IF NOT EXISTS. The name comes from the
        // country's first language, lowercased, so "DE" gives relations_tags_key_name_de_index on
        // tags->'name:de'.
        String sql = "CREATE INDEX IF NOT EXISTS relations_tags_key_name_" + language.getLanguage().toLowerCase() + "_index on " + schema + ".relations ( (tags->'name:" + language.getLanguage().toLowerCase() + "') );";
        return sql;
    }

    /**
     * create index on admin_centers
     */
    public static String createIndexForUnidbAdminCenters(String schema) {
        StringBuilder sb = new StringBuilder();
        // The returned string holds two statements separated by ";\n", so it must be run in a way
        // that accepts more than one statement at once.
        sb.append("CREATE INDEX nodes_tags_key_type_index on ").append(schema).append(".admin_centers ( (tags->'type') );\n")
                .append("CREATE INDEX nodes_tags_key_place_index on ").append(schema).append(".admin_centers ( (tags->'place') );");
        return sb.toString();
    }
}
