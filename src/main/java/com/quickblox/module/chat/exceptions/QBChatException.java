package com.quickblox.module.chat.exceptions;

/**
 * A chat failure reported to listeners rather than thrown.
 */
public class QBChatException extends Exception {

    public QBChatException(String message) {
        super(message);
    }
}
