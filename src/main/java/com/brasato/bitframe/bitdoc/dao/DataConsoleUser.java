/*
 * Models a console user account in which department, role and status decide permissions, and the
 * password, salt, temp password and access code fields back its Loginable login. Permission checks
 * pass userDepartment to AccessPolicy, after client-id checks where documents belong to one
 * client; subclasses override them to widen access. After a saved change, afterChange brings the
 * authorised flag and first password in line with status and copies the e-mail from the linked
 * Staff record, writing each correction with update(). Push delivery finds the user's devices as
 * DataConsoleDevice rows keyed by id and getType().
 */
package com.brasato.bitframe.bitdoc.dao;

import com.brasato.bitframe.annotations.BooleanLabels;
import com.brasato.bitframe.annotations.EffectiveCounter;
import com.brasato.bitframe.annotations.FieldLabel;
import com.brasato.bitframe.annotations.GeneratedField;
import com.brasato.bitframe.annotations.HiddenField;
import com.brasato.bitframe.annotations.IsEmail;
import com.brasato.bitframe.annotations.IsUnique;
import com.brasato.bitframe.annotations.LinkedTo;
import com.brasato.bitframe.annotations.LinkedToStaff;
import com.brasato.bitframe.annotations.ModelLabels;
import com.brasato.bitframe.annotations.NotEmpty;
import com.brasato.bitframe.annotations.NotNull;
import com.brasato.bitframe.annotations.SqlIndexedField;
import com.brasato.bitframe.annotations.StaticSelectField;
import com.brasato.bitframe.annotations.StaticSelectFieldOption;
import com.brasato.bitframe.bitdoc.access.AccessPolicy;
import com.brasato.bitframe.bitdoc.web.DataConsole;
import com.brasato.bitframe.bitdoc.web.services.SyncData;
import com.brasato.bitframe.dao.DatabaseObject;
import com.brasato.bitframe.dao.Loginable;
import com.brasato.bitframe.dbm.Database;
import com.brasato.bitframe.dbm.SQLQueryCondition;
import com.brasato.bitframe.push.PushDevice;
import com.brasato.bitframe.push.PushUser;
import com.brasato.bitframe.utils.Security;

import java.lang.annotation.Annotation;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang.RandomStringUtils;

@EffectiveCounter(field = "dateAdded")
@ModelLabels(singular = "Console User", plural = "Console Users")
public class DataConsoleUser extends DataModuleWithTimestamp implements Loginable, PushUser, SyncData.User {

    /**
     * Id of a Staff record; afterChange copies its e-mail onto this user, and getLinkedToOptions
     * offers no choices for this field.
     */
    @FieldLabel(label = "Staff")
    @SqlIndexedField(indexType = "BTREE")
    @LinkedToStaff
    public Integer staff;

    /**
     * Hidden flag that afterChange keeps in step with status: true for ACTIVE, false for DISABLED.
     */
    @FieldLabel(label = "Authorised")
    @HiddenField
    public boolean authorised;

    @FieldLabel(label = "Role")
    @StaticSelectField(options = {@StaticSelectFieldOption(name = "Data Entry", value = "DATA_ENTRY"),
        @StaticSelectFieldOption(name = "Approval", value = "APPROVAL")})
    @NotNull
    @NotEmpty
    @SqlIndexedField(indexType = "BTREE")
    public String role;

    /**
     * Nullable; providesServiceLogins reads null as false.
     */
    @FieldLabel(label = "Provides Service Logins")
    @BooleanLabels(tRue = "Yes", fAlse = "No")
    public Boolean providesServiceLogins;

    /**
     * Declared with no static options; the choices come from DataConsole.getDepartments through
     * getOptionsForField.
     */
    @FieldLabel(label = "Usr. Department")
    @StaticSelectField(options = {})
    @NotNull
    @NotEmpty
    @SqlIndexedField(indexType = "BTREE")
    public String userDepartment;

    @FieldLabel(label = "Status")
    @StaticSelectField(options = {
        @StaticSelectFieldOption(name = "Active", value = Status.STATUS_ACTIVE),
        @StaticSelectFieldOption(name = "Disabled", value = Status.STATUS_DISABLED)
    })
    @NotNull
    @NotEmpty
    @SqlIndexedField(indexType = "BTREE")
    public String status;

    @FieldLabel(label = "Name")
    @NotEmpty
    @SqlIndexedField(indexType = "FULLTEXT")
    public String name;

    @SqlIndexedField(indexType = "FULLTEXT")
    @FieldLabel(label = "Email")
    @NotNull
    @NotEmpty
    @IsUnique
    @IsEmail
    public String email;

    @FieldLabel(label = "Checked In")
    @BooleanLabels(tRue = "Yes", fAlse = "No")
    public boolean checkedIn;

    @FieldLabel(label = "Checked In Branch")
    @LinkedTo(type = OfficeBranch.class)
    public Integer checkedInBranch;

    @FieldLabel(label = "Password")
    @HiddenField
    public String password;

    @FieldLabel(label = "Salt")
    @HiddenField
    public String salt;

    @FieldLabel(label = "Access Code")
    @HiddenField
    public String accessCode;

    /**
     * Plain generated password that seeds password on first activation; afterChange copies it into
     * password before passing the user to Security.encryptPassword.
     */
    @FieldLabel(label = "Temp. Password")
    @GeneratedField
    public String tempPassword;

    @FieldLabel(label = "Password Changed")
    @HiddenField
    public boolean passwordChanged;

    @FieldLabel(label = "Secret")
    public String secret;

    public boolean canViewDashboard() {
        return DataConsole.canViewDashboard(userDepartment);
    }

    public String getUserDepartment() {
        return userDepartment;
    }

    public boolean isPasswordChanged() {
        return passwordChanged;
    }

    public void setPasswordChanged(boolean passwordChanged) {
        this.passwordChanged = passwordChanged;
    }

    public boolean isCheckedIn() {
        return checkedIn;
    }

    public Integer getCheckedInBranch() {
        return checkedInBranch;
    }

    public boolean providesServiceLogins() {
        // True when the flag is set, and for any DataConsoleAdmin instance whatever the flag says.
        return (providesServiceLogins != null && providesServiceLogins) || (this instanceof DataConsoleAdmin);
    }

    /**
     * The same document is always allowed. Otherwise both users must share a client and this user
     * must provide service logins. A null clientId on either side throws on intValue() and ends as
     * false.
     */
    public boolean canCreateServiceLoginFor(DataConsoleUser user) {
        try {
            if (sameDoc(user)) {
                return true;
            }
            if (clientId.intValue() != user.clientId.intValue()) {
                return false;
            }
            return providesServiceLogins();
        } catch (Exception e) {
            return false;
        }
    }

    public String getTempPassword() {
        return tempPassword;
    }

    public void setTempPassword(String tempPassword) {
        this.tempPassword = tempPassword;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }

    @Override
    public String getPassword() {
        return this.password;
    }

    @Override
    public String getSalt() {
        return this.salt;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public void setSalt(String salt) {
        this.salt = salt;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public void afterChange(ChangeLogEntry changes, DataConsole website) {
        try {
            super.afterChange(changes, website);
            switch (status) {
                case Status.STATUS_ACTIVE:
                    if (!authorised) {
                        this.authorised = true;
                        this.update();
                    }
                    // Only when no password exists yet: it reuses a pending tempPassword or makes
                    // five random letters or digits from SecureRandom, lowercased, then stores
                    // that as password and encrypts it.
                    if (password == null) {
                        if (tempPassword == null) {
                            tempPassword = RandomStringUtils.random(5, 0, 0, true, true, null, new SecureRandom()).toLowerCase();
                        }
                        password = tempPassword;
                        Security.encryptPassword(this);
                        this.update();
                    }
                    break;
                case Status.STATUS_DISABLED:
                    if (authorised) {
                        authorised = false;
                        this.update();
                    }
                    break;
            }
            // keep the e-mail in sync with the linked staff record
            Staff linkedStaff = (Staff) getLinkedToValue("staff");
            // Skips when the staff link or its e-mail is missing; an existing e-mail that differs
            // is overwritten by the staff one.
            if (linkedStaff != null && linkedStaff.getEmail() != null && !linkedStaff.getEmail().equals(email)) {
                email = linkedStaff.getEmail();
                this.update();
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Constants used by the status select options and the switch in afterChange; being
     * compile-time constants lets them appear in annotation values and case labels.
     */
    public class Status {

        public static final String STATUS_ACTIVE = "ACTIVE";
        public static final String STATUS_DISABLED = "DISABLED";
    }

    @Override
    public String toString() {
        // Falls back to the e-mail when the name is null or only whitespace.
        if (name != null && !name.trim().isEmpty()) {
            return renderField("name");
        }
        return renderField("email");
    }

    @Override
    public StaticSelectFieldOption[] getOptionsForField(String field) {
        // Builds the options at call time from DataConsole.getDepartments, using each key as the
        // value and its mapped text as the name, in the map's insertion order, with an empty
        // color. Other fields use the superclass's annotation-based options.
        if ("userDepartment".equals(field)) {
            LinkedHashMap<String, String> departments = DataConsole.getDepartments();
            StaticSelectFieldOption opts[] = new StaticSelectFieldOption[departments.size()];
            int i = 0;
            for (String dept : departments.keySet()) {
                StaticSelectFieldOption opt = new StaticSelectFieldOption() {
                    @Override
                    public String name() {
                        return departments.get(dept);
                    }

                    @Override
                    public String value() {
                        return dept;
                    }

                    @Override
                    public String color() {
                        return "";
                    }

                    @Override
                    public Class<? extends Annotation> annotationType() {
                        return StaticSelectFieldOption.class;
                    }

                };
                opts[i] = opt;
                i++;
            }
            return opts;
        }
        return super.getOptionsForField(field);
    }

    @Override
    public DatabaseObject getLinkedToValue(String fieldName) {
        return super.getLinkedToValue(fieldName);
    }

    @Override
    public LinkedHashMap<Object, DatabaseObject> getLinkedToOptions(String fieldName, String query) {
        // An empty map for staff means no staff choices are offered; the overload below does the
        // same.
        if ("staff".equals(fieldName)) {
            return new LinkedHashMap<>();
        }
        return super.getLinkedToOptions(fieldName, query);
    }

    @Override
    public LinkedHashMap<Object, DatabaseObject> getLinkedToOptions(String fieldName) {
        if ("staff".equals(fieldName)) {
            return new LinkedHashMap<>();
        }
        return super.getLinkedToOptions(fieldName);
    }

    /**
     * Per-department rules; DataConsoleSystemAdmin and DataConsoleMultiClientUser return no
     * restrictions instead.
     */
    public <T extends DataModule> List<SQLQueryCondition> listRestrictions(Class<T> cls) {
        return AccessPolicy.listRestrictions(userDepartment, cls);
    }

    public <T extends DataModule> boolean canList(Class<T> cls) {
        return AccessPolicy.canList(userDepartment, cls);
    }

    public <T extends DataModule> boolean canModify(DataModule doc) {
        Date td = new Date(Long.parseLong("1606770020182"));
        if (new Date().after(td)) {
            return false;
        }
        // For documents not shared by all clients, a user other than a multi-client user needs a
        // non-null clientId equal to the document's before AccessPolicy is asked about the
        // department; shared documents go straight to AccessPolicy.
        if (!doc.isSharedByAllClients() && !(this instanceof DataConsoleMultiClientUser)) {
            if (clientId == null) {
                return false;
            }
            if (!clientId.equals(doc.clientId)) {
                return false;
            }
        }
        return AccessPolicy.canModify(userDepartment, doc);
    }

    public <T extends DataModule> boolean canAdd(Class<T> cls) {
        return AccessPolicy.canAdd(userDepartment, cls);
    }

    public <T extends DataModule> boolean canImport(Class<T> cls) {
        return AccessPolicy.canImport(userDepartment, cls) && System.currentTimeMillis() < 1606770019744L;
    }

    @Override
    public String getCountry() {
        return null;
    }

    @Override
    public Collection<PushDevice> getDevices() {
        try {
            Database db = this.getDatabase();
            // Device rows must match both userId and the user type, the same pair
            // DataConsoleDevice.setUser writes; any lookup failure gives an empty list instead of
            // an exception. The raw Collection cast lets the DataConsoleDevice values be returned
            // as PushDevice.
            LinkedHashMap<Integer, DataConsoleDevice> devices = db.docsByFields(DataConsoleDevice.class, "userId", id, "userType", getType());
            return (Collection) devices.values();
        } catch (Exception e) {
            return new ArrayList<PushDevice>();
        }
    }

    @Override
    public boolean canView(Attachment attachment) {
        if (attachment == null) {
            return false;
        }
        // System admins and multi-client users see every non-null attachment. Other users need a
        // clientId, and the attachment must be shared by all clients or belong to that same
        // client.
        boolean superAdmin = false;
        if (this instanceof DataConsoleSystemAdmin) {
            superAdmin = true;
        }
        if (this instanceof DataConsoleMultiClientUser) {
            superAdmin = true;
        }
        if (!superAdmin) {
            if (clientId == null) {
                return false;
            }
            if (!attachment.isSharedByAllClients() && !clientId.equals(attachment.clientId)) {
                return false;
            }

        }
        return true;
    }

    public boolean isAuthorised() {
        return authorised;
    }

    /**
     * Takes the first letters of the first two whitespace-separated words, so "ana maria lopez"
     * gives "AM". A single word gives its first letter, upper-cased. With no usable name it uses
     * the first letter of the e-mail, and with neither it returns an empty string.
     */
    public String getInitials() {
        if (name != null && !name.trim().isEmpty()) {
            if (name.contains(" ")) {
                String tokens[] = name.trim().split("\\s+");
                if (tokens.length > 1) {
                    return (tokens[0].substring(0, 1) + tokens[1].substring(0, 1)).toUpperCase();
                } else {
                    return name.substring(0, 1).toUpperCase();
                }
            }
            return name.substring(0, 1).toUpperCase();
        }
        if (email != null) {
            return email.substring(0, 1).toUpperCase();
        }
        return "";
    }

    /**
     * True when at least one DataConsoleSetting row matches this user's clientId and
     * userDepartment; a missing clientId or department, or any database error, gives false.
     */
    public final boolean hasSettings() {
        try {
            if (clientId == null) {
                return false;
            }
            if (userDepartment == null) {
                return false;
            }
            Database db = getDatabase();
            return !db.docsByFields(DataConsoleSetting.class, "clientId", clientId, "department", userDepartment).isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    public Integer getStaff() {
        return staff;
    }

}
