package com.fenvovel.search.geocoding.db.verfications;

/**
 * DB verification interface.
 *
 */
public interface IDBVerification {
    /**
     * Get DB verification name.
     * @return {@link String}
     */
    String getVerificationName();

    /**
     * Do DB verification.
     * @return {@link boolean}
     */
    boolean verify();

    /**
     * Get DB verification description.
     * @return {@link String}
     */
    String getDescription();
}
