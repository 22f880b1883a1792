/*
 * Reads an XML file of admin area rules for each country and data provider into a singleton map
 * that is created on first use. parse walks the provider elements and resolves each provider
 * attribute to a DataSet. It passes each country element to parseCountryLevel, which gathers the
 * country and its equivalents, builds AdminRuleItem entries through parseLastLevel, and registers
 * one shared AdminRuleUnit under each country's key. getAdminRuleUnit rebuilds the same key
 * through countryDataSetKey to look a rule up, and useExtraConfigureFile replaces the map with the
 * contents of another file.
 */
package com.fenvovel.search.geocoding.db.configuration;

import com.fenvovel.address.common.datatype.DataSet;
import com.fenvovel.search.geocoding.db.admin.AdminRuleItem;
import com.fenvovel.search.geocoding.db.admin.AdminRuleUnit;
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

public class ConfigurationReader {
	private static Logger log4j = Logger.getLogger(ConfigurationReader.class);
	private String adminRuleFilePath = "config/vendorAdminMapping.xml";
	/**
	 * Keys have the form ISO3 name, underscore, DataSet name; equivalent countries for one
	 * provider all point to the same AdminRuleUnit object.
	 */
	private Map<String, AdminRuleUnit> ruleUnitMap = new HashMap<String, AdminRuleUnit>();
	private static ConfigurationReader instance = null;

	private ConfigurationReader() {
	    parse("");
	}

	public static ConfigurationReader getInstance() {
		if (instance == null) {
			instance = new ConfigurationReader();
		}
		return instance;
	}

	/**
	 * Returns null on null input or when no rule was parsed for that country and provider pair.
	 */
	public AdminRuleUnit getAdminRuleUnit(TnGeoCountry country, DataSet ds) {
		if (country == null || ds == null) {
			return null;
		}
		return ruleUnitMap.get(countryDataSetKey(country, ds));
	}

	/**
	 * Storage and lookup both build keys here, so they stay in step; a country whose getIso3Name()
	 * is ABC with a DataSet named D gives ABC_D.
	 */
	private String countryDataSetKey(TnGeoCountry country, DataSet ds) {
		if (country == null || ds == null) {
			return "";
		}

		StringBuilder sbKey = new StringBuilder();
		sbKey.append(country.getIso3Name());
		sbKey.append("_");
		sbKey.append(ds.name());

		return sbKey.toString();
	}
	
	/**
	 * Rules from the previous file are dropped entirely, and a blank path re-reads the classpath
	 * resource.
	 */
	public void useExtraConfigureFile(String filePath) {
	    ruleUnitMap.clear();
	    ruleUnitMap = new HashMap<String, AdminRuleUnit>();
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
			if (StringUtils.isBlank(filePath)) {
                document = builder.parse(ConfigurationReader.class.getClassLoader()
                        .getResourceAsStream(this.adminRuleFilePath));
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
					}
					// The DataSet becomes part of every key, so the same country under different
					// providers keeps separate rule units.
					DataSet ds = DataSet.parse(provider);
					if (ds == null) {
						log4j.error("The provider can't be recognized.");
						continue;
					}
					NodeList countryLevelList = providerNode.getChildNodes();
					for (int j = 0; j < countryLevelList.getLength(); j++) {
						Node countryLevelNode = countryLevelList.item(j);
						parseCountryLevel(ds, countryLevelNode);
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
			// Also catches runtime failures such as a missing required attribute; parsing stops,
			// and rules registered before that point remain in the map.
			log4j.error(e);
			e.printStackTrace();
		}
	}

	private void parseCountryLevel(DataSet source, Node countryLevelNode) {
		if (countryLevelNode instanceof Element) {
			String countryIso3Name = countryLevelNode.getAttributes()
					.getNamedItem("name").getNodeValue();
			if (StringUtils.isBlank(countryIso3Name)) {
				return;
			}
			TnGeoCountry country = TnGeoCountry.parse(countryIso3Name);
			if (country == null) {
			    log4j.error("Error in adminRule.xml parsing, unrecognized country." + countryIso3Name);
				return;
			}
			// Equivalent codes that fail to parse are logged and left out, so the unit covers only
			// the recognized countries.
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
			List<AdminRuleItem> retList = parseLastLevel(countryLevelNode.getChildNodes());
			
			// The named country is appended after its equivalents, so the unit's list ends with
			// it; a later element covering any of these countries for the same provider overwrites
			// that key.
			equCountryList.add(country);
			AdminRuleUnit rule = new AdminRuleUnit(equCountryList, source, retList);
			for (TnGeoCountry eCountry : equCountryList) {
				String key = countryDataSetKey(eCountry, source);
				ruleUnitMap.put(key, rule);
			}
		}
	}

	/**
	 * Concatenates the items of every AdminAreaMap child, matched ignoring case, in document order
	 * and keeps duplicates.
	 */
	private List<AdminRuleItem> parseLastLevel(NodeList geocoderList) {
		List<AdminRuleItem> retList = new ArrayList<AdminRuleItem>();
		for (int i = 0; i < geocoderList.getLength(); i++) {
			Node tmpNode = geocoderList.item(i);
			if (tmpNode instanceof Element
					&& StringUtils.equalsIgnoreCase("AdminAreaMap",
							tmpNode.getNodeName())) {
				NodeList children = tmpNode.getChildNodes();
				for (int j = 0; j < children.getLength(); j++) {
					Node child = children.item(j);
					if (child instanceof Element) {
						String vendor = child.getAttributes().getNamedItem("vendor")
								.getNodeValue();
						String tag = child.getAttributes().getNamedItem("tag")
								.getNodeValue();
						// The type attribute is optional; checking hasAttribute first means
						// getNamedItem is never called for a missing type, and a blank type
						// selects the two-argument constructor.
						String type = "";
						if (((Element)child).hasAttribute("type")) {
						    type = child.getAttributes().getNamedItem("type")
						    .getNodeValue();
						}
						// An item with a blank vendor or tag is logged and dropped, and the
						// remaining siblings are still processed.
						if (StringUtils.isBlank(vendor) || StringUtils.isBlank(tag)) {
						    log4j.error("The key of vendor or geocoder or output is blank.");
						} else if (StringUtils.isBlank(type)) {
						    retList.add(new AdminRuleItem(vendor, tag));
						} else {
						    retList.add(new AdminRuleItem(vendor, tag, type));
						}
					}
				}
			}
		}
		return retList;
	}
}
