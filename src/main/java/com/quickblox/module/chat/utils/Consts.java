/*
 * Shared string and port constants for chat requests, dialog fields and addresses built from the
 * configured chat server domain.
 */
package com.quickblox.module.chat.utils;

import com.quickblox.core.QBSettings;

public class Consts {

    public static final String MESSAGE_ENDPOINT = "Message";
    public static final String DIALOG_ENDPOINT = "Dialog";
    public static final String CHAT_ENDPOINT = "chat";

    public static final String DIALOG_TYPE = "type";

    public static final String DIALOG_ID = "chat_dialog_id";

    public static final int DEFAULT_PORT = 5222;

    /**
     * These four values read the domain once, when this class is first initialized, so later
     * changes to the settings are not reflected here.
     */
    public static final String QB_CHAT_SERVER_DOMAIN = QBSettings.getInstance().getChatServerDomain();
    public static final String QB_CHAT_JID_POSTFIX = "@" + QBSettings.getInstance().getChatServerDomain();
    public static final String QB_MUC_SERVER_DOMAIN = "muc." + QBSettings.getInstance().getChatServerDomain();
    public static final String QB_MUC_JID_POSTFIX = "@muc." + QBSettings.getInstance().getChatServerDomain();

    public static final String QB_PRESENCE_EXTENSION_ELEMENT_NAME = "x";
    public static final String QB_PRESENCE_EXTENSION_NAMESPACE = "http://chat.quickblox.com/presence_extension";

}
