/*
 * Stores one push-notification device registration (OS, registration token, uuid) and can bind it
 * to a console user through the pair userId and userType. setUser and clearUser change that
 * binding in memory only. setUserAndUpdate wraps them so the record is written with update() only
 * when the binding actually changes. DataConsoleUser.getDevices finds devices by the same
 * userId/userType pair and hands them out through the PushDevice view given by
 * getRegistrationToken.
 */
package com.brasato.bitframe.bitdoc.dao;

import com.brasato.bitframe.annotations.EffectiveCounter;
import com.brasato.bitframe.annotations.FieldLabel;
import com.brasato.bitframe.annotations.ModelLabels;
import com.brasato.bitframe.annotations.NotEmpty;
import com.brasato.bitframe.annotations.NotNull;
import com.brasato.bitframe.annotations.SqlFieldType;
import com.brasato.bitframe.annotations.SqlIndexedField;
import com.brasato.bitframe.annotations.StaticSelectField;
import com.brasato.bitframe.annotations.StaticSelectFieldOption;
import com.brasato.bitframe.push.PushDevice;

@EffectiveCounter(
        field = "dateAdded"
)
@ModelLabels(
        singular = "Admin Device Session",
        plural = "Admin Device Sessions"
)
public class DataConsoleDevice extends DataModule implements PushDevice {

    /**
     * Limited to ANDROID or IOS by the static select options, and indexed with BTREE.
     */
    @SqlIndexedField(indexType = "BTREE")
    @StaticSelectField(options = {@StaticSelectFieldOption(name = "Android", value = "ANDROID"), @StaticSelectFieldOption(name = "iOS", value = "IOS")})
    @FieldLabel(label = "OS")
    public String OS;

    /**
     * Required and non-empty, stored as an unsized TEXT column with a FULLTEXT index.
     */
    @FieldLabel(label = "Registration Token")
    @NotNull
    @NotEmpty
    @SqlFieldType(type = "TEXT", size = "0")
    @SqlIndexedField(indexType = "FULLTEXT")
    public String registrationToken;

    @FieldLabel(label = "UUID")
    public String uuid;

    @FieldLabel(label = "User ID")
    public Integer userId;

    @FieldLabel(label = "User Type")
    public String userType;

    public Integer getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        try {
            return OS;
        } catch (Exception e) {
            return OS;
        }
    }

    @Override
    public String getRegistrationToken() {
        return this.registrationToken;
    }

    /**
     * A device counts as owned only when the id is positive and a type is present, so a userId of
     * 0 reads as no user.
     */
    public boolean hasUser() {
        return userId != null && userId > 0 && userType != null;
    }

    /**
     * Both id and type must match, because users of different classes can share an id: userId 7
     * bound to one type does not match a user with id 7 whose getType() returns another.
     */
    public boolean isUser(DataConsoleUser user) {
        if (user == null || user.id == null) {
            return false;
        }
        if (userId == null) {
            return false;
        }
        return userId.equals(user.id) && user.getType().equals(userType);
    }

    public void setUser(DataConsoleUser user) {
        if (user == null) {
            userId = null;
            userType = null;
            return;
        }
        userId = user.id;
        userType = user.getType();
    }

    public void clearUser() {
        userId = null;
        userType = null;
    }

    /**
     * Avoids a database write when nothing would change: passing the user already bound, or
     * passing null when no user is bound, returns before update() is called.
     */
    public void setUserAndUpdate(DataConsoleUser user) {
        if (user != null) {
            if (isUser(user)) {
                return;
            }
            setUser(user);
            update();
        } else {
            if (!hasUser()) {
                return;
            }
            clearUser();
            update();
        }
    }

    public String getOS() {
        return OS;
    }

}
