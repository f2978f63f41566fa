/*
 * A contract for objects that can log in: identity, a stored password and salt, and whether the
 * object may view a given attachment.
 */
package com.brasato.bitframe.dao;

import com.brasato.bitframe.bitdoc.dao.Attachment;

public interface Loginable {

    public Integer getId();

    public String getType();

    public String getPassword();

    public String getSalt();

    public void setPassword(String password);

    public void setSalt(String salt);

    public boolean canView(Attachment document);
}
