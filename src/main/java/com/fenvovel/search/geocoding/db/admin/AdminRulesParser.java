/*
 * Holds a logger, a rule file name that defaults to adminRules.xml, and an initially empty map
 * from keys to AdminRuleUnit.
 */
package com.fenvovel.search.geocoding.db.admin;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class AdminRulesParser {
    private static Logger log4j = Logger.getLogger(AdminRulesParser.class);

    private String adminRuleFilePath = "adminRules.xml";
    private Map<String, AdminRuleUnit> ruleUnitMap = new HashMap<String, AdminRuleUnit>();
}
