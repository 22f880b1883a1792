/*
 * Adapts the inherited address writer so each table it targets carries a kor2_ prefix, keeping the
 * schema-qualified and bare names matched.
 */
package com.fenvovel.search.geocoding.db.writer.kor;

import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.writer.TnGeoAddressWriter;

public class TnGeoKROldAddressWriter extends TnGeoAddressWriter {
    public TnGeoKROldAddressWriter(TnGeoCountry country, String schemaName, String tableName, TnGeoAddressTableMode mode) {
        super(country, schemaName, tableName, mode);
    }

    @Override
    protected String fullTableName() {
        // For example, schema geo and table road give geo.kor2_road.
        return schema + ".kor2_" + tableName;
    }

    @Override
    protected String tableName() {
        return "kor2_" + tableName;
    }
}
