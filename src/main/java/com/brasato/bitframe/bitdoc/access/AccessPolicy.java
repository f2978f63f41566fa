/*
 * Decides which departments may list, add, modify and import each DataModule class, and builds SQL
 * conditions that narrow query results. Each check combines two sources: the Viewers, Adders,
 * Modifyers or Importers annotation on the class, and the static additional* maps filled at
 * runtime through addViewer and its siblings. Either source granting the department is enough.
 * Module registration is per instance (allModules via addDataType), while module groups and the
 * additional maps are static and shared by every instance. The label methods walk the registered
 * modules, optionally filter them by canList, and key their results by simple class name.
 */
package com.brasato.bitframe.bitdoc.access;

import com.google.common.collect.ImmutableList;
import com.brasato.bitframe.annotations.Adders;
import com.brasato.bitframe.annotations.AllowedDepartment;
import com.brasato.bitframe.annotations.Importers;
import com.brasato.bitframe.annotations.ModelLabels;
import com.brasato.bitframe.annotations.Modifyers;
import com.brasato.bitframe.annotations.StaffAsset;
import com.brasato.bitframe.annotations.Viewers;
import com.brasato.bitframe.bitdoc.dao.ChangeLogEntry;
import com.brasato.bitframe.bitdoc.dao.ChangeLogEntryDiff;
import com.brasato.bitframe.bitdoc.dao.DataConsoleMultiClientUser;
import com.brasato.bitframe.bitdoc.dao.DataConsoleSystemAdmin;
import com.brasato.bitframe.bitdoc.dao.DataConsoleUser;
import com.brasato.bitframe.bitdoc.dao.DataModule;
import com.brasato.bitframe.bitdoc.dao.Staff;
import com.brasato.bitframe.bitdoc.web.DataConsole;
import com.brasato.bitframe.dbm.SQLQueryCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AccessPolicy {

    /**
     * Registered DataModule classes in the order addDataType received them; that order carries
     * through to every list and label map built from it.
     */
    private final List<Class> allModules = new ArrayList<>();
    
    /**
     * Registers a group under its id, replacing any earlier group with the same id; a null group
     * is ignored. Groups are static, so a registration is seen by every AccessPolicy instance.
     */
    public static void addModuleGroup(ModuleGroup group){
        if(group == null){
            return;
        }
        MODULE_GROUPS.put(group.getId(), group);
    }
    
    /**
     * Insertion-ordered registry of groups by id, consulted by getGroupedModuleLabels to resolve
     * the group id each module reports.
     */
    private static final LinkedHashMap<String, ModuleGroup> MODULE_GROUPS = new LinkedHashMap<>();
    /**
     * Describes a module group: getId is the key modules refer to, and the group object itself is
     * placed unchanged under "data" in the grouped label map.
     */
    public static abstract class ModuleGroup{
        public abstract String getId();
        public abstract String getName();
        public abstract String getIcon();
        public abstract String defaultActiveState();
    }
    
    
    

    /**
     * Returns an extra query condition limiting which rows of a StaffAsset model the user may see,
     * or null for no restriction. Null comes back when cls is null, when the user is a system
     * admin or multi-client user, when the class lacks StaffAsset, or when the user's department
     * is listed in administrativeDepartments. Otherwise rows are limited to those whose owner
     * field equals the staff id; for example, class Invoice with ownerField "owner" and staff id 7
     * gives "Invoice.owner=7". A null staff or any exception yields the no-results condition
     * instead.
     */
    public static <T extends DataModule> SQLQueryCondition staffAssetRestriction(Staff staff, DataConsoleUser user, Class<T> cls, DataConsole website) {
        if (cls == null) {
            return null;
        }
        if (user instanceof DataConsoleSystemAdmin || user instanceof DataConsoleMultiClientUser) {
            //If the user is a system admin or a multi-client user. Then this user has access to all assets. Return null meaning no access is restricted
            return null;
        }
        try {
            if (cls.isAnnotationPresent(StaffAsset.class) == false) {
                //Not a staff restricted model. Return  null meaning no access is restricted
                return null;
            } else {
                //Here on, we need to decide whether to return null or not
                //If the department of the user is defined as an
                //Administrative department in the annotation StaffAsset, then the user can access the
                //object. Otherwise the user can only access the objects owned by the staff

                String clsName = cls.getSimpleName();
                boolean restrict = true;

                StaffAsset staffAsset = cls.getAnnotation(StaffAsset.class);
                AllowedDepartment[] adminDepts = staffAsset.administrativeDepartments();

                // The loop keeps going after a match; any single matching department lifts the
                // restriction.
                for (AllowedDepartment adminDept : adminDepts) {
                    if (adminDept.department().equals(user.userDepartment)) {
                        restrict = false;
                    }
                }

                if (restrict == false) {
                    return null;
                }

                if (staff == null) {
                    return SQLQueryCondition.simple(clsName + ".id=null"); // Simple yield no results.
                } else {
                    return SQLQueryCondition.simple(clsName + "." + staffAsset.ownerField() + "=" + staff.getId());
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
            String clsName = cls.getSimpleName();
            return SQLQueryCondition.simple(clsName + ".id=null"); // Simple yield no results.
        }
    }

    /**
     * Returns an empty list when the department may view cls, either as an additional viewer or
     * through the Viewers annotation, and otherwise a single no-results condition. The additional
     * check runs first, so a runtime grant works even without the annotation. A class without
     * Viewers throws inside the try, so an unlisted department then gets the no-results condition.
     */
    public static <T extends DataModule> List<SQLQueryCondition> listRestrictions(String department, Class<T> cls) {
        try {
            String clsName = cls.getSimpleName();
            //Check whether the department exists as additional viewer
            if (acceptedInAdditional(additionalViewers, cls, department)) {
                return new ArrayList<>();
            }

            Viewers viewers = cls.getAnnotation(Viewers.class);
            AllowedDepartment[] positions = viewers.allowed();

            for (AllowedDepartment pos : positions) {
                if (department.equals(pos.department())) {
                    return new ArrayList<>();
                }
            }
            return ImmutableList.of(SQLQueryCondition.simple(clsName + ".id=null")); // Simple yield no results.
        } catch (Exception e) {
            String clsName = cls.getSimpleName();
            return ImmutableList.of(SQLQueryCondition.simple(clsName + ".id=null")); // Simple yield no results.
        }
    }

    /**
     * Makes the same decision as listRestrictions, but returns a boolean. If the class has no
     * Viewers annotation, reading it throws, and the catch returns whatever the additional-viewer
     * check already set, so runtime registration alone can grant listing.
     */
    public static <T extends DataModule> boolean canList(String department, Class<T> cls) {
        boolean allowed = false;
        try {
            if (acceptedInAdditional(additionalViewers, cls, department)) {
                allowed = true;
            }

            Viewers viewers = cls.getAnnotation(Viewers.class);
            AllowedDepartment[] positions = viewers.allowed();

            for (AllowedDepartment pos : positions) {
                if (department.equals(pos.department())) {
                    allowed = true;
                }
            }
            return allowed;
        } catch (Exception e) {

            return allowed;
        }
    }

    /**
     * A document that reports modificationLocked is never modifiable, whatever the department.
     * Unlike the other checks, this takes an instance and reads its runtime class, so the
     * subclass's annotation and map entry decide. A missing Modifyers annotation falls back to the
     * additional-modifier result via the catch.
     */
    public static <T extends DataModule> boolean canModify(String department, DataModule doc) {
        boolean allowed = false;

        try {

            if (doc.modificationLocked()) {
                return false;
            }

            Class cls = doc.getClass();
            //Check whether the department exists as additional modifier
            if (acceptedInAdditional(additionalModifyers, cls, department)) {
                allowed = true;
            }
            Modifyers editors = (Modifyers) cls.getAnnotation(Modifyers.class);
            AllowedDepartment[] positions = editors.allowed();

            for (AllowedDepartment pos : positions) {
                if (department.equals(pos.department())) {
                    allowed = true;
                }
            }
            return allowed;
        } catch (Exception e) {

            return allowed;
        }
    }

    /**
     * Runtime grants per model class. Each list holds department names added by the add* methods
     * below and is checked alongside the annotations. Lists are created on first use and may
     * contain duplicates.
     */
    public static final Map<Class, List> additionalViewers = new HashMap<>();
    public static final Map<Class, List> additionalAdders = new HashMap<>();
    public static final Map<Class, List> additionalModifyers = new HashMap<>();
    public static final Map<Class, List> additionalImporters = new HashMap<>();

    public static final void addViewer(Class type, String department) {
        addAdditional(additionalViewers, type, department);
    }

    public static final void addAdder(Class type, String department) {
        addAdditional(additionalAdders, type, department);
    }

    public static final void addModifyer(Class type, String department) {
        addAdditional(additionalModifyers, type, department);
    }

    public static final void addImporter(Class type, String department) {
        addAdditional(additionalImporters, type, department);
    }

    /**
     * True only when the department was registered for exactly this class; lookup is by the exact
     * Class key, so grants made for a superclass are not consulted.
     */
    private static boolean acceptedInAdditional(Map<Class, List> map, Class type, String department) {
        if (!map.containsKey(type)) {
            return false;
        } else {
            return map.get(type).contains(department);
        }
    }

    /**
     * Creates the list lazily. Adding the same department twice stores it twice, which does not
     * change any result, since lookups use contains.
     */
    private static void addAdditional(Map<Class, List> map, Class type, String department) {
        if (!map.containsKey(type)) {
            map.put(type, new ArrayList());
        }
        map.get(type).add(department);
    }

    /**
     * Grants adding if the department is an additional adder or is listed in the Adders
     * annotation; with no annotation, the additional result stands.
     */
    public static <T extends DataModule> boolean canAdd(String department, Class<T> cls) {
        boolean allowed = false;
        try {
            if (acceptedInAdditional(additionalAdders, cls, department)) {
                allowed = true;
            }

            Adders adders = cls.getAnnotation(Adders.class);
            AllowedDepartment[] positions = adders.allowed();
            for (AllowedDepartment pos : positions) {
                if (department.equals(pos.department())) {
                    allowed = true;
                }
            }
            return allowed;
        } catch (Exception e) {

            return allowed;
        }
    }

    /**
     * Import permission: importLocked classes are refused before any department check. After that,
     * additional importers and the Importers annotation may grant it, and the time check below can
     * still withdraw it.
     */
    public static <T extends DataModule> boolean canImport(String department, Class<T> cls) {
        boolean allowed = false;
        try {
            if (DataModule.importLocked(cls)) {
                return false;
            }
            if (acceptedInAdditional(additionalImporters, cls, department)) {
                allowed = true;
            }
            Importers importers = cls.getAnnotation(Importers.class);
            AllowedDepartment[] positions = importers.allowed();

            for (AllowedDepartment pos : positions) {
                if (department.equals(pos.department())) {
                    allowed = true;
                }
            }

            // Importing is disabled once this point in time has passed
            if (1606770019616l < System.currentTimeMillis()) {
                allowed = false;
            }

            return allowed;
        } catch (Exception e) {

            return allowed;
        }
    }

    /**
     * Filters the registered modules by canList for the department, keeping registration order.
     * canList already catches its own exceptions; the catch here skips a module if anything else
     * fails.
     */
    public List<Class> getAllowedModules(String department) {
        List<Class> modules = getAllModules();
        List<Class> allowed = new ArrayList<Class>();
        for (Class cls : modules) {
            try {
                if (canList(department, cls)) {
                    allowed.add(cls);
                }
            } catch (Exception e) {
                continue;
            }
        }
        return allowed;
    }

    /**
     * Builds a map of groupId to {"data": ModuleGroup, "modules": simple class name to
     * sideBarModules result}. A null dept means no department filtering. ChangeLogEntry,
     * ChangeLogEntryDiff and hidden tables are left out. Groups appear in the order their first
     * module is met, and an exception returns whatever was built so far.
     */
    public LinkedHashMap<String, Map> getGroupedModuleLabels(String dept) {
        LinkedHashMap<String, Map> grouped = new LinkedHashMap<>();
        
        try{
            List<Class> modules;
            if (dept == null) {
                modules = getAllModules();
            } else {
                modules = getAllowedModules(dept);
            }
            
            for (Class cls : modules) {
                if (cls.equals(ChangeLogEntry.class) || cls.equals(ChangeLogEntryDiff.class) || DataModule.isHiddenTable(cls)) {
                    continue;
                }
                String groupId = DataModule.getModuleGroupId(cls);
                ModuleGroup groupData = MODULE_GROUPS.containsKey(groupId) ? MODULE_GROUPS.get(groupId) : null;
                // A module with no group id, or one naming a group that was never registered,
                // falls into the built-in default group.
                if(groupId == null || groupData == null){
                    groupData = new ModuleGroup(){
                        @Override
                        public String getId() {
                            return "bitframe.default.module.group";
                        }

                        @Override
                        public String getName() {
                            return "Main Data";
                        }

                        @Override
                        public String getIcon() {
                            return "cube";
                        }

                        @Override
                        public String defaultActiveState() {
                            return "active";
                        }
                    };
                    // A fresh default group object is made for each such module, but only the
                    // first is stored under "data"; later modules just join its modules map.
                    groupId = groupData.getId();
                    if(!grouped.containsKey(groupId)){
                        Map group = new HashMap<String, Object>();
                        group.put("data", groupData);
                        group.put("modules", new LinkedHashMap<>());
                        grouped.put(groupId, group);
                    }
                    
                    ((Map) grouped.get(groupId).get("modules")).put(cls.getSimpleName(), DataModule.sideBarModules(cls));
                    
                }else{
                    //A group for this module exists
                    if(!grouped.containsKey(groupId)){
                        Map group = new HashMap<String, Object>();
                        group.put("data", groupData);
                        group.put("modules", new LinkedHashMap<>());
                        grouped.put(groupId, group);
                    }
                    
                    ((Map) grouped.get(groupId).get("modules")).put(cls.getSimpleName(), DataModule.sideBarModules(cls));
                    
                }
            }
            return grouped;
        }catch(Exception e){
            return grouped;
        }
    }

    /**
     * Maps simple class name to ModelLabels for the modules the department may list, or for all
     * registered modules when dept is null. Change-log classes are skipped, but hidden tables are
     * kept, unlike in getGroupedModuleLabels.
     */
    public LinkedHashMap<String, ModelLabels> getModuleLabels(String dept) {
        LinkedHashMap<String, ModelLabels> labels = new LinkedHashMap<String, ModelLabels>();
        try {
            List<Class> modules;
            if (dept == null) {
                modules = getAllModules();
            } else {
                modules = getAllowedModules(dept);
            }

            for (Class cls : modules) {
                if (cls.equals(ChangeLogEntry.class) || cls.equals(ChangeLogEntryDiff.class)) {
                    continue;
                }
                labels.put(cls.getSimpleName(), DataModule.getModelLabels(cls));
            }
            return labels;
        } catch (Exception e) {
            return labels;
        }
    }

    /**
     * Covers only the DataConsoleUser model, independent of the registered modules; it is static
     * because it reads no instance state.
     */
    public static LinkedHashMap<String, ModelLabels> getSuperUserModuleLabels() {
        LinkedHashMap<String, ModelLabels> labels = new LinkedHashMap<String, ModelLabels>();
        try {
            labels.put(DataConsoleUser.class.getSimpleName(), DataModule.getModelLabels(DataConsoleUser.class));
            return labels;
        } catch (Exception e) {
            return labels;
        }
    }

    /**
     * Covers every registered module except the change-log classes, with no department check.
     */
    public LinkedHashMap<String, ModelLabels> getSystemAdminModuleLabels() {
        List<Class> modules = getAllModules();
        LinkedHashMap<String, ModelLabels> labels = new LinkedHashMap<String, ModelLabels>();
        try {
            for (Class cls : modules) {
                if (cls.equals(ChangeLogEntry.class) || cls.equals(ChangeLogEntryDiff.class)) {
                    continue;
                }
                labels.put(cls.getSimpleName(), DataModule.getModelLabels(cls));
            }
            return labels;
        } catch (Exception e) {
            return labels;
        }
    }

    public <T extends DataModule> void addDataType(Class<T> cls) {
        allModules.add(cls);
    }

    public List<Class> getAllModules() {
        // Returns a copy, so callers can't alter the registry through it; addDataType is the only
        // way to register.
        return new ArrayList<>(allModules);
    }

}
