/*
 * Base for console web services, with the same website-backed accessors as console pages and
 * actions, plus a sync definition that decides which entity types a user may sync. Sync offers no
 * public types. For a user it starts from the access policy's modules, adds the chat channel's
 * classes when a channel is configured, and always adds DataModuleReference.
 */
package com.brasato.bitframe.bitdoc.web;

import com.brasato.bitframe.bitdoc.access.AccessPolicy;
import com.brasato.bitframe.bitdoc.dao.DataConsoleSystemAdmin;
import com.brasato.bitframe.bitdoc.dao.DataConsoleUser;
import com.brasato.bitframe.bitdoc.dao.DataModuleReference;
import com.brasato.bitframe.bitdoc.dao.Staff;
import com.brasato.bitframe.bitdoc.web.services.SyncData;
import com.brasato.bitframe.dbm.Database;
import com.brasato.bitframe.web.WebService;

import java.util.List;

public abstract class DataConsoleService extends WebService {
    
    public Database getDatabase() {
        try {
            return ((DataConsole) website).getDatabase();
        } catch (Exception e) {
            e.printStackTrace(System.out);
            return null;
        }
    }
    
    public AccessPolicy getAccessPolicy() {
        try {
            return ((DataConsole) website).getAccessPolicy();
        } catch (Exception e) {
            e.printStackTrace(System.out);
            return null;
        }
    }
    
    public <T extends Staff> Class<T> getStaffClass() {
        try {
            return ((DataConsole) website).getStaffClass();
        } catch (Exception e) {
            e.printStackTrace(System.out);
            return null;
        }
    }
    
    /**
     * Sync is an inner, non-static class that reads the enclosing service's policy and website, so
     * it must be created from a DataConsoleService instance.
     */
    public class Sync extends SyncData {
        
        @Override
        public Class[] getPublicTypes() {
            return new Class[]{};
        }
        
        @Override
        public Class[] getUserTypes(SyncData.User user) {
            // System admins get every module; anyone else is cast to DataConsoleUser and gets the
            // modules allowed for their department.
            List<Class> allowed = null;
            if (user instanceof DataConsoleSystemAdmin) {
                allowed = DataConsoleService.this.getAccessPolicy().getAllModules();
            } else {
                allowed = DataConsoleService.this.getAccessPolicy().getAllowedModules(((DataConsoleUser) user).userDepartment);
            }
            DataConsoleChatChannel chatChannel = ((DataConsole) DataConsoleService.this.website).getChatChannel();
            if (chatChannel != null) {
                Class messageClass = chatChannel.getMessageClass();
                Class threadClass = chatChannel.getMessageThreadClass();
                Class attachmentClass = chatChannel.getAttachmentClass();
                // Chat classes are added only if absent, so a policy that already grants them does
                // not list them twice; a null attachment class is skipped.
                if (!allowed.contains(messageClass)) {
                    allowed.add(messageClass);
                }
                if (!allowed.contains(threadClass)) {
                    allowed.add(threadClass);
                }
                if (!allowed.contains(attachmentClass) && attachmentClass != null) {
                    allowed.add(attachmentClass);
                }
            }
            // Added after the chat classes, with no check for whether it is already present.
            allowed.add(DataModuleReference.class);
            return allowed.toArray(new Class[allowed.size()]);
        }
    }
}
