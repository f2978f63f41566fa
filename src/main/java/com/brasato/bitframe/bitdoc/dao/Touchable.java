package com.brasato.bitframe.bitdoc.dao;

/**
 * An object whose changes are marked with a new change UUID
 */
public interface Touchable {

    void touch();
}
