package com.quickblox.module.chat.listeners;

/**
 * The outcome of QBChatService.loginWithUser.
 */
public interface LoginListener {

    void onLoginSuccess();

    void onLoginError();
}
