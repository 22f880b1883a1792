/*
 * Strips configured street names from ways and tells the caller whether a way is left with no
 * names at all. On first use, removeIgnoreWay builds a static map from way head id to a set of
 * names, reading a CSV on the classpath through initializeIgnoreWayMap and processLine2Map. It
 * then passes the way's matching set to removeIgnoreName, which edits the way's official and
 * alternative name lists in place. The map is shared by every later call once it is built.
 */
package com.fenvovel.search.geocoding.db.utils;

import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBWay;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CNIgnoreWayUtils {

    private static final Logger logger = Logger.getLogger(CNIgnoreWayUtils.class);

    private static final String ignoreWayFile = "config/CN_IGNORE_WAY_FILE.csv";

    private static Map<BigDecimal, Set<String>> ignoreWayMap;

    /**
     * Returns true only when the way had an entry in the map and both its official and alternative
     * name lists are empty after removal. A way with no entry is left untouched and returns false.
     */
    public static boolean removeIgnoreWay(TGDBWay cnWay){
        BigDecimal key = cnWay.getHeader().getHeadId();
        // Loading happens once: after an IOException the map is still set to an empty map, so the
        // file is not read again and every later way returns false.
        if (ignoreWayMap == null) {
            initializeIgnoreWayMap();
        }
        Set<String> ignoreSet = ignoreWayMap.get(key);
        if(ignoreSet==null){
            return false;
        }

        removeIgnoreName(cnWay,ignoreSet);

        if(cnWay.getOfficialNames().size()==0 && cnWay.getAlternativeName().size()==0){
            return true;
        }
        return false;
    }

    private static void removeIgnoreName(TGDBWay cnWay, Set<String> ignoreSet){
        Set<String> removeSet = new HashSet<>();
        Set<String> notRemoveSet = new HashSet<>();
        Set<TGDBAttributeName> updateNameSet = new HashSet<TGDBAttributeName>();

        // Matching name objects are gathered into one set that is removed from both lists
        // afterwards; removeSet and notRemoveSet hold plain strings only for the log message.
        for(TGDBAttributeName name : cnWay.getOfficialNames()){
            if(ignoreSet.contains(name.getName())){
                updateNameSet.add(name);
                removeSet.add(name.getName());
            }else {
                notRemoveSet.add(name.getName());
            }
        }

        for(TGDBAttributeName name : cnWay.getAlternativeName()){
            if(ignoreSet.contains(name.getName())){
                updateNameSet.add(name);
                removeSet.add(name.getName());
            }else {
                notRemoveSet.add(name.getName());
            }
        }

        cnWay.getOfficialNames().removeAll(updateNameSet);
        cnWay.getAlternativeName().removeAll(updateNameSet);

        // An error is logged when a configured name matched neither list, e.g. ignoreSet {A, B}
        // with only A on the way; the log shows the configured set, the names kept and the names
        // removed.
        Set<String> left = new HashSet<>(ignoreSet);
        left.removeAll(removeSet);
        if(left.size()>0){
            logger.error("Inconstence ID : "
                    + cnWay.getHeader().getHeadId()
                    + ",(" + ignoreSet + "),(" + notRemoveSet + "),remove(" + removeSet + ")");
        }
    }

    private static void initializeIgnoreWayMap(){
        List<String> ignore_way_names = null;
        try {
            ignore_way_names = FileUtils.readLines(new File(CNIgnoreWayUtils
                    .class.getClassLoader().getResource(ignoreWayFile).getPath()), "utf-8");
        } catch (IOException e) {
            logger.error("Could not initialize ignore way file", e);
        }

        ignoreWayMap = new HashMap<BigDecimal, Set<String>>();
        if(ignore_way_names==null)
            return;
        for(String s:ignore_way_names){
            processLine2Map(s);
        }
    }
    /**
     * Each line is split on commas and only the first two fields are used, with surrounding spaces
     * and all double quotes removed. Lines whose id is not all digits, such as a header row, are
     * skipped without a warning.
     */
    private static void processLine2Map(String line){
        try{
            String items[] = line.split(",");
            if(items.length<2){
                logger.warn("Invalid ignore record : " + line);
                return;
            }

            String id = items[0].trim().replaceAll("\"", "");
            String name = items[1].trim().replaceAll("\"", "");
            if(!StringUtils.isNumeric(id))
                return;

            // way head id is derived from the record id
            BigDecimal key = new BigDecimal(id).multiply(new BigDecimal(1000)).add(new BigDecimal(100));
            // Record id 42 becomes key 42 × 1000 + 100 = 42100, which must equal the way header's
            // head id for its names to apply. Repeated ids gather all their names in one set.
            if(ignoreWayMap.get(key)==null){
                Set<String> set = new HashSet<>();
                set.add(name);
                ignoreWayMap.put(key,set);
            }else{
                ignoreWayMap.get(key).add(name);
            }
        }catch (Exception e){
            logger.error(e.getMessage(),e);
        }

    }
}
