/*
 * Deprecated static facade whose four methods pass their arguments unchanged to the matching
 * JSONBeanUtil method and return its result. It keeps no state and adds no checks, so all
 * behavior, including any IllegalArgumentException, comes from JSONBeanUtil.
 */
package org.svenson.util;

import java.util.Set;

import org.svenson.DynamicProperties;

/**
 * @deprecated use JSONBeanUtil
 */
@Deprecated
public class DynamicPropertiesUtil {

    @Deprecated
    public static Set<String> getAllPropertyNames(DynamicProperties dynamicProperties) {
        return JSONBeanUtil.getAllPropertyNames(dynamicProperties);
    }

    /**
     * Takes any Object, unlike getAllPropertyNames, which requires a DynamicProperties.
     */
    @Deprecated
    public static Set<String> getBeanPropertyNames(Object dynamicProperties) {
        return JSONBeanUtil.getBeanPropertyNames(dynamicProperties);
    }

    @Deprecated
    public static Object getProperty(Object dynamicProperties, String propertyName) throws IllegalArgumentException {
        return JSONBeanUtil.getProperty(dynamicProperties, propertyName);
    }

    @Deprecated
    public static void setProperty(Object dynamicProperties, String propertyName, Object value) throws IllegalArgumentException {
        JSONBeanUtil.setProperty(dynamicProperties, propertyName, value);
    }

}
