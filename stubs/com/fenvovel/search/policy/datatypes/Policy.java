// Stand-in for the maker's data-licence policy library: it grants no AddressDataSource to any product or country.
package com.fenvovel.search.policy.datatypes;

/**
 * Licence policy of a product: it never grants a data source.
 */
public class Policy {

    // always false: no data source is licensed for any country
    public boolean hasAddressDataSource(AddressDataSource source, String iso3Country) {
        return false;
    }
}
