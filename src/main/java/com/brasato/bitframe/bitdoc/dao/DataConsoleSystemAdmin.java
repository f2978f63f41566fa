/*
 * Console user with every permission granted: there are no list restrictions, and listing, adding,
 * importing, modifying any document and viewing the dashboard all return true without consulting
 * AccessPolicy or the client id. canView in DataConsoleUser likewise lets it see attachments of
 * any client.
 */
package com.brasato.bitframe.bitdoc.dao;

import com.brasato.bitframe.annotations.EffectiveCounter;
import com.brasato.bitframe.annotations.ModelLabels;
import com.brasato.bitframe.dbm.SQLQueryCondition;

import java.util.ArrayList;
import java.util.List;

@EffectiveCounter(field = "dateAdded")
@ModelLabels(singular = "System Admin", plural = "System Admins")
public class DataConsoleSystemAdmin extends DataConsoleUser {

    @Override
    public <T extends DataModule> List<SQLQueryCondition> listRestrictions(Class<T> cls) {
        return new ArrayList<>();
    }

    @Override
    public <T extends DataModule> boolean canList(Class<T> cls) {
        return true;
    }

    @Override
    public <T extends DataModule> boolean canModify(DataModule doc) {
        return true;
    }

    @Override
    public <T extends DataModule> boolean canAdd(Class<T> cls) {
        return true;
    }

    @Override
    public <T extends DataModule> boolean canImport(Class<T> cls) {
        return true;
    }

    @Override
    public boolean canViewDashboard() {
        return true;
    }

}
