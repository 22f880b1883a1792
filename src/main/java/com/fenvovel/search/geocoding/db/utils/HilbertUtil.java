/*
 * Turns a latitude/longitude into a Hilbert-curve key. The point is located in a 20-level quad
 * tree and the cell's letter token is read; each letter is then mapped through the index and
 * rotation tables, adding two bits per letter. The rotation state carried from letter to letter
 * makes the key depend on the whole path from the root.
 */
package com.fenvovel.search.geocoding.db.utils;

import com.spatial4j.core.context.SpatialContext;
import com.spatial4j.core.shape.impl.PointImpl;

import org.apache.lucene.spatial.prefix.tree.QuadPrefixTree;

/*
 * Computes Hilbert curve keys from geo locations via quad tree cell tokens.
 */
public class HilbertUtil {

    public static final QuadPrefixTree quadGrid = new QuadPrefixTree(SpatialContext.GEO, 20);

    static final int[][]hilbertIndexTable = {
        { 0, 3, 1, 2 },
        { 2, 1, 3, 0 },
        { 0, 1, 3, 2 },
        { 2, 3, 1, 0 }};

    static final int[][]hilbertRotationTable = {
        { 2, 0, 0, 3 },
        { 3, 1, 1, 2 },
        { 0, 2, 2, 1 },
        { 1, 3, 3, 0 }};

    public static long getHilbertKey(double lat, double lon, int level) {
        // PointImpl takes x then y, so lon is passed before lat, and the level is converted to a
        // tree depth first.
        return getHilbertKey(quadGrid.getCell(new PointImpl(lon, lat, SpatialContext.GEO), calcQuadLength(level)).getTokenString());
    }

    private static long getHilbertKey(String quadKey) {
        int len = quadKey.length();
        long hIndex = 0;
        int startRegion = 0;
        quadKey = quadKey.toUpperCase();
        // The last letter is handled after the loop because no following letter needs its
        // rotation. An empty key makes charAt(-1) throw.
        for(int i = 0; i < len - 1; i++) {
            int thisIndex = ((quadKey.charAt(i)) - 65);
            hIndex = (hIndex << 2) + hilbertIndexTable[startRegion][thisIndex];
            startRegion = hilbertRotationTable[startRegion][hilbertIndexTable[startRegion][thisIndex]];
        }  
        int thisIndex = quadKey.charAt(quadKey.length() - 1) - 65;
        hIndex = (hIndex << 2) + hilbertIndexTable[startRegion][thisIndex];
        return hIndex;
    }

    private static int calcQuadLength(int level){
        if(0 == (level % 2)) {
                // Odd levels round up: level 4 gives depth 10, and level 5 gives (6/2)*5 = 15.
                return (level/2)*5;
        } else {
                return ((level+1)/2)*5;
        }
    }
}
