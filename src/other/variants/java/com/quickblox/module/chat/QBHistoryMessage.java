/*
 * Adapts a chat-history record to the QBMessage interface, so a history entry can be read through
 * the same getters as a live message; each override reads straight from the wrapped
 * QBHistoryDialogMessage.
 */
package com.quickblox.module.chat;

import com.quickblox.module.chat.model.QBAttachment;
import com.quickblox.module.chat.model.QBHistoryDialogMessage;

import java.util.ArrayList;
import java.util.Collection;

public class QBHistoryMessage extends QBMessage {

    /**
     * Set only by the package-private constructor; the no-argument constructor leaves it null, and
     * every getter below dereferences it.
     */
    private QBHistoryDialogMessage historyDialogMessage;

    public QBHistoryMessage() {
    }

    QBHistoryMessage(QBHistoryDialogMessage historyDialogMessage) {
        this.historyDialogMessage = historyDialogMessage;
    }

    @Override
    public Integer getSenderId() {
        return historyDialogMessage.getSenderId();
    }

    @Override
    public Integer getRecipientId() {
        return historyDialogMessage.getRecipientId();
    }

    @Override
    public String getBody() {
        return historyDialogMessage.getMessage();
    }


    @Override
    public ArrayList<QBAttachment> getAttachments() {
        return historyDialogMessage.getAttachments();
    }

    @Override
    public String getProperty(String name){
        // Because of the cast, a property stored under this name as a non-String value throws
        // ClassCastException.
        return (String) historyDialogMessage.getProperties().get(name);
    }

    @Override
    public Collection<String> getPropertyNames(){
        return null;
    }

    @Override
    public String toString() {
        return historyDialogMessage.toString();
    }
}
