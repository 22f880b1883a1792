/*
 * Declares a predicate over objects of type T. Its condition type and occurrence are set through
 * setters, and its arguments are loaded through the inherited IParameterBuilder contract.
 */
package com.fenvovel.search.geocoding.db.localization.conditioner;

import com.fenvovel.search.geocoding.db.localization.IParameterBuilder;
import com.fenvovel.search.geocoding.db.localization.LocConditionOccur;
import com.fenvovel.search.geocoding.db.localization.LocConditionType;

public interface ILocConditioner<T> extends IParameterBuilder {

    boolean satisfied(T t);

    void setConditionType(LocConditionType conditionType);

    LocConditionType getConditionType();

    void setConditionOccur(LocConditionOccur occur);

    LocConditionOccur getConditionOccur();
}
