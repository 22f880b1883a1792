// Stand-in for the maker's data-licence policy library: it grants no AddressDataSource to any product or country.
package com.fenvovel.search.policy.datatypes;

/**
 * Address data sources that need a licence.
 */
public enum AddressDataSource {
    HERE_ADDRESS_POINT,
    HERE_NEIGHBORHOOD,
    HERE_RICH_ZIPCODE,
    HERE_RICH_ZIPCODE_LAT
}
