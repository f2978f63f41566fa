package com.brasato.bitframe.bitdoc.web.services;

/**
 * The types a client syncs: public ones, and those a user may see
 */
public abstract class SyncData {

    public interface User {
    }

    public abstract Class[] getPublicTypes();

    public abstract Class[] getUserTypes(SyncData.User user);
}
