/*
 * Orders lists of geocoding database objects (admin records, admin names, logic block trackers,
 * attribute names, door range segments and units, door ranges and address points) so that output
 * built from them comes out in a repeatable order. Each public static method sorts the caller's
 * list in place with Collections.sort and one of the private comparators, then returns that same
 * list. Every public method is static synchronized, so they all share the class lock and no two
 * sorts from this class run at once. Collections.sort is stable, so elements a comparator ranks as
 * equal keep their input order.
 */
package com.fenvovel.search.geocoding.db.utils;

import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAddressPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRange;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRangeSegment;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRangeUnit;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBNameType;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminName;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminRecord;
import com.fenvovel.search.geocoding.db.tracker.LogicBlockTracker;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no state; a new comparator instance is created on every call.
 */
public class ObjectComparator {

    /**
     * Sort list of {@link TnGeoAdminRecord} objects with following specification: <br>
     * <ol type=i>
     * 
     * <li>Sorting by AdminLevel ascending</li>
     * <li>Sorting by NameType ascending, but O goes first</li>
     * <li>Sorting by name string ascending</li>
     * </ol>
     * 
     * @param admins
     *            admin records
     * @return sorted admin records
     */
    public static synchronized List<TnGeoAdminRecord> sortAdminRecords(List<TnGeoAdminRecord> admins) {
        // Sorts admins in place; the returned list is the argument itself, so callers may ignore
        // the return value.
        Collections.sort(admins, new TnGeoAdminComparator());
        return admins;
    }

    /**
     * Sorting by the logic step index ascending
     * 
     * @param trackers
     *            logic step names
     * @return sorted logic step names
     */
    public static synchronized List<LogicBlockTracker> sortBlocTrackers(List<LogicBlockTracker> trackers) {
        // Trackers with equal step indexes keep their input order, since the comparator returns 0
        // for them and the sort is stable.
        Collections.sort(trackers, new BlockTrackerComparator());
        return trackers;
    }

    /**
     * Sort attribute names by O-goes-first and String representation
     * 
     * @param names attribute names
     * @return sorted attribute names
     */
    public static synchronized List<TGDBAttributeName> sortAttributeNames(List<TGDBAttributeName> names) {
        Collections.sort(names, new AttributeComparator());
        return names;
    }

    /**
     * 
     * @param segments
     * @return sorted ranges
     */
    public static synchronized List<TGDBDoorRangeSegment> sortRangeSegments(List<TGDBDoorRangeSegment> segments) {
        // Segments are ordered by start and then end as Strings, not numbers, so "10" sorts before
        // "9".
        Collections.sort(segments, new RangeSegmentComparator());
        return segments;
    }

    public static synchronized List<TGDBAddressPoint> sortAddressPoints(List<TGDBAddressPoint> points) {
        // Points are ordered by the door string of their point unit, again as text rather than as
        // numbers.
        Collections.sort(points, new AddressPointComparator());
        return points;
    }

    public static synchronized List<TGDBDoorRange> sortDoorRanges(List<TGDBDoorRange> ranges) {
        Collections.sort(ranges, new DoorRangeComparator());
        return ranges;
    }

    /**
     * Sort range units by their MD5 string representation
     * 
     * @param ranges
     * @return sorted range units
     */
    public static synchronized List<TGDBDoorRangeUnit> sortRangeUnit(List<TGDBDoorRangeUnit> ranges) {
        // The MD5 string serves only as a sort key, giving an order that depends on unit contents
        // and not on input order.
        Collections.sort(ranges, new DoorRangeUnitComparator());
        return ranges;
    }

    /**
     * Sort admin names by their MD5 string representation
     * 
     * @param names the list of admin names
     * @return sorted admin names
     */
    public static synchronized List<TnGeoAdminName> sortAdminNames(List<TnGeoAdminName> names) {
        Collections.sort(names, new AdminNameComparator());
        return names;
    }
    
    // /////////////////////////////////////////////////////////////////////////
    // Comparators
    // /////////////////////////////////////////////////////////////////////////

    private static class TnGeoAdminComparator implements Comparator<TnGeoAdminRecord>{      
        
        /**
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare(TnGeoAdminRecord doc1, TnGeoAdminRecord doc2) {
            // Equal records return 0 before any getter is touched.
            if (doc1.equals(doc2)) {
                return 0;
            }
            // A lower admin sub level sorts first; the name decides only when the sub levels
            // match.
            int comp1 = doc1.getAdminLevel().getSubLevel();
            int comp2 = doc2.getAdminLevel().getSubLevel();
            
            if (comp1 > comp2) {
                return 1;
            }
            
            if (comp1 < comp2) {
                return -1;
            }
            
            // compare names
            TGDBNameType type1 = doc1.getName().getType();
            TGDBNameType type2 = doc2.getName().getType();
            
            // O type names go first
            if (TGDBNameType.ON.equals(type1) && TGDBNameType.AN.equals(type2)) {
            	return -1;
            } else if (TGDBNameType.AN.equals(type1) && TGDBNameType.ON.equals(type2)) {
            	return 1;
            }
            
            // The text key joins name, language code and form value with no separator and compares
            // them as Strings, so two records with equal names are ordered by the language and
            // form text that follows.
            String cmp1 = doc1.getName().getName() + 
            		doc1.getName().getLanguage().getLanguage() + 
            		doc1.getName().getForm().getValue();
            
            String cmp2 = doc2.getName().getName() + 
            		doc2.getName().getLanguage().getLanguage() + 
            		doc2.getName().getForm().getValue();
            
            return cmp1.compareTo(cmp2);
            
        }

    }

    private static class BlockTrackerComparator implements Comparator<LogicBlockTracker> {

        @Override
        public int compare(LogicBlockTracker tracker1, LogicBlockTracker tracker2) {

            // Ascending step index; equal indexes return 0.
            if (tracker1.getLogicName().getStepIndex() > tracker2.getLogicName().getStepIndex()) {
                return 1;
            }

            if (tracker1.getLogicName().getStepIndex() < tracker2.getLogicName().getStepIndex()) {
                return -1;
            }

            return 0;
        }

    }

    /**
     * To make the attribute list order be consistent: the attribute which starts with 'O' is the officialName, the others are alternative
     * names
     */
    private static class AttributeComparator implements Comparator<TGDBAttributeName> {

        @Override
        public int compare(TGDBAttributeName name1, TGDBAttributeName name2) {
            if (name1.equals(name2)) {
                return 0;
            }

            // Types decide only for an ON/AN pair, with ON first; any other pair is ordered by the
            // name string.
            TGDBNameType type1 = name1.getType();
            TGDBNameType type2 = name2.getType();

            // O type names go first
            if (TGDBNameType.ON.equals(type1) && TGDBNameType.AN.equals(type2)) {
            	return -1;
            } else if (TGDBNameType.AN.equals(type1) && TGDBNameType.ON.equals(type2)) {
            	return 1;
            }

            return name1.getName().compareTo(name2.getName());
        }

    }

    private static class RangeSegmentComparator implements Comparator<TGDBDoorRangeSegment> {

        @Override
        public int compare(TGDBDoorRangeSegment segment1, TGDBDoorRangeSegment segment2) {

            String start1 = segment1.getStart();
            String start2 = segment2.getStart();
            // Starts are matched ignoring case, and then the ends decide with a case-sensitive
            // compareTo. Example: ("1","9") against ("1","5") returns a positive value, so the
            // second segment sorts first.
            if (StringUtils.equalsIgnoreCase(start1, start2)) {
                String end1 = segment1.getEnd();
                String end2 = segment2.getEnd();
                return end1.compareTo(end2);
            }
            return start1.compareTo(start2);
        }
    }

    private static class AddressPointComparator implements Comparator<TGDBAddressPoint> {

        @Override
        public int compare(TGDBAddressPoint o1, TGDBAddressPoint o2) {
            // Equal points return 0 at once; otherwise the door strings decide.
            if (o1.equals(o2)) {
                return 0;
            }
            return o1.getPointUnit().getDoor().compareTo(o2.getPointUnit().getDoor());
        }
    }

    private static class DoorRangeComparator implements Comparator<TGDBDoorRange> {

        @Override
        public int compare(TGDBDoorRange doc1, TGDBDoorRange doc2) {
            // Ordering by each range's MD5 string gives a fixed order that does not depend on how
            // the input lists were concatenated.
            return doc1.toMD5String().compareTo(doc2.toMD5String());
        }
    }

    private static class DoorRangeUnitComparator implements Comparator<TGDBDoorRangeUnit> {

        @Override
        public int compare(TGDBDoorRangeUnit doc1, TGDBDoorRangeUnit doc2) {
            return doc1.toMD5String().compareTo(doc2.toMD5String());
        }
    }

    private static class AdminNameComparator implements Comparator<TnGeoAdminName> {

        @Override
        public int compare(TnGeoAdminName doc1, TnGeoAdminName doc2) {
            // Admin names use the same MD5 string ordering.
            return doc1.toMD5String().compareTo(doc2.toMD5String());
        }
    }
}
