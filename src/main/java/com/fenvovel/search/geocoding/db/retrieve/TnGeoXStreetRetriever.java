/*
 * Extends the base address retriever so that each address record it builds also carries its cross
 * streets. The parent first builds the record from the current result-set row. The "xstreet"
 * column is then split on '^' into entries, and each entry is parsed through PGHStore and
 * TnGeoDBDataFormatUtils into street names. Those names are sorted into official and alternative
 * lists for one cross-street record.
 */
package com.fenvovel.search.geocoding.db.retrieve;

import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.PGHStore;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBNameType;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBStreetName;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoXStreetRecord;
import com.fenvovel.search.geocoding.db.exception.RecordParsingException;
import com.fenvovel.search.geocoding.db.exception.StumblingException;
import com.fenvovel.search.geocoding.db.utils.TnGeoDBDataFormatUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TnGeoXStreetRetriever extends TnGeoAddressRetriever
{
    private static Logger log4j = Logger.getLogger(TnGeoXStreetRetriever.class);

    public TnGeoXStreetRetriever()
    {

    }

    public TnGeoXStreetRetriever(TnGeoAddressTableMode tgat)
    {
        super(tgat);
    }

    public TnGeoXStreetRetriever(TnGeoAddressTableMode tgat, TnGeoCountry tgc)
    {
        super(tgat, tgc);
    }

    @Override
    public TnGeoAddressRecord retrieve(ResultSet rset)
            throws RecordParsingException, StumblingException
    {
        // The parent call must come first, because it creates the record that the cross streets
        // are attached to.
        TnGeoAddressRecord tgar = super.retrieve(rset);
        retrieveXStreetName(tgar, rset);
        return tgar;
    }

    protected void retrieveXStreetName(TnGeoAddressRecord tgar, ResultSet rset)
    {
        List<TnGeoXStreetRecord> tgxrs = new ArrayList<TnGeoXStreetRecord>();
        String xstreetStr;
        try
        {
            xstreetStr = rset.getString("xstreet");
            // split takes a regex, so the caret is escaped. For example, "a^b" gives two entries,
            // and trailing empty pieces are dropped.
            String[] tmpStr = xstreetStr.split("\\^");
            for (String xstreet : tmpStr)
            {
                TnGeoXStreetRecord tgxr = new TnGeoXStreetRecord();
                // An empty entry ends the whole loop, not just this step. For example, "a^^b"
                // yields a record for "a" only, and "" yields no records.
                if (StringUtils.isEmpty(xstreet))
                {
                    break;
                }
                PGHStore store = new PGHStore(xstreet);
                List<TGDBStreetName> streetes = TnGeoDBDataFormatUtils.toStreetNames(store);
                List<TGDBStreetName> offcial = new ArrayList<TGDBStreetName>();
                List<TGDBStreetName> alt = new ArrayList<TGDBStreetName>();
                for (TGDBStreetName tsn : streetes)
                {
                    // Names of type ON or RN both count as official; every other type, including a
                    // null type, goes to the alternative list.
                    if (TGDBNameType.ON.equals(tsn.getType()))
                    {
                        offcial.add(tsn);
                    }
                    else
                    {
                        if (TGDBNameType.RN.equals(tsn.getType()))
                        {
                            offcial.add(tsn);
                        }
                        else
                        {
                            alt.add(tsn);
                        }
                    }
                }
                tgxr.setOfficialNames(offcial);
                tgxr.setAlternativeNames(alt);
                tgxrs.add(tgxr);
            }
            
        }
        catch (SQLException e)
        {
            // The SQL error is logged and not rethrown, so the record is still returned.
            log4j.error(e.getMessage(), e);
        }
        // The list is always set, possibly empty, even after a failed column read.
        tgar.setxStreetRecords(tgxrs);
    }
}
