/*
 * Stand-in for org.renrilix.JSONProperty (renrilix JSON library, not served by any registry):
 * marks a bean method that the JSON (de)serialiser must ignore.
 */
package org.renrilix;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface JSONProperty {

    boolean ignore() default false;
}
