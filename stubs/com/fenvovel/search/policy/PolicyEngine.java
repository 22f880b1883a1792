// Stand-in for the maker's data-licence policy library: it grants no AddressDataSource to any product or country.
package com.fenvovel.search.policy;

import com.fenvovel.search.policy.datatypes.Policy;

/**
 * Hands out the licence policy of a product. Every product gets the same policy, which grants nothing.
 */
public class PolicyEngine {
    private static final Policy NO_LICENCE = new Policy();

    PolicyEngine() {
    }

    public Policy getPolicy(String product) {
        return NO_LICENCE;
    }
}
