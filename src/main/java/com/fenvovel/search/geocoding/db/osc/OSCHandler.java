/*
 * Acts as a SAX callback for the start tags of an OSC change document. Each add, modify or delete
 * element begins a new ICUObject tagged with that change kind, along with a fresh object list.
 * Relation, way and node elements record their srvtype attribute as an integer. Tag names are
 * matched case-insensitively on the qualified name. State carries across callbacks, so fields hold
 * whatever the latest matching tag set.
 */
package com.fenvovel.search.geocoding.db.osc;

import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OSCHandler extends DefaultHandler {

    private List<ICUObject> icuObjects;

    private ICUObject icuObject;
    private List<? extends TGDBObject> tgdbObjects;
    private TGDBObject tgdbObject;
    
    /**
     * Holds the srvtype of the most recent relation, way or node, and each such element overwrites
     * it.
     */
    private int srvValue;

    public OSCHandler() {
        icuObjects = new ArrayList<ICUObject>();

        icuObject = null;
        srvValue = 0;
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
        if (StringUtils.equalsIgnoreCase(qName, "modify")) {
            // A new section replaces the current unit and list in these fields.
            icuObject = new ICUObject();
            icuObject.setIcuType(ICUType.MODIFY);
            tgdbObjects = new ArrayList<TGDBObject>();
        } else if (StringUtils.equalsIgnoreCase(qName, "delete")) {
            icuObject = new ICUObject();
            icuObject.setIcuType(ICUType.DELETE);
            tgdbObjects = new ArrayList<TGDBObject>();
        } else if (StringUtils.equalsIgnoreCase(qName, "add")) {
            icuObject = new ICUObject();
            icuObject.setIcuType(ICUType.ADD);
            tgdbObjects = new ArrayList<TGDBObject>();
        } else if (StringUtils.equalsIgnoreCase(qName, "relation")) {
            String objID = attributes.getValue("id");

            // Integer.parseInt throws NumberFormatException when srvtype is missing or not a
            // number, which propagates out of startElement and stops the parse.
            srvValue = Integer.parseInt(attributes.getValue("srvtype"));
        } else if (StringUtils.equalsIgnoreCase(qName, "way")) {
            String objID = attributes.getValue("id");

            srvValue = Integer.parseInt(attributes.getValue("srvtype"));
        } else if (StringUtils.equalsIgnoreCase(qName, "node")) {
            String objID = attributes.getValue("id");

            srvValue = Integer.parseInt(attributes.getValue("srvtype"));
        }
    }
}
