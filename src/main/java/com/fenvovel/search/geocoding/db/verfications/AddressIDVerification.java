/*
 * Implements IDBVerification with fixed answers: verify reports false without reading any data,
 * and the name and description both come back null.
 */
package com.fenvovel.search.geocoding.db.verfications;

/**
 * Address ID verification.
 *
 */
public class AddressIDVerification implements IDBVerification {
    @Override
    public String getVerificationName() {
        return null;
    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public String getDescription() {
        return null;
    }
}
