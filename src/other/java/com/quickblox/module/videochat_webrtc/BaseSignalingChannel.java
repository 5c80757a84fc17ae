/*
 * Base for signaling channels that keeps the private chat used for sending and a list of message
 * handlers, and registers itself with the chat service as a connection listener. When the
 * connection closes, normally or on error, every registered handler gets onClosed with an error
 * text. Reconnection events are ignored. Subclasses send and parse messages and notify the same
 * handler list.
 */
package com.quickblox.module.videochat_webrtc;

import com.quickblox.internal.core.helper.Lo;
import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.chat.xmpp.QBPrivateChat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionListener;

public abstract class BaseSignalingChannel implements ConnectionListener, ISignalingChannel {

    protected static final String TAG = WebRTC.TAG;
    protected QBPrivateChat chat;
    /**
     * Copy-on-write list: each loop iterates a snapshot, so a handler may add or remove handlers
     * during a notification without a ConcurrentModificationException.
     */
    protected final List<MessageHandler> messageHandlers;
    protected Lo lo = new Lo(new WebRTC());

    public BaseSignalingChannel() {
        this(QBChatService.getInstance().getPrivateChatInstance());
    }

    public BaseSignalingChannel(QBPrivateChat chat) {
        // The list is created before init registers this channel, so connection callbacks find it
        // already set.
        messageHandlers = new CopyOnWriteArrayList<MessageHandler>();
        init(chat);
    }

    @Override
    public void connectionClosed() {
        for (MessageHandler handler : messageHandlers) {
            // A normal close carries an empty error string.
            handler.onClosed("");
        }
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        for (MessageHandler handler : messageHandlers) {
            // The exception's localized message becomes the error text, or an empty string when it
            // has none.
            String error = "";
            if (e.getLocalizedMessage() != null) {
                error = e.getLocalizedMessage();
            }
            handler.onClosed(error);
        }
    }

    @Override
    public void reconnectingIn(int i) {

    }

    @Override
    public void reconnectionSuccessful() {

    }

    @Override
    public void reconnectionFailed(Exception e) {

    }

    private void init(QBPrivateChat chat) {
        this.chat = chat;
        QBChatService.getInstance().addSessionListener(this);
    }

    @Override
    public void addMessageHandler(MessageHandler handler) {
        // A handler already in the list, compared by equals, is not added again, so it is notified
        // once per event.
        if (!messageHandlers.contains(handler)) {
            messageHandlers.add(handler);
        }
    }
    @Override
    public void removeMessageHandler(MessageHandler handler) {
        messageHandlers.remove(handler);
    }

}
