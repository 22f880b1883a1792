/*
 * Loads a per-country set of localization rules from a classpath XML resource, once per process,
 * into a map from country to Localization. getInstance builds the single instance lazily under the
 * class lock, and the constructor parses at once. parse walks the country elements and hands each
 * rule element to parseRule, which builds conditioners and actions through their factories. Both
 * factories receive the LocParameter lists that parseParameters reads. A country or rule that
 * can't be read is logged and skipped, while an exception ends parsing and keeps only the
 * countries stored so far.
 */
package com.fenvovel.search.geocoding.db.configuration;

import com.fenvovel.search.geocoding.db.datatype.DataType;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.localization.LocConditionOccur;
import com.fenvovel.search.geocoding.db.localization.LocConditionType;
import com.fenvovel.search.geocoding.db.localization.LocParameter;
import com.fenvovel.search.geocoding.db.localization.LocRuleEffect;
import com.fenvovel.search.geocoding.db.localization.Localization;
import com.fenvovel.search.geocoding.db.localization.LocalizationRule;
import com.fenvovel.search.geocoding.db.localization.action.ILocAction;
import com.fenvovel.search.geocoding.db.localization.action.LocActionFactory;
import com.fenvovel.search.geocoding.db.localization.conditioner.ILocConditioner;
import com.fenvovel.search.geocoding.db.localization.conditioner.LocConditionerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the per-country localization rules of config/localization.xml:
 * localizations / country(name) / rule(index, dataType, type) / conditioner(class, type, occur) and action(class),
 * both with param(type STRING or ARRAY) children, an ARRAY param holding value children.
 */
public class LocalizationConfiguration
{
    private static Logger log4j = Logger.getLogger(LocalizationConfiguration.class);
    private static final String LOCALIZATION_FILE_PATH = "config/localization.xml";
    /**
     * Null until the first getInstance call, which creates it and never replaces it.
     */
    private static LocalizationConfiguration instance = null;
    /**
     * Written only by parse during construction and only read afterwards; a duplicate country
     * element replaces the earlier one's entry.
     */
    @SuppressWarnings("rawtypes")
    private Map<TnGeoCountry, Localization> localizationMap = new HashMap<TnGeoCountry, Localization>();

    /**
     * Parsing runs here, so the instance is complete before getInstance publishes it to other
     * threads.
     */
    private LocalizationConfiguration()
    {
        parse();
    }

    // the way loader tasks ask for it from several threads
    public static synchronized LocalizationConfiguration getInstance()
    {
        // The check sits inside the synchronized method, so two threads asking at once cannot both
        // construct and parse.
        if (instance == null)
        {
            instance = new LocalizationConfiguration();
        }
        return instance;
    }

    /**
     * Returns null for a country with no element, with an unrecognized name, or one not reached
     * because parsing failed; a country whose rules were all rejected gets a Localization with an
     * empty rule list.
     */
    @SuppressWarnings("rawtypes")
    public Localization getLocalizations(TnGeoCountry country)
    {
        return localizationMap.get(country);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void parse()
    {
        try
        {
            // If the factory doesn't support a feature, setFeature throws
            // ParserConfigurationException, which the outer catch logs, leaving the map empty.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // When the resource is missing the stream is null, so parse throws and nothing is
            // loaded.
            Document document = factory.newDocumentBuilder().parse(LocalizationConfiguration.class.getClassLoader()
                    .getResourceAsStream(LOCALIZATION_FILE_PATH));

            // getElementsByTagName matches descendants at any depth in document order, not just
            // direct children; the same holds for the rule, conditioner, action, param and value
            // lookups below.
            NodeList countryList = document.getDocumentElement().getElementsByTagName("country");
            for (int i = 0; i < countryList.getLength(); i++)
            {
                Element countryNode = (Element) countryList.item(i);
                TnGeoCountry country = TnGeoCountry.parse(countryNode.getAttribute("name"));
                if (country == null)
                {
                    log4j.error("Error in localization.xml parsing, unrecognized country. " + countryNode.getAttribute("name"));
                    continue;
                }
                List<LocalizationRule> rules = new ArrayList<LocalizationRule>();
                NodeList ruleList = countryNode.getElementsByTagName("rule");
                for (int j = 0; j < ruleList.getLength(); j++)
                {
                    // A rejected rule is dropped on its own; the country's other rules still load.
                    LocalizationRule rule = parseRule((Element) ruleList.item(j));
                    if (rule == null)
                    {
                        log4j.error("Error in localization.xml parsing, a rule of country " + country.getIso3Name() + " is skipped.");
                        continue;
                    }
                    rules.add(rule);
                }
                // rules run in the order of their index
                Collections.sort(rules, new Comparator<LocalizationRule>()
                {
                    @Override
                    public int compare(LocalizationRule r1, LocalizationRule r2)
                    {
                        return r1.getIndex() - r2.getIndex();
                    }
                });
                // The country is stored even when its rule list is empty.
                Localization localization = new Localization();
                localization.setRules(rules);
                localizationMap.put(country, localization);
            }
        }
        catch (Exception e)
        {
            // Countries stored before the failure stay in the map; later ones are absent.
            log4j.error("Can't parse " + LOCALIZATION_FILE_PATH + ". " + e.getMessage(), e);
        }
    }

    // null when a data type, effect type, condition or action can't be recognized
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private LocalizationRule parseRule(Element ruleNode)
    {
        // Both attributes are checked first, so a rule with a bad type never reaches the
        // factories.
        DataType dataType = parseDataType(ruleNode.getAttribute("dataType"));
        LocRuleEffect.Type type = LocRuleEffect.Type.parse(ruleNode.getAttribute("type"));
        if (dataType == null || type == null)
        {
            return null;
        }

        List<ILocConditioner> conditioners = new ArrayList<ILocConditioner>();
        NodeList conditionerList = ruleNode.getElementsByTagName("conditioner");
        for (int i = 0; i < conditionerList.getLength(); i++)
        {
            Element conditionerNode = (Element) conditionerList.item(i);
            LocConditionType conditionType = LocConditionType.parse(conditionerNode.getAttribute("type"));
            LocConditionOccur occur = LocConditionOccur.parse(conditionerNode.getAttribute("occur"));
            // Parameters are read before the type and occur checks, so the factory runs even for a
            // conditioner that is then rejected.
            ILocConditioner conditioner = LocConditionerFactory.getInstance().getConditioner(
                    conditionerNode.getAttribute("class"), parseParameters(conditionerNode));
            // One bad conditioner rejects the whole rule rather than being left out; a rule with
            // no conditioner elements keeps an empty list.
            if (conditioner == null || conditionType == null || occur == null)
            {
                return null;
            }
            // Type and occur come from attributes, so they are set after the factory builds the
            // conditioner.
            conditioner.setConditionType(conditionType);
            conditioner.setConditionOccur(occur);
            conditioners.add(conditioner);
        }

        List<ILocAction> actions = new ArrayList<ILocAction>();
        NodeList actionList = ruleNode.getElementsByTagName("action");
        for (int i = 0; i < actionList.getLength(); i++)
        {
            Element actionNode = (Element) actionList.item(i);
            ILocAction action = LocActionFactory.getInstance().getAction(actionNode.getAttribute("class"),
                    parseParameters(actionNode));
            if (action == null)
            {
                // As with conditioners, one unrecognized action class rejects the whole rule.
                return null;
            }
            actions.add(action);
        }

        LocalizationRule rule = new LocalizationRule();
        rule.setDataType(dataType);
        rule.setType(type);
        // NumberUtils.toInt gives 0 for an empty or non-numeric attribute, which puts such rules
        // among the first after sorting.
        rule.setIndex(NumberUtils.toInt(ruleNode.getAttribute("index"), 0));
        rule.setConditioners(conditioners);
        rule.setActions(actions);
        return rule;
    }

    // a param is a string unless it is typed ARRAY, then its value children make the array
    private List<LocParameter> parseParameters(Element node)
    {
        // Parameters keep document order; a param whose type is missing or unrecognized is a plain
        // string. For a param typed ARRAY with value elements " a " and "b", the result is one
        // parameter holding ["a", "b"].
        List<LocParameter> parameters = new ArrayList<LocParameter>();
        NodeList paramList = node.getElementsByTagName("param");
        for (int i = 0; i < paramList.getLength(); i++)
        {
            Element paramNode = (Element) paramList.item(i);
            // Calling equals on the constant works even when parse returns null.
            if (LocParameter.Type.ARRAY.equals(LocParameter.Type.parse(paramNode.getAttribute("type"))))
            {
                List<String> values = new ArrayList<String>();
                NodeList valueList = paramNode.getElementsByTagName("value");
                for (int j = 0; j < valueList.getLength(); j++)
                {
                    values.add(valueList.item(j).getTextContent().trim());
                }
                parameters.add(new LocParameter(values));
            }
            else
            {
                // getTextContent joins all descendant text, so any markup inside a string param is
                // flattened before the trim.
                parameters.add(new LocParameter(paramNode.getTextContent().trim()));
            }
        }
        return parameters;
    }

    /**
     * Compares case-insensitively against the enum names, so "tngeo" gives TNGEO; a null or empty
     * attribute matches nothing and gives null.
     */
    private DataType parseDataType(String str)
    {
        for (DataType dataType : DataType.values())
        {
            if (StringUtils.equalsIgnoreCase(str, dataType.name()))
            {
                return dataType;
            }
        }
        return null;
    }
}
