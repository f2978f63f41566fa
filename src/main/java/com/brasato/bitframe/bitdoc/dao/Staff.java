package com.brasato.bitframe.bitdoc.dao;

/**
 * The console's staff record, implemented by the application's staff class
 */
public interface Staff {

    Integer getId();

    String getEmail();

    String getName();

    String getUserDepartment();

    Integer getBranchId();

    Boolean providesServiceLogins();

    Integer getClientId();
}
