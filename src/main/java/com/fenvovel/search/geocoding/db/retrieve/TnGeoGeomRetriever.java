/*
 * Turns a geometry stored as ":"-separated WKT segments into a PostGIS PGgeometry in SRID 4326.
 * Each segment is parsed, then segments that share endpoints are stitched into point chains. Each
 * chain is rendered as a bracketed coordinate list and the whole is given a line or polygon type.
 * The two public methods then build extended WKT from that result, parse it again and return it
 * only if its parsed type is one they accept. All members are static and share only the logger,
 * and failures end in null rather than an exception.
 */
package com.fenvovel.search.geocoding.db.retrieve;

import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBGeomStr;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBGeomTypes;
import com.fenvovel.search.geocoding.db.exception.RecordParsingException;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.postgis.Geometry;
import org.postgis.PGgeometry;
import org.postgis.Point;

public class TnGeoGeomRetriever
{
    private static Logger log4j = Logger.getLogger(TnGeoGeomRetriever.class);

    /**
     * Extended-WKT prefix placed before the type name, separated by SEMICOLON, so every built
     * geometry carries SRID 4326.
     */
    private static final String COORDINATE_SYSTEM = "SRID=4326";
    private static final String SEMICOLON = ";";
    private static final String LEFT_BRACKET = "(";
    private static final String RIGHT_BRACKET = ")";
    private static final String COMMA = ",";

    /**
     * Reads column boundaryName from the current row and returns a line, polygon, multiline or
     * multipolygon, or null for a null, blank or unusable value; adminCenterId is used only in log
     * messages.
     */
    public static PGgeometry retrieveBoundary(ResultSet rset, BigDecimal adminCenterId,
            String boundaryName) throws RecordParsingException
    {
        TGDBGeomStr tgdbStr = null;
        StringBuffer geom = null;
        try
        {
            String wktStrs = rset.getString(boundaryName);
            // Curly braces are stripped before the blank check, so a value holding nothing but
            // braces and spaces yields null.
            if (wktStrs != null
                    && !StringUtils.isBlank(wktStrs =
                            wktStrs.replaceAll("\\{", "").replaceAll("\\}", "")))
            {
                tgdbStr = getGeomPoints(wktStrs);
                if (tgdbStr == null)
                {
                    log4j.error("This boundary not belongs to any kind of geometry. Admin center id:"
                                + adminCenterId);
                    return null;
                }
                else
                {
                    geom = new StringBuffer();
                    // A LINESTRING or POLYGON type means getTGDBGeomStr found exactly one chain,
                    // so only get(0) is read; any second chain would have made the type a MULTI
                    // one.
                    if (tgdbStr.getType().equals(TGDBGeomTypes.LINESTRING.getValue()))
                    {
                        geom.append(COORDINATE_SYSTEM).append(SEMICOLON)
                                .append(tgdbStr.getType())
                                .append(tgdbStr.getGeom().get(0).toString());
                        log4j.info("This admin center's " + boundaryName
                                   + " is LineString, id is " + adminCenterId);
                    }
                    else if (tgdbStr.getType().equals(TGDBGeomTypes.POLYGON.getValue()))
                    {
                        // The chain is wrapped in one more bracket pair to become the polygon's
                        // single ring, e.g. "(1.0 2.0,...)" becomes "POLYGON((1.0 2.0,...))" after
                        // the type string.
                        geom.append(COORDINATE_SYSTEM).append(SEMICOLON)
                                .append(tgdbStr.getType()).append(LEFT_BRACKET)
                                .append(tgdbStr.getGeom().get(0).toString()).append(RIGHT_BRACKET);
                    }
                    else if (tgdbStr.getType().equals(TGDBGeomTypes.MULTILINESTRING.getValue()))
                    {
                        geom.append(COORDINATE_SYSTEM).append(SEMICOLON)
                                .append(tgdbStr.getType()).append(LEFT_BRACKET);
                        for (StringBuffer sb : tgdbStr.getGeom())
                        {
                            geom.append(sb.toString()).append(COMMA);
                        }
                        // Swaps the comma left after the last chain for the closing bracket.
                        geom.replace(geom.length() - 1, geom.length(), RIGHT_BRACKET);
                        log4j.info("This admin center's " + boundaryName
                                   + " is MultiLineString, id is " + adminCenterId);
                    }
                    else if (tgdbStr.getType().equals(TGDBGeomTypes.MULTIPOLYGON.getValue()))
                    {
                        geom.append(COORDINATE_SYSTEM).append(SEMICOLON)
                                .append(tgdbStr.getType()).append(LEFT_BRACKET);
                        for (StringBuffer polygon : tgdbStr.getGeom())
                        {
                            // Each chain gets its own bracket pair, so every chain becomes a
                            // one-ring polygon inside the multipolygon.
                            geom.append(LEFT_BRACKET).append(polygon.toString())
                                    .append(RIGHT_BRACKET).append(COMMA);
                        }
                        geom.replace(geom.length() - 1, geom.length(), RIGHT_BRACKET);
                    }
                    PGgeometry pggeom = new PGgeometry(geom.toString());

                    // The built text is parsed again, and this type check keeps only the four
                    // accepted kinds, whatever the built text turned out to be.
                    Geometry geometry = pggeom.getGeometry();
                    if (geometry.getType() == Geometry.LINESTRING
                            || geometry.getType() == Geometry.POLYGON
                            || geometry.getType() == Geometry.MULTILINESTRING
                            || geometry.getType() == Geometry.MULTIPOLYGON)
                    {
                        return pggeom;
                    }
                    else
                    {
                        log4j.error("This boundary not belongs to any kind of geometry. Admin center id:"
                                    + adminCenterId);
                        return null;
                    }
                }
            }
            return null;
        }
        catch (SQLException e)
        {
            // SQL failures from reading the column or parsing WKT are logged and turned into null.
            log4j.error(e.getMessage());
            return null;
        }
    }

    /**
     * Same chain building as retrieveBoundary, but always yields line types: a polygon's ring
     * becomes a LINESTRING and a multipolygon's rings become a MULTILINESTRING. Unlike
     * retrieveBoundary, braces are not stripped here.
     */
    public static PGgeometry retrieveAddrLineString(String wktStrs)
    {
        if (StringUtils.isEmpty(wktStrs) || wktStrs == null)
        {
            return null;
        }
        PGgeometry pggeom = null;
        TGDBGeomStr tgdbStr = null;
        StringBuffer geom = null;
        try
        {
            tgdbStr = getGeomPoints(wktStrs);
            if (tgdbStr == null)
            {
                return null;
            }
            else
            {
                geom = new StringBuffer();
                if (tgdbStr.getType().equals(TGDBGeomTypes.LINESTRING.getValue())
                    || tgdbStr.getType().equals(TGDBGeomTypes.POLYGON.getValue()))
                {
                    // The first and only chain is emitted with the LINESTRING type whether it was
                    // classed as line or polygon.
                    geom.append(COORDINATE_SYSTEM).append(SEMICOLON).append(TGDBGeomTypes.LINESTRING.getValue())
                            .append(tgdbStr.getGeom().get(0).toString());
                }
                else if (tgdbStr.getType().equals(TGDBGeomTypes.MULTILINESTRING.getValue())
                        || tgdbStr.getType().equals(TGDBGeomTypes.MULTIPOLYGON.getValue()))
                {
                    geom.append(COORDINATE_SYSTEM).append(SEMICOLON)
                            .append(TGDBGeomTypes.MULTILINESTRING.getValue()).append(LEFT_BRACKET);
                    for (StringBuffer sb : tgdbStr.getGeom())
                    {
                        geom.append(sb.toString()).append(COMMA);
                    }
                    geom.replace(geom.length() - 1, geom.length(), RIGHT_BRACKET);
                }
                pggeom = new PGgeometry(geom.toString());
            }
        }
        catch (SQLException e)
        {
            // After a parse failure pggeom stays null, so the check below returns null.
            e.printStackTrace();
        }
        if (pggeom == null)
        {
            return null;
        }
        Geometry geometry = pggeom.getGeometry();
        if (geometry.getType() == Geometry.LINESTRING
                || geometry.getType() == Geometry.MULTILINESTRING)
        {
            return pggeom;
        }
        else
        {
            return null;
        }
    }

    /**
     * Renders each chain as "(x y,x y,...)" and derives one type for the whole list. For example,
     * points (1,2) and (3,4) give "(1.0 2.0,3.0 4.0)", since the coordinates are doubles.
     */
    private static TGDBGeomStr getTGDBGeomStr(List<LinkedList<Point>> plist)
    {
        if (plist == null)
        {
            return null;
        }
        Point p;
        List<StringBuffer> geoms = new ArrayList<StringBuffer>();
        LinkedList<Point> tmpPoint;
        StringBuffer tmpSb;
        String type = "";
        for (int i = 0; i < plist.size(); i++)
        {
            tmpSb = new StringBuffer();
            tmpPoint = plist.get(i);
            tmpSb.append(LEFT_BRACKET);
            for (Iterator it = tmpPoint.iterator(); it.hasNext();)
            {
                p = (Point) it.next();
                tmpSb.append(p.x).append(" ").append(p.y).append(COMMA);
            }
            // Replaces the trailing comma with the closing bracket.
            tmpSb.replace(tmpSb.length() - 1, tmpSb.length(), RIGHT_BRACKET);
            geoms.add(tmpSb);
            if (i == 0)
            {

                // The first chain sets the type: POLYGON if its first and last points are equal
                // (closed), otherwise LINESTRING.
                type =
                        tmpPoint.getFirst().equals(tmpPoint.getLast()) ? TGDBGeomTypes.POLYGON
                                .getValue() : TGDBGeomTypes.LINESTRING.getValue();
            }
            else
            {
                // From the second chain on, the type becomes MULTILINESTRING once any chain is
                // open and then stays so. MULTIPOLYGON results only when every chain is closed,
                // e.g. closed, closed gives MULTIPOLYGON but closed, open gives MULTILINESTRING.
                if (type.equals(TGDBGeomTypes.LINESTRING.getValue()))
                {
                    type = TGDBGeomTypes.MULTILINESTRING.getValue();
                }
                if (!type.equals(TGDBGeomTypes.MULTILINESTRING.getValue()))
                {
                    type =
                            tmpPoint.getFirst().equals(tmpPoint.getLast()) ? TGDBGeomTypes.MULTIPOLYGON
                                    .getValue()
                                                                          : TGDBGeomTypes.MULTILINESTRING
                                                                                  .getValue();
                }
            }
        }
        return new TGDBGeomStr(geoms, type);
    }

    /**
     * Splits on ":" and parses each piece as its own WKT; a piece that does not parse throws
     * SQLException to the caller.
     */
    private static TGDBGeomStr getGeomPoints(String geoHStoreStr) throws SQLException
    {
        List<PGgeometry> plist = new ArrayList<PGgeometry>();
        String[] wktStrs = geoHStoreStr.split(":");
        for (String wkt : wktStrs)
        {
            plist.add(new PGgeometry(wkt));
        }
        return getTGDBGeomStr(getGeomPoints(plist));
    }

    /**
     * Stitches segments into chains in input order. Each segment joins the first existing chain
     * that shares an endpoint, or starts a new chain. The shared point is kept twice, e.g. chain
     * (0 0,1 1) plus segment (1 1,2 2) becomes (0 0,1 1,1 1,2 2).
     */
    private static List<LinkedList<Point>> getGeomPoints(List<PGgeometry> pgeom)
    {
        List<LinkedList<Point>> points2De = new ArrayList<LinkedList<Point>>();
        for (PGgeometry pg : pgeom)
        {
            LinkedList<Point> p2d = null;
            for (int i = 0; i < points2De.size(); i++)
            {
                p2d = points2De.get(i);
                Point first = pg.getGeometry().getFirstPoint();
                Point last = pg.getGeometry().getLastPoint();
                if (first.equals(p2d.getLast()))
                {
                    for (int j = 0; j < pg.getGeometry().numPoints(); j++)
                    {
                        p2d.addLast(pg.getGeometry().getPoint(j));
                    }
                    break;
                }
                else if (last.equals(p2d.getFirst()))
                {
                    for (int j = pg.getGeometry().numPoints() - 1; j >= 0; j--)
                    {
                        p2d.addFirst(pg.getGeometry().getPoint(j));
                    }
                    break;
                }
                else if (last.equals(p2d.getLast()))
                {
                    for (int j = pg.getGeometry().numPoints() - 1; j >= 0; j--)
                    {
                        p2d.addLast(pg.getGeometry().getPoint(j));
                    }
                    break;
                }
                else if (first.equals(p2d.getFirst()))
                {
                    for (int j = 0; j < pg.getGeometry().numPoints(); j++)
                    {
                        p2d.addFirst(pg.getGeometry().getPoint(j));
                    }
                    break;
                }
                else
                {
                    // Reset so that, if no chain matches, p2d is null after the loop and a new
                    // chain is started below rather than joining the last chain examined.
                    p2d = null;
                    continue;
                }
            }
            // The grown chain may now touch other chains, so one pass joins those whose start
            // meets its end or whose end meets its start. Reversed chains are not joined here, and
            // the ends checked move as chains are added.
            if (p2d != null)
            {
                Iterator<LinkedList<Point>> iterator = points2De.iterator();
                LinkedList<Point> connect = null;
                ArrayList<LinkedList<Point>> removeList = new ArrayList<LinkedList<Point>>();
                while (iterator.hasNext())
                {
                    connect = iterator.next();
                    if (connect == p2d)
                    {
                        continue;
                    }
                    if (connect.getFirst().equals(p2d.getLast()))
                    {
                        p2d.addAll(connect);
                        removeList.add(connect);
                    }
                    else if (connect.getLast().equals(p2d.getFirst()))
                    {
                        p2d.addAll(0, connect);
                        removeList.add(connect);
                    }
                }
                // Removal waits until the iteration ends so that points2De is not changed while
                // its iterator is in use.
                if (!removeList.isEmpty())
                {
                    for (LinkedList<Point> p : removeList)
                    {
                        points2De.remove(p);
                    }
                }
            }
            else
            {
                // no connecting line found, start a new point list
                p2d = new LinkedList<Point>();
                for (int i = 0; i < pg.getGeometry().numPoints(); i++)
                {
                    p2d.add(pg.getGeometry().getPoint(i));
                }
                points2De.add(p2d);
            }
        }
        return points2De;
    }
}
