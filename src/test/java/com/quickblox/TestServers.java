package com.quickblox;

import com.quickblox.core.QBSettings;

/**
 * Points the SDK at the servers that servers/start runs on this machine (prosody on 5222, coturn on
 * 3478). Each test part logs in as its own users, so parts never share a chat session.
 */
public final class TestServers {

    public static final String APP_ID = "77";
    public static final String PASSWORD = "password";
    public static final String HOST = "127.0.0.1";

    private TestServers() {
    }

    public static void configure() {
        QBSettings.getInstance().setApplicationId(APP_ID);
        QBSettings.getInstance().setChatServerDomain("localhost");
        QBSettings.getInstance().setTurnServerDomain(HOST);
    }

    /** The chat login of a test user, as servers/start registers it. */
    public static String login(int userId) {
        return userId + "-" + APP_ID;
    }
}
