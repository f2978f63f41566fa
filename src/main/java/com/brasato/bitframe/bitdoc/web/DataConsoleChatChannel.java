/*
 * Contract for a console chat backend. The console sync adds the thread, message and attachment
 * classes it names to each user's types, and the backend sends or permits messages about a
 * DataModule.
 */
package com.brasato.bitframe.bitdoc.web;

import com.brasato.bitframe.bitdoc.dao.DataConsoleUser;
import com.brasato.bitframe.bitdoc.dao.DataModule;

public interface DataConsoleChatChannel {

    Class getMessageThreadClass();

    Class getMessageClass();

    Class getAttachmentClass();
    
    DataConsoleMessage sendFromConsole(DataConsoleUser user, String message, DataModule subject, String path);

    boolean canSend(DataConsoleUser user, DataModule subject);

    String newMessageButtonLabel(DataModule module);
    

}
