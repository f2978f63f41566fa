/*
 * Stand-in for org.renrilix.util.JSONBeanUtil (renrilix JSON library, not served by any registry):
 * reads and writes bean properties through their getters and setters, and the named
 * properties of a DynamicProperties bean.
 */
package org.renrilix.util;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;

import org.renrilix.DynamicProperties;

public class JSONBeanUtil {

    public static Set<String> getAllPropertyNames(DynamicProperties bean) {
        Set<String> names = getBeanPropertyNames(bean);
        names.addAll(bean.dynamicPropertyNames());
        return names;
    }

    public static Set<String> getBeanPropertyNames(Object bean) {
        Set<String> names = new LinkedHashSet<>();
        for (PropertyDescriptor pd : descriptors(bean)) {
            if (pd.getReadMethod() != null && !"class".equals(pd.getName())) {
                names.add(pd.getName());
            }
        }
        return names;
    }

    public static Object getProperty(Object bean, String name) throws IllegalArgumentException {
        PropertyDescriptor pd = descriptor(bean, name);
        if (pd != null && pd.getReadMethod() != null) {
            return invoke(pd.getReadMethod(), bean);
        }
        if (bean instanceof DynamicProperties) {
            return ((DynamicProperties) bean).getDynamicProperty(name);
        }
        throw new IllegalArgumentException("no property " + name);
    }

    public static void setProperty(Object bean, String name, Object value) throws IllegalArgumentException {
        PropertyDescriptor pd = descriptor(bean, name);
        if (pd != null && pd.getWriteMethod() != null) {
            invoke(pd.getWriteMethod(), bean, value);
        } else if (bean instanceof DynamicProperties) {
            ((DynamicProperties) bean).setDynamicProperty(name, value);
        } else {
            throw new IllegalArgumentException("no writable property " + name);
        }
    }

    private static PropertyDescriptor[] descriptors(Object bean) {
        try {
            return Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors();
        } catch (IntrospectionException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static PropertyDescriptor descriptor(Object bean, String name) {
        for (PropertyDescriptor pd : descriptors(bean)) {
            if (pd.getName().equals(name)) {
                return pd;
            }
        }
        return null;
    }

    private static Object invoke(Method method, Object bean, Object... args) {
        try {
            return method.invoke(bean, args);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
