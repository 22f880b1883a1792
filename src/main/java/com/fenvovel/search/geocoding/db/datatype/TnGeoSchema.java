package com.fenvovel.search.geocoding.db.datatype;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

// a TnGeo schema name such as uber_na_geocoder_15q1_v10 (or uber_na_geocoder_16q1_v11_plus)
public class TnGeoSchema {
    private static final Pattern SCHEMA_PATTERN =
            Pattern.compile("^(\\w+_)?geocoder_(\\w+_)?\\d{2}q\\d_v(\\d+)(_\\w+)?$", Pattern.CASE_INSENSITIVE);

    private int version = 0;

    // returns false when the name is not a versioned geocoder schema name
    public boolean parse(String schemaName) {
        if (StringUtils.isBlank(schemaName)) {
            return false;
        }
        Matcher matcher = SCHEMA_PATTERN.matcher(schemaName.trim());
        if (!matcher.matches()) {
            return false;
        }
        version = Integer.parseInt(matcher.group(3));
        return true;
    }

    public int getVersion() {
        return version;
    }
}
