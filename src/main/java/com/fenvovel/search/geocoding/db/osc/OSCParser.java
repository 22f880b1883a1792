/*
 * Streams an OSC change file from the classpath with StAX. On each start element, it tracks which
 * change section (add, modify or delete) and which object kind (way, node or relation) is current.
 * Six lists split ways, relations and nodes into deletions and additions-or-modifications. The
 * constructor creates them empty, and the getters return those same instances.
 */
package com.fenvovel.search.geocoding.db.osc;

import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBNode;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBObjectType;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBRelation;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBWay;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringUtils;

public class OSCParser {

    private List<TGDBWay> deleteWays;
    private List<TGDBWay> addOrModifyWays;

    private List<TGDBRelation> deleteRelations;
    private List<TGDBRelation> addOrModifyRelations;

    private List<TGDBNode> deleteNodes;
    private List<TGDBNode> addOrModifyNodes;

    public OSCParser() {
        deleteWays = new ArrayList<TGDBWay>();
        addOrModifyWays = new ArrayList<TGDBWay>();
        deleteRelations = new ArrayList<TGDBRelation>();
        addOrModifyRelations = new ArrayList<TGDBRelation>();
        deleteNodes = new ArrayList<TGDBNode>();
        addOrModifyNodes = new ArrayList<TGDBNode>();
    }

    public List<TGDBWay> getDeleteWays() {
        return deleteWays;
    }

    public List<TGDBWay> getAddOrModifyWays() {
        return addOrModifyWays;
    }

    public List<TGDBRelation> getDeleteRelations() {
        return deleteRelations;
    }

    public List<TGDBRelation> getAddOrModifyRelations() {
        return addOrModifyRelations;
    }

    public List<TGDBNode> getDeleteNodes() {
        return deleteNodes;
    }

    public List<TGDBNode> getAddOrModifyNodes() {
        return addOrModifyNodes;
    }

    /**
     * filePath names a classpath resource looked up by the system class loader, not a file-system
     * path, and getSystemResourceAsStream returns null when no such resource exists.
     */
    public void parse(final String filePath) {
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        // external entities are not resolved
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        try {
            XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(ClassLoader.getSystemResourceAsStream(filePath));

            // Both trackers persist across elements: icuType until the next add, modify or delete
            // tag, and tgdbObjectType until the next way, node or relation tag inside a section.
            ICUType icuType = ICUType.UNKNOWN;
            TGDBObjectType tgdbObjectType = TGDBObjectType.UNKNOWN;

            while (reader.hasNext()) {
                int event = reader.next();

                switch (event) {
                    case XMLStreamConstants.START_ELEMENT: {
                        // Section tags are tested first, so add, modify and delete never reach the
                        // object-kind checks.
                        if (StringUtils.equalsIgnoreCase("modify", reader.getLocalName())) {
                            icuType = ICUType.MODIFY;
                        } else if (StringUtils.equalsIgnoreCase("add", reader.getLocalName())) {
                            icuType = ICUType.ADD;

                        } else if (StringUtils.equalsIgnoreCase("delete", reader.getLocalName())) {
                            icuType = ICUType.DELETE;
                        } else if (ICUType.DELETE.equals(icuType)) {
                            if (StringUtils.equalsIgnoreCase("way", reader.getLocalName())) {
                                tgdbObjectType = TGDBObjectType.WAY;
                            } else if (StringUtils.equalsIgnoreCase("node", reader.getLocalName())) {
                                tgdbObjectType = TGDBObjectType.NODE;
                            } else if (StringUtils.equalsIgnoreCase("relation", reader.getLocalName())) {
                                tgdbObjectType = TGDBObjectType.RELATIONS;
                            }

                        } else if (ICUType.ADD.equals(icuType) || ICUType.MODIFY.equals(icuType)) {
                            // This uses the same mapping as the delete branch, and any other
                            // element name leaves the kind as it was.
                            if (StringUtils.equalsIgnoreCase("way", reader.getLocalName())) {
                                tgdbObjectType = TGDBObjectType.WAY;
                            } else if (StringUtils.equalsIgnoreCase("node", reader.getLocalName())) {
                                tgdbObjectType = TGDBObjectType.NODE;
                            } else if (StringUtils.equalsIgnoreCase("relation", reader.getLocalName())) {
                                tgdbObjectType = TGDBObjectType.RELATIONS;
                            }
                        }
                    }
                        break;

                    // End elements, text and all other events are ignored, so a section or kind
                    // stays current after its element closes.
                    default:
                        break;
                }
            }

        } catch (XMLStreamException e) {
            // Stream errors are printed and swallowed, and parse returns normally with the lists
            // as they stand.
            e.printStackTrace();
        }

    }

}
