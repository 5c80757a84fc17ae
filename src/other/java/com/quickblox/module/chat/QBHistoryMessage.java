/*
 * Presents a stored history record as a QBMessage by passing each getter through to the wrapped
 * QBHistoryDialogMessage. With the no-argument constructor nothing is wrapped, so those getters
 * throw NullPointerException.
 */
package com.quickblox.module.chat;

import com.quickblox.module.chat.model.QBAttachment;
import com.quickblox.module.chat.model.QBHistoryDialogMessage;

import java.util.ArrayList;
import java.util.Collection;

public class QBHistoryMessage extends QBMessage {

    private QBHistoryDialogMessage historyDialogMessage;

    public QBHistoryMessage() {

    }

    /**
     * Package-private, so the wrapping constructor is only used from within this package.
     */
    QBHistoryMessage(QBHistoryDialogMessage qbHistoryDialogMessage) {
        historyDialogMessage = qbHistoryDialogMessage;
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

    public long getDateSent() {
        return historyDialogMessage.getDateSent();
    }

    @Override
    public String getProperty(String name) {
        // Each value is cast to String, so a property stored as another type throws
        // ClassCastException.
        return (String) historyDialogMessage.getProperties().get(name);
    }

    @Override
    public Collection<String> getPropertyNames() {
        // Always null, so callers must check for null before iterating.
        return null;
    }


    @Override
    public String toString() {
        return historyDialogMessage.toString();
    }
}
