package com.quickblox.core;

/**
 * The SDK's settings: the application id that chat logins carry, the chat (XMPP) server domain and
 * the TURN server host. Set them before the chat classes first load.
 */
public class QBSettings {

    private static final QBSettings instance = new QBSettings();

    private String applicationId;
    private String chatServerDomain;
    private String turnServerDomain;

    public static QBSettings getInstance() {
        return instance;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getChatServerDomain() {
        return chatServerDomain;
    }

    public void setChatServerDomain(String chatServerDomain) {
        this.chatServerDomain = chatServerDomain;
    }

    public String getTurnServerDomain() {
        return turnServerDomain;
    }

    public void setTurnServerDomain(String turnServerDomain) {
        this.turnServerDomain = turnServerDomain;
    }
}
