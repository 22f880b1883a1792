/*
 * Holds the condition type and occurrence shared by conditioners and exposes them through the
 * interface's getters and setters. Subclasses supply satisfied and buildParameters and read the
 * two protected fields directly.
 */
package com.fenvovel.search.geocoding.db.localization.conditioner;

import com.fenvovel.search.geocoding.db.localization.LocConditionOccur;
import com.fenvovel.search.geocoding.db.localization.LocConditionType;

public abstract class AbstractConditioner<T> implements ILocConditioner<T> {

    protected LocConditionType conditionType;
    /**
     * Null until setConditionOccur runs; the TGDB conditioner negates its match for any value
     * other than MUST.
     */
    protected LocConditionOccur occur;

    @Override
    public LocConditionType getConditionType() {
        return conditionType;
    }

    @Override
    public void setConditionType(LocConditionType conditionType) {
        this.conditionType = conditionType;
    }

    @Override
    public LocConditionOccur getConditionOccur() {
        return occur;
    }

    @Override
    public void setConditionOccur(LocConditionOccur occur) {
        this.occur = occur;
    }
}
