/*
 * Lists three reader kinds: ways, admin centers and zip centers.
 */
package com.fenvovel.search.geocoding.db.datatype.tgdb;

public enum TGDBReaderType {
    WAYS,
    ADMIN_CENTER,
    ZIP_CENTER
}
