/*
 * Helpers that read from and build PGHStore key-value maps. The two lookup methods copy the
 * entries whose keys pass a test, a regex or a prefix, into a new HashMap, and they return an
 * empty map rather than null when the store is null. toHStore turns any map into string pairs, and
 * put joins values stored under one key.
 */
package com.fenvovel.search.geocoding.db.utils;

import com.fenvovel.search.geocoding.db.datatype.tgdb.PGHStore;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

public class HStoreUtils {

    public static Map<String,String> getMapByPattern(PGHStore hstore, Pattern pattern){
        Map<String,String> map = new HashMap<String,String>();

        if(hstore==null||pattern==null)
            return map;

        Set<String> keys = hstore.keySet();
        for(String k : keys){
            Matcher m = pattern.matcher(k);
            // matches() requires the whole key to fit the pattern, so the pattern name:.* selects
            // name:en but not alt_name:en.
            if(m.matches()){
                map.put(k,hstore.get(k));
            }
        }
        return map;
    }

    /**
     * Get items in HStore with specified prefix
     * @param hstore
     * @param prefix: prefix is not case sensitive
     * @return
     */
    public static Map<String,String> getPrefixMatched(PGHStore hstore, String prefix){
        Map<String,String> map = new HashMap<String,String>();

        if(hstore==null)
            return map;

        Set<String> keys = hstore.keySet();
        for(String k : keys){
            // A key equal to the prefix in any case is taken. The startsWith test, however,
            // compares against the lowercased prefix without lowering the key, so prefix Name
            // picks name:en but not Name:en.
            if(StringUtils.equalsIgnoreCase(k,prefix) || StringUtils.startsWith(k,prefix.toLowerCase())){
                map.put(k,hstore.get(k));
            }
        }
        return map;
    }

    /**
     * convert normal Map to PG HStore
     *
     * @param map normal map
     * @return PG HStore
     */
    public static <T,E> PGHStore toHStore(Map<T, E> map) {
        Map<String,String> resultMap = new HashMap();
        // An empty or null map gives an empty store, not null.
        if(MapUtils.isEmpty(map)){
            return new PGHStore(resultMap);
        }
        for(Map.Entry<T,E> entry:map.entrySet()){
            // Keys and values are stored through toString, so keys whose strings are equal
            // overwrite one another in the result.
            resultMap.put(entry.getKey().toString(),entry.getValue().toString());
        }
        return new PGHStore(resultMap);
    }

    private static void put(Map<String,String> map, String k, String v){
        // An existing value is extended rather than replaced, e.g. putting b under a key that
        // holds a yields a|b.
        if(map.containsKey(k)){
            v = map.get(k) + "|" + v;
        }
        map.put(k, v);
    }

}
