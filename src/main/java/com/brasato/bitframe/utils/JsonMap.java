/*
 * Insertion-ordered map whose toString returns Util.jsonFromObject of itself.
 */
package com.brasato.bitframe.utils;

import java.util.LinkedHashMap;

public class JsonMap extends LinkedHashMap<String, Object> {

    @Override
    public String toString() {
        return Util.jsonFromObject(this);
    }
}
