// Stand-in for the maker's data-licence policy library: it grants no AddressDataSource to any product or country.
package com.fenvovel.search.policy;

/**
 * Singleton access to the PolicyEngine.
 */
public class PolicyEngineFactory {
    private static final PolicyEngineFactory INSTANCE = new PolicyEngineFactory();

    private final PolicyEngine policyEngine = new PolicyEngine();

    private PolicyEngineFactory() {
    }

    public static PolicyEngineFactory getInstance() {
        return INSTANCE;
    }

    public PolicyEngine getPolicyEngine() {
        return policyEngine;
    }
}
