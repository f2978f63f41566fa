package com.brasato.bitframe.bitdoc.dao;

/**
 * An object that knows when it was created and last changed (in ms)
 */
public interface HasTimestamp {

    Long getCreationTimestamp();

    Long getTimestamp();
}
