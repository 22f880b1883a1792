package com.fenvovel.search.geocoding.db.task;

/**
 * This interface should be implement by all database task classes
 *
 *
 */
public interface IDBTask
{
    boolean run();

}
