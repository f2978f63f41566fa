/*
 * An abstract base class with no fields or methods of its own.
 */
package com.brasato.bitframe.dao;

public abstract class DatabasePOJO {
    
    
}
