/*
 * Stand-in for org.renrilix.DynamicProperties (renrilix JSON library, not served by any registry):
 * a bean that holds named properties beside its getters and setters.
 */
package org.renrilix;

import java.util.Set;

public interface DynamicProperties {

    Set<String> dynamicPropertyNames();

    Object getDynamicProperty(String name);

    void setDynamicProperty(String name, Object value);
}
