package com.fenvovel.search.geocoding.db.verfications;

/**
 * Abstract Regression Verification class.
 *
 */
public abstract class AbstractRegressionVerification implements IDBVerification {
    //schema names of base and current tables
    protected String baseSchema = "";
    protected String currentSchema = "";

    public AbstractRegressionVerification(String baseSchema, String currentSchema) {
        this.baseSchema = baseSchema;
        this.currentSchema = currentSchema;
    }

    protected abstract void readBaseTable();

    protected abstract void readCurrentTable();
}
