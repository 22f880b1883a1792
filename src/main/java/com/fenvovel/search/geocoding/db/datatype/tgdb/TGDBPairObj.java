/*
 * Parses "key=value" pairs separated by semicolons into a map that can be queried by key.
 */
package com.fenvovel.search.geocoding.db.datatype.tgdb;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class TGDBPairObj {
    private Map<String, String> maps = new HashMap<>();

    //ADDR_TYPE=S;SW_LEFT=1234
    public TGDBPairObj(String val){
        if(StringUtils.isBlank(val)){
            return;
        }

        String[] pairs = StringUtils.split(val, ";");
        if(ArrayUtils.isEmpty(pairs)){
            return;
        }

        for(String pair : pairs){
            String[] kv = StringUtils.split(pair, "=");
            if(ArrayUtils.isEmpty(kv) || kv.length != 2){
                continue;
            }
            maps.put(kv[0], kv[1]);
        }
    }

    public boolean containsKey(String key){
        return maps.containsKey(key);
    }

    public String getValue(String key){
        return maps.get(key);
    }
}
