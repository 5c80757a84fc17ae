/*
 * Wraps a one-to-one chat with a single participant, identified by user id. Outgoing messages get
 * the dialog id attached when a dialog is set, are addressed to the participant's JID, typed as
 * chat and handed to the owning manager for sending. The manager passes incoming messages to
 * deliver, which gives them to every registered listener. Two chats are equal when they have the
 * same participant id.
 */
package com.quickblox.module.chat;

import com.quickblox.module.chat.listeners.QBMessageListener;
import com.quickblox.module.chat.model.QBDialog;
import com.quickblox.module.chat.utils.Utils;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

public class QBPrivateChat implements QBChat {

    private QBPrivateChatManager privateChatManager;
    private QBDialog dialog;
    private int participant;

    /**
     * A copy-on-write set stores a repeated listener once and lets deliver iterate a snapshot, so
     * listeners can be added or removed on other threads during delivery.
     */
    private final Set<QBMessageListener> listeners = new CopyOnWriteArraySet<QBMessageListener>();

    QBPrivateChat(QBPrivateChatManager privateChatManager, int participant) {
        this(privateChatManager, participant, null);
    }

    QBPrivateChat(QBPrivateChatManager privateChatManager, int participant, QBDialog dialog) {
        this.privateChatManager = privateChatManager;
        this.participant = participant;
        this.dialog = dialog;
    }

    @Override
    public QBDialog getRestModel() {
        return dialog;
    }

    public void setRestModel(QBDialog dialog) {
        this.dialog = dialog;
    }

    public int getParticipant() {
        return participant;
    }

    @Override
    public void sendMessage(String messageBody) throws XMPPException, SmackException.NotConnectedException {
        QBChatMessage chatMessage = new QBChatMessage();
        chatMessage.setBody(messageBody);
        sendMessage(chatMessage);
    }

    @Override
    public void sendMessage(QBChatMessage chatMessage) throws SmackException.NotConnectedException, XMPPException {
        // The dialog is optional. Without one, the message goes out with no chat_dialog_id
        // property.
        if (dialog != null) {
            chatMessage.setProperty("chat_dialog_id", dialog.getDialogId());
        }
        Message message = chatMessage.getSmackMessage();
        String participantJID = Utils.getJid(participant);
        message.setTo(participantJID);
        message.setType(Message.Type.chat);
        // The manager does the sending, so messages from this chat go through the manager's
        // connection and not directly through Smack.
        privateChatManager.sendMessage(this, message);
    }

    @Override
    public void addMessageListener(QBMessageListener listener) {
        if (listener == null) {
            return;
        }
        listeners.add(listener);
    }

    @Override
    public void removeMessageListener(QBMessageListener listener) {
        listeners.remove(listener);
    }

    @Override
    public Collection<QBMessageListener> getListeners() {
        return Collections.unmodifiableCollection(listeners);
    }

    public void close(){
        // The manager is told first, and then the listeners are cleared, so any later deliver call
        // on this instance reaches no one.
        privateChatManager.closeChat(this);
        listeners.clear();
    }

    void deliver(Message message) {
        for (QBMessageListener listener : listeners) {
            // Each listener gets its own QBChatMessage built from the same packet instead of one
            // shared object.
            listener.processMessage(this, new QBChatMessage(message));
        }
    }

    @Override
    public boolean equals(Object o) {
        // Only the participant id is compared, so chats with different managers or dialogs are
        // equal for the same user. hashCode returns that id to stay consistent with this.
        return  o instanceof QBPrivateChat && participant == ((QBPrivateChat) o).getParticipant();
    }

    @Override
    public int hashCode() {
        return participant;
    }
}
