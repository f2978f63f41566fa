/*
 * Console user limited to managing console users and staff. It may list and add exactly
 * DataConsoleUser or any class whose new instance is Staff, with no list conditions. It may modify
 * such records only within its own client.
 */
package com.brasato.bitframe.bitdoc.dao;

import com.brasato.bitframe.annotations.EffectiveCounter;
import com.brasato.bitframe.annotations.ModelLabels;
import com.brasato.bitframe.dbm.SQLQueryCondition;

import java.util.ArrayList;
import java.util.List;

@EffectiveCounter(field = "dateAdded")
@ModelLabels(singular = "Console Admin", plural = "Console Admins")
public class DataConsoleAdmin extends DataConsoleUser {

    @Override
    public <T extends DataModule> List<SQLQueryCondition> listRestrictions(Class<T> cls) {
        return new ArrayList<>();
    }

    @Override
    public <T extends DataModule> boolean canList(Class<T> cls) {
        try {
            // Instantiating cls tests for Staff subclasses; a class that cannot be instantiated is
            // refused.
            if (DataConsoleUser.class.equals(cls)
                    || cls.newInstance() instanceof Staff) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public <T extends DataModule> boolean canModify(DataModule doc) {
        try {
            if (DataConsoleUser.class.equals(doc.getClass()) || doc instanceof Staff) {
                // An admin without a client can modify nothing; otherwise the record's clientId
                // must equal the admin's.
                if (clientId == null) {
                    return false;
                }
                if (clientId.equals(doc.clientId)) {
                    return true;
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public <T extends DataModule> boolean canAdd(Class<T> cls) {
        try {
            if (DataConsoleUser.class.equals(cls) || cls.newInstance() instanceof Staff) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
