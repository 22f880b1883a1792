/*
 * Contract for a step that turns a list of T into a collection.
 */
package com.fenvovel.search.geocoding.db.common;

import java.util.Collection;
import java.util.List;

/**
 * Data process task.
 *
 */
public interface IDataProcessTask<T> {
    Collection<T> process(List<T> dataList);
}
