/*
 * Base for console request handlers that need the console's database, access policy, staff class
 * or approval setting. Each accessor casts the handler's website to DataConsole and delegates to
 * it. Any exception, including a failed cast when the website is not a DataConsole, is printed to
 * standard output and turned into null, or into false for the approval flag, so callers must check
 * for those results. hasSecretHeader only checks whether the request has a non-empty header named
 * secret.
 */
package com.brasato.bitframe.bitdoc.web;

import com.brasato.bitframe.bitdoc.access.AccessPolicy;
import com.brasato.bitframe.bitdoc.dao.Staff;
import com.brasato.bitframe.dbm.Database;
import com.brasato.bitframe.web.WebAction;

public abstract class DataConsoleAction extends WebAction {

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

    public boolean isRequiresApproval() {
        try {
            return ((DataConsole) website).isIsRequiresApproval();
        } catch (Exception e) {
            e.printStackTrace(System.out);
            return false;
        }
    }
    
    public boolean hasSecretHeader(){
        try {
            String secret = getRequest().getHeader("secret");
            return secret != null && !secret.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }
}
