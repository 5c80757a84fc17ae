/*
 * Holds the REST endpoint names, dialog request parameter names, the default chat port and JID
 * suffixes derived from the configured chat server domain.
 */
package com.quickblox.internal.module.chat;

import com.quickblox.core.QBSettings;

public class Consts {

    public static final String CHAT_ENDPOINT = "chat";
    public static final String DIALOG_ENDPOINT = "Dialog";
    public static final String MESSAGE_ENDPOINT = "Message";

    public static final String MESSAGE_DATE_SENT = "date_sent";
    public static final String DIALOG_TYPE = "type";
    public static final String DIALOG_ID = "chat_dialog_id";
    public static final String DIALOG_NAME = "name";
    public static final String DIALOG_OCCUPANTS = "occupants_ids";

    /**
     * 5222 is the standard XMPP client port.
     */
    public static final int DEFAULT_PORT = 5222;

    public static final String QB_CHAT_SERVER_DOMAIN = QBSettings.getInstance().getChatServerDomain();
    public static final String QB_CHAT_JID_POSTFIX = "@" + QB_CHAT_SERVER_DOMAIN;

    public static final String QB_MUC_SERVER_DOMAIN = "muc." + QBSettings.getInstance().getChatServerDomain();
    public static final String QB_MUC_JID_POSTFIX = "@" + QB_MUC_SERVER_DOMAIN;

    public static final String QB_PRESENCE_EXTENSION_ELEMENT_NAME = "x";
    public static final String QB_PRESENCE_EXTENSION_NAMESPACE = "http://chat.quickblox.com/presence_extension";
}
