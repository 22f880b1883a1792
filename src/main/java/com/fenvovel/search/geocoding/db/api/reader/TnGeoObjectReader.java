/*
 * Base class that streams the rows of one query as TnGeoObject items through the Iterator
 * interface. A caller may set the fetch and limit sizes, then calls prepareReader to build and run
 * the query, loops with hasNext and next, and finally calls close. Subclasses supply the SQL
 * through statement() and a retriever that turns the current row into an object. A non-blank given
 * statement replaces statement(). hasNext caches whether the result set moved to a row, so
 * repeated calls do not skip rows, and next consumes that cached answer.
 */
package com.fenvovel.search.geocoding.db.api.reader;

import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;
import com.fenvovel.search.geocoding.db.exception.RecordParsingException;
import com.fenvovel.search.geocoding.db.exception.StumblingException;
import com.fenvovel.search.geocoding.db.retrieve.ITnGeoObjRetriever;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;

/**
 * this reader is used to read the object from DB
 */
public abstract class TnGeoObjectReader implements Iterator<TnGeoObject>
{
    protected String schema = "";
    protected TnGeoCountry country = null;

    protected Connection conn = null;
    private PreparedStatement pst = null;
    private ResultSet rs = null;
    // the answer of rs.next() that hasNext() fetched and next() has not taken yet
    private Boolean pendingRow = null;

    /**
     * Passed to setFetchSize unchanged; under JDBC, 0 means no hint, so the driver chooses.
     */
    private int fetchSize = 0;
    /**
     * Only values above 0 add a limit clause, and only to queries built by statement(), never to a
     * given statement.
     */
    protected int limitSize = 0;
    protected String givenStatement = "";

    protected TnGeoAddressTableMode tableMode = TnGeoAddressTableMode.COMPACT;

    public TnGeoObjectReader(String givenStatement, Connection conn)
    {
        this.givenStatement = givenStatement;
        this.conn = conn;
    }

    public TnGeoObjectReader(String schema, TnGeoCountry country, Connection conn)
    {
        this.schema = schema;
        this.country = country;
        this.conn = conn;
    }

    public TnGeoObjectReader(String schema, TnGeoCountry country, Connection conn, TnGeoAddressTableMode tableMode)
    {
        this.schema = schema;
        this.country = country;
        this.conn = conn;
        this.tableMode = tableMode;
    }

    protected abstract String statement();

    protected abstract ITnGeoObjRetriever getRetriever();

    /**
     * Must run before hasNext or next. When preparing or executing fails, it prints the stack
     * trace, returns false and leaves rs null.
     */
    public boolean prepareReader()
    {
        try
        {
            String st = "";
            if (StringUtils.isBlank(givenStatement))
            {
                // Example: with limitSize 100, select * from s.t becomes select * from s.t limit
                // 100.
                st = (limitSize > 0) ? statement() + " limit " + limitSize : statement();
            }
            else
            {
                st = givenStatement;
            }
            this.pst = conn.prepareStatement(st);
            this.pst.setFetchSize(fetchSize);
            rs = pst.executeQuery();
            return true;
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean hasNext()
    {
        try
        {
            // Only the first call after a next() advances rs, so calling hasNext twice in a row
            // does not skip a row.
            if (pendingRow == null)
            {
                pendingRow = rs.next();
            }
            return pendingRow;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Any exception, including one raised by a null rs after a failed prepareReader, ends the
        // iteration as if no rows remained.
        return false;
    }

    @Override
    public TnGeoObject next()
    {
        // next never calls rs.next itself, so hasNext must come before each next. Clearing the
        // cache makes the following hasNext advance.
        pendingRow = null;
        try
        {
            // A parse or stumbling exception returns null for this row instead of ending the
            // iteration.
            return getRetriever().retrieve(rs);
        }
        catch (RecordParsingException e)
        {
            e.printStackTrace();
        }
        catch (StumblingException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException("This class does not implement the remove method");
    }

    public int getFetchSize()
    {
        return fetchSize;
    }

    public void setFetchSize(int fetchSize)
    {
        this.fetchSize = fetchSize;
    }

    public int getLimitSize()
    {
        return limitSize;
    }

    public void setLimitSize(int limitSize)
    {
        this.limitSize = limitSize;
    }

    /**
     * Closes the result set before its statement and leaves the connection open for its owner.
     */
    public void close()
    {
        try
        {
            if (rs != null)
            {
                rs.close();
            }
            if (pst != null)
            {
                pst.close();
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }
}
