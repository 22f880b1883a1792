/*
 * Loads query patterns once from a classpath XML resource into a lazily created single instance
 * and indexes them by country and pattern type. Each element child of the root describes a
 * country, and its element children are patterns with type, lang, tra_lang and tag attributes; the
 * tag value becomes the pattern's format string. One set per type is built for each country, and
 * the same set objects are also stored under every country listed in its equivalent attribute.
 * Callers read the maps through getters that return them directly.
 */
package com.fenvovel.search.geocoding.db.tools.testcases;

import com.fenvovel.search.geocoding.db.configuration.ConfigurationReader;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class QueryPatternConfiguration {
	/**
	 * Resolved through ConfigurationReader's class loader, not this class's.
	 */
	private static final String FILE = "config/query_patterns.xml";

	/**
	 * Each of the six maps is keyed by country. A set stored under equivalent countries is the
	 * same object, so a change made through one key is seen through the others.
	 */
	private Map<TnGeoCountry, Set<QueryPattern>> addressPatternMaps = new HashMap<TnGeoCountry, Set<QueryPattern>>();
	private Map<TnGeoCountry, Set<QueryPattern>> cityCenterPatternMaps = new HashMap<TnGeoCountry, Set<QueryPattern>>();
	private Map<TnGeoCountry, Set<QueryPattern>> stateCenterPatternMaps = new HashMap<TnGeoCountry, Set<QueryPattern>>();
	private Map<TnGeoCountry, Set<QueryPattern>> zipCenterPatternMaps = new HashMap<TnGeoCountry, Set<QueryPattern>>();
	private Map<TnGeoCountry, Set<QueryPattern>> localityCenterPatternMaps = new HashMap<TnGeoCountry, Set<QueryPattern>>();
	private Map<TnGeoCountry, Set<QueryPattern>> countyCenterPatternMaps = new HashMap<TnGeoCountry, Set<QueryPattern>>();

	private static QueryPatternConfiguration instance = null;

	private QueryPatternConfiguration() {
		parse();
	}

	/**
	 * The first call parses the file. Later calls return the same instance and never parse again.
	 */
	public static QueryPatternConfiguration getInstance() {
		if (instance == null) {
			instance = new QueryPatternConfiguration();
		}
		return instance;
	}

	/**
	 * Any exception is printed and ends the whole loop. The maps then keep only the countries
	 * stored before the failure.
	 */
	private void parse() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// no external entities or DTDs are loaded while parsing
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();

			Document doc = builder.parse(ConfigurationReader.class.getClassLoader().getResourceAsStream(FILE));
			Element root = doc.getDocumentElement();
			NodeList countryNodes = root.getChildNodes();

			for (int j = 0; j < countryNodes.getLength(); j++) {
				Node countryNode = countryNodes.item(j);
				// Non-element children, such as whitespace text nodes between tags, are skipped.
				if (!(countryNode instanceof Element))
					continue;
				NodeList addrPatternRoot = countryNode.getChildNodes();

				Set<QueryPattern> addressPatternSet = new HashSet<QueryPattern>();
				Set<QueryPattern> cityCenterPatternSet = new HashSet<QueryPattern>();
				Set<QueryPattern> countyCenterPatternSet = new HashSet<QueryPattern>();
				Set<QueryPattern> stateCenterPatternSet = new HashSet<QueryPattern>();
				Set<QueryPattern> localityCenterPatternSet = new HashSet<QueryPattern>();
				Set<QueryPattern> zipCenterPatternSet = new HashSet<QueryPattern>();

				for (int i = 0; i < addrPatternRoot.getLength(); i++) {
					Node addrPatternNode = addrPatternRoot.item(i);
					if (!(addrPatternNode instanceof Element))
						continue;

					// All four attributes are required. getNamedItem returns null for a missing
					// one, and the resulting exception ends the whole parse through the catch
					// below.
					String type = addrPatternNode.getAttributes().getNamedItem("type").getNodeValue();
					String lang = addrPatternNode.getAttributes().getNamedItem("lang").getNodeValue();
					String tra_lang = addrPatternNode.getAttributes().getNamedItem("tra_lang").getNodeValue();
					String format = addrPatternNode.getAttributes().getNamedItem("tag").getNodeValue();

					QueryPattern pattern = new QueryPattern(type, lang, tra_lang, format);
					// The type is matched case-insensitively. A pattern whose type matches none of
					// the six names is dropped.
					if (StringUtils.equalsIgnoreCase(type, "address")) {
						addressPatternSet.add(pattern);
					} else if (StringUtils.equalsIgnoreCase(type, "city_center")) {
						cityCenterPatternSet.add(pattern);
					} else if (StringUtils.equalsIgnoreCase(type, "state_center")) {
						stateCenterPatternSet.add(pattern);
					} else if (StringUtils.equalsIgnoreCase(type, "county_center")) {
						countyCenterPatternSet.add(pattern);
					} else if (StringUtils.equalsIgnoreCase(type, "locality_center")) {
						localityCenterPatternSet.add(pattern);
					} else if (StringUtils.equalsIgnoreCase(type, "zip_center")) {
						zipCenterPatternSet.add(pattern);
					}
				}

				// main isocode
				String isoCode = countryNode.getAttributes().getNamedItem("name").getNodeValue();
				// An unparsable name skips the country, and the sets built for it are discarded.
				TnGeoCountry country = TnGeoCountry.parse(isoCode);
				if (country == null) {
					System.out.println("Country code is empty or invalid." + isoCode);
					continue;
				}

				// A duplicate is only reported. The puts below then replace the earlier country's
				// sets in all six maps.
				if (addressPatternMaps.containsKey(country) || cityCenterPatternMaps.containsKey(country)) {
					System.out.println("There is duplicated country " + isoCode);
				}

				addressPatternMaps.put(country, addressPatternSet);
				cityCenterPatternMaps.put(country, cityCenterPatternSet);
				stateCenterPatternMaps.put(country, stateCenterPatternSet);
				countyCenterPatternMaps.put(country, countyCenterPatternSet);
				localityCenterPatternMaps.put(country, localityCenterPatternSet);
				zipCenterPatternMaps.put(country, zipCenterPatternSet);

				// The equivalent attribute is required as well. Its comma-separated codes all
				// share this country's set objects, and codes that fail to parse are skipped
				// without a message.
				String equivalent = countryNode.getAttributes().getNamedItem("equivalent").getNodeValue();
				if (StringUtils.isNotBlank(equivalent)) {
					String[] equivalentCountry = StringUtils.split(equivalent, ",");
					for (String virtualCountry : equivalentCountry) {
						TnGeoCountry virtualCode = TnGeoCountry.parse(virtualCountry);
						if (virtualCode != null) {
							if (addressPatternMaps.containsKey(virtualCode) || cityCenterPatternMaps.containsKey(virtualCode)) {
								System.out.println("There is duplicated country " + virtualCountry);
							}
							addressPatternMaps.put(virtualCode, addressPatternSet);
							cityCenterPatternMaps.put(virtualCode, cityCenterPatternSet);
							stateCenterPatternMaps.put(virtualCode, stateCenterPatternSet);
							countyCenterPatternMaps.put(virtualCode, countyCenterPatternSet);
							localityCenterPatternMaps.put(virtualCode, localityCenterPatternSet);
							zipCenterPatternMaps.put(virtualCode, zipCenterPatternSet);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null for a country that has no configured patterns.
	 */
	public Set<QueryPattern> getAddressPatterns(TnGeoCountry country) {
		return addressPatternMaps.get(country);
	}

	/**
	 * These getters return the internal maps themselves, so changes made by callers alter the
	 * loaded configuration.
	 */
	public Map<TnGeoCountry, Set<QueryPattern>> getCityCenterPatternMaps() {
		return cityCenterPatternMaps;
	}

	public Map<TnGeoCountry, Set<QueryPattern>> getStateCenterPatternMaps() {
		return stateCenterPatternMaps;
	}

	public Map<TnGeoCountry, Set<QueryPattern>> getZipCenterPatternMaps() {
		return zipCenterPatternMaps;
	}

	public Map<TnGeoCountry, Set<QueryPattern>> getLocalityCenterPatternMaps() {
		return localityCenterPatternMaps;
	}

	public Map<TnGeoCountry, Set<QueryPattern>> getCountyCenterPatternMaps() {
		return countyCenterPatternMaps;
	}

	/**
	 * Loads the configuration and prints each address pattern configured for GERMANY, using
	 * QueryPattern's toString.
	 */
	public static void main(String[] args) {
		QueryPatternConfiguration cfg = QueryPatternConfiguration.getInstance();
		for (QueryPattern pattern : cfg.getAddressPatterns(TnGeoCountry.GERMANY)) {
			System.out.println(pattern);
		}
	}

}
