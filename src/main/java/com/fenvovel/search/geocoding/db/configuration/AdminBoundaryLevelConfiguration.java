/*
 * Loads an XML mapping from admin boundary levels to tele levels, per country, into a singleton
 * that is created on first use. The constructor parses the classpath resource,
 * useExtraConfigureFile re-parses from another file, and getAdminBoundaryLevelMap reads the
 * result. Parsing treats each element under the root as a provider and checks its provider
 * attribute against DataSet. It then passes each country child to parseCountryLevel, which stores
 * one map built by parseLastLevel under that country and its equivalents.
 */
package com.fenvovel.search.geocoding.db.configuration;

import com.fenvovel.address.common.datatype.DataSet;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AdminBoundaryLevelConfiguration {
	private static Logger log4j = Logger.getLogger(AdminBoundaryLevelConfiguration.class);
	private String adminBoundaryLevelFilePath = "config/adminBoundaryLevelMapping.xml";
	/**
	 * The provider is not part of the key, so if two provider elements list the same country, the
	 * map parsed later replaces the earlier one.
	 */
	private Map<TnGeoCountry, Map<String, String>> adminBoundaryLevelMap = new HashMap<TnGeoCountry, Map<String, String>>();
	private static AdminBoundaryLevelConfiguration instance = null;

	private AdminBoundaryLevelConfiguration() {
	    parse("");
	}

	/**
	 * The first call builds the instance and so parses the default resource; every later call
	 * returns that same object.
	 */
	public static AdminBoundaryLevelConfiguration getInstance() {
		if (instance == null) {
			instance = new AdminBoundaryLevelConfiguration();
		}
		return instance;
	}
	
	/**
	 * A new map replaces the old one, so countries missing from the new file no longer resolve; a
	 * blank path re-reads the classpath resource instead.
	 */
	public void useExtraConfigureFile(String filePath) {
	    adminBoundaryLevelMap.clear();
	    adminBoundaryLevelMap = new HashMap<TnGeoCountry, Map<String,String>>();
	    parse(filePath);
	}

	@SuppressWarnings("deprecation")
	private void parse(String filePath) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		Document document = null;
		try {
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();
			// A blank path selects the bundled resource; any other string goes to
			// DocumentBuilder.parse(String), which treats it as a URI.
			if (StringUtils.isBlank(filePath)) {
                document = builder.parse(AdminBoundaryLevelConfiguration.class.getClassLoader()
                        .getResourceAsStream(this.adminBoundaryLevelFilePath));
            }
			else {
			    document = builder.parse(filePath);
			}
			
			NodeList providerList = document.getDocumentElement().getChildNodes();
			for (int i = 0; i < providerList.getLength(); i++) {
				Node providerNode = providerList.item(i);
				if (providerNode instanceof Element) {
					String provider = providerNode.getAttributes().getNamedItem("provider").getNodeValue();
					if (StringUtils.isBlank(provider)) {
						log4j.error("Provider is blank.");
						continue;
					} else if (DataSet.parse(provider) == null) {
						log4j.error("The provider can't be recognized.");
						continue;
					}
					NodeList countryLevelList = providerNode.getChildNodes();
					for (int j = 0; j < countryLevelList.getLength(); j++) {
						Node countryLevelNode = countryLevelList.item(j);
						parseCountryLevel(countryLevelNode);
					}
				}
			}
		} catch (ParserConfigurationException e) {
			log4j.error(e.getMessage());
			e.printStackTrace();
		} catch (SAXException e) {
			log4j.error(e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			log4j.error(e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			log4j.error(e);
			e.printStackTrace();
		}
	}
	/**
	 * Non-element children such as whitespace text are ignored; the name and equivalent attributes
	 * are both read unconditionally.
	 */
	private void parseCountryLevel(Node countryLevelNode) {
		if (countryLevelNode instanceof Element) {
			String countryIso3Name = countryLevelNode.getAttributes()
					.getNamedItem("name").getNodeValue();
			if (StringUtils.isBlank(countryIso3Name)) {
				return;
			}
			TnGeoCountry country = TnGeoCountry.parse(countryIso3Name);
			if (country == null) {
			    log4j.error("Error in adminBoundaryLevelMapping.xml parsing, unrecognized country." 
                    + countryIso3Name);
				return;
			}
			// Example: name "AAA" with equivalent "BBB,CCC", all recognized, stores the same map
			// object under BBB, CCC and AAA; an unrecognized code is logged and skipped.
			List<TnGeoCountry> equCountryList = new ArrayList<TnGeoCountry>();
			String countryEqui = countryLevelNode.getAttributes()
					.getNamedItem("equivalent").getNodeValue();
			String[] codes = StringUtils.split(countryEqui, ",");
			for (String code : codes) {
				TnGeoCountry equCountry = TnGeoCountry.parse(code);
				if (equCountry != null) {
				    equCountryList.add(equCountry);
				} else {
				    log4j.error("Error in adminRule.xml parsing, unrecognized equivalent country."
	                    + code);
				}
			}
			// Only children named AdminBoundaryLevelMap, matched ignoring case, contribute to this
			// map.
			Map<String, String> adminBoundaryLevels = parseLastLevel(countryLevelNode.getChildNodes());
			
			equCountryList.add(country);
			for (TnGeoCountry eCountry : equCountryList) {
			    adminBoundaryLevelMap.put(eCountry, adminBoundaryLevels);
				
			}
		}
	}

	/**
	 * Merges every AdminBoundaryLevelMap child into one map of level to teleLevel; a repeated
	 * level keeps its last value, so level "3" given first with "A" and then with "B" ends as 3 to
	 * B.
	 */
	private Map<String, String> parseLastLevel(NodeList mapList) {
		Map<String, String> retMap = new HashMap<String, String>();
		for (int i = 0; i < mapList.getLength(); i++) {
			Node tmpNode = mapList.item(i);
			if (tmpNode instanceof Element
					&& StringUtils.equalsIgnoreCase("AdminBoundaryLevelMap",
							tmpNode.getNodeName())) {
				NodeList children = tmpNode.getChildNodes();
				for (int j = 0; j < children.getLength(); j++) {
					Node child = children.item(j);
					if (child instanceof Element) {
						String level = child.getAttributes().getNamedItem("level")
								.getNodeValue();
						String teleLevel = child.getAttributes().getNamedItem("teleLevel")
								.getNodeValue();
						// An entry with a blank level or teleLevel is logged and dropped, and its
						// siblings are still read.
						if (StringUtils.isBlank(level) || StringUtils.isBlank(teleLevel)) {
						    log4j.error("The key of level or teleLevel or output is blank.");
						} else {
						    retMap.put(level, teleLevel);
						}
					}
				}
			}
		}
		return retMap;
	}

	/**
	 * Returns null both for a null country and for one with no parsed entry; the map returned is
	 * the stored instance shared with equivalent countries.
	 */
	public Map<String, String> getAdminBoundaryLevelMap(TnGeoCountry country) {
		if (country == null) {
			return null;
		}

		return adminBoundaryLevelMap.get(country);
	}
}
