/*
 * Creates localization conditioners by reflection. getConditioner loads the class by its fully
 * qualified name, builds it with the no-argument constructor and hands it the parameter list. It
 * returns null if the class cannot be found or created, or if it rejects the parameters.
 * getInstance hands out one factory, created on first use.
 */
package com.fenvovel.search.geocoding.db.localization.conditioner;

import com.fenvovel.search.geocoding.db.localization.LocParameter;

import java.util.List;

import org.apache.log4j.Logger;

public class LocConditionerFactory {

    private static Logger logger = Logger.getLogger(LocConditionerFactory.class);
    private static LocConditionerFactory instance = null;

    private LocConditionerFactory() {

    }

    public static LocConditionerFactory getInstance() {
        if (instance == null) {
            instance = new LocConditionerFactory();
        }

        return instance;
    }

    @SuppressWarnings("rawtypes")
    public ILocConditioner getConditioner(String name, final List<LocParameter> parameters) {
        ILocConditioner conditioner = null;
        try {
            conditioner = (ILocConditioner) Class.forName(name).newInstance();
            if (conditioner != null) {
                // A false result from buildParameters discards the new instance, so callers get
                // null just as they do when loading fails.
                if (!conditioner.buildParameters(parameters)) {
                    logger.error("The parameters are wrong. " + name);
                    conditioner = null;
                }
            }
        } catch (ClassNotFoundException e) {
            logger.error(e.getMessage(), e);
        } catch (InstantiationException e) {
            logger.error(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            logger.error(e.getMessage(), e);
        }

        return conditioner;
    }

}
