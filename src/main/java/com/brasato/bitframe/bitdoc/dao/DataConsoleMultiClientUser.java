/*
 * Console user whose list checks ignore department policy: it gets no query restrictions and may
 * list every class. Its other checks come from DataConsoleUser, where canModify and canView also
 * skip the client match for this subclass.
 */
package com.brasato.bitframe.bitdoc.dao;

import com.brasato.bitframe.annotations.EffectiveCounter;
import com.brasato.bitframe.annotations.ModelLabels;
import com.brasato.bitframe.dbm.SQLQueryCondition;

import java.util.ArrayList;
import java.util.List;

@EffectiveCounter(field = "dateAdded")
@ModelLabels(singular = "Console MC User", plural = "Console MC Users")
public class DataConsoleMultiClientUser extends DataConsoleUser {

    @Override
    public <T extends DataModule> List<SQLQueryCondition> listRestrictions(Class<T> cls) {
        return new ArrayList<>();
    }

    @Override
    public <T extends DataModule> boolean canList(Class<T> cls) {
        return true;
    }

}
