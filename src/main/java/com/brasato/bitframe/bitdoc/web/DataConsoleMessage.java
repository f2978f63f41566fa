/*
 * Read-only view of a chat message: sender, body, user, admin and subject ids with their type
 * names, thread id and uuid.
 */
package com.brasato.bitframe.bitdoc.web;

public interface DataConsoleMessage {

    String getSenderName();

    String getBody();

    Integer getUserId();

    String getUserType();

    Integer getAdminId();

    String getAdminType();

    Integer getSubjectId();

    String getSubjectType();

    boolean isFromUser();

    boolean isFromAdmin();

    Integer getMessageThreadId();

    String getUuid();

}
