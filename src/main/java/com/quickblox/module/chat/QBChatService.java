/*
 * Keeps the process-wide chat state in a lazily created singleton. It holds the XMPP wrapper, the
 * signaling manager, and a private chat that exists only after a successful login. Listeners added
 * before login are stored and attached to the private chat when login succeeds. Listeners added
 * after login are stored and attached at once. Sending needs both a private chat and an
 * authenticated connection.
 */
package com.quickblox.module.chat;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.module.chat.listeners.ChatMessageListener;
import com.quickblox.module.chat.listeners.LoginListener;
import com.quickblox.module.chat.utils.QBChatUtils;
import com.quickblox.module.chat.xmpp.QBPrivateChat;
import com.quickblox.module.chat.xmpp.XMPPWrapper;
import com.quickblox.module.users.model.QBUser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

/**
 * The one chat service of the process. It owns the XMPP wrapper; chat message and connection
 * listeners added here are kept and registered again on each successful login.
 */
public class QBChatService {

    private static QBChatService instance;

    private final XMPPWrapper xmppWrapper = new XMPPWrapper();
    private final List<ChatMessageListener> chatMessageListeners = new CopyOnWriteArrayList<ChatMessageListener>();
    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
    private final QBSignalingManager signalingManager = new QBSignalingManager(this);
    /**
     * Null until the first successful login. Methods copy it to a local so the null check and the
     * use see the same object.
     */
    private volatile QBPrivateChat privateChat;

    /**
     * Synchronized, so threads calling at the same time get one instance.
     */
    public static synchronized QBChatService getInstance() {
        if (instance == null) {
            instance = new QBChatService();
        }
        return instance;
    }

    /**
     * The wrapper of the chat connection, for roster, presence, rooms and disconnect.
     */
    public XMPPWrapper getXmppWrapper() {
        return xmppWrapper;
    }

    public QBSignalingManager getSignalingManager() {
        return signalingManager;
    }

    public boolean isLoggedIn() {
        return xmppWrapper.isAuthenticated();
    }

    /**
     * Logs in asynchronously as "<userId>-<applicationId>" with the user's password.
     */
    public void loginWithUser(QBUser user, final LoginListener loginListener) {
        xmppWrapper.connect(QBChatUtils.getChatLoginShort(user), user.getPassword(), new QBEntityCallback() {
            @Override
            public void onSuccess() {
                // Stored listeners are attached only after the private chat exists, which is why
                // those added before login still receive messages.
                privateChat = xmppWrapper.registerChat();
                for (ChatMessageListener listener : chatMessageListeners) {
                    privateChat.addChatMessageListener(listener);
                }
                for (ConnectionListener listener : connectionListeners) {
                    xmppWrapper.addSessionListener(listener);
                }
                // The listener may be null, and then the login outcome goes unreported.
                if (loginListener != null) {
                    loginListener.onLoginSuccess();
                }
            }

            @Override
            public void onError(List<String> errors) {
                if (loginListener != null) {
                    loginListener.onLoginError();
                }
            }
        });
    }

    public void addChatMessageListener(ChatMessageListener listener) {
        // The list stays free of duplicates. QBPrivateChat separately ignores a second add of the
        // same listener.
        if (!chatMessageListeners.contains(listener)) {
            chatMessageListeners.add(listener);
        }
        QBPrivateChat chat = privateChat;
        if (chat != null) {
            chat.addChatMessageListener(listener);
        }
    }

    /**
     * Removing a listener that was never added changes nothing.
     */
    public void removeChatMessageListener(ChatMessageListener listener) {
        chatMessageListeners.remove(listener);
        QBPrivateChat chat = privateChat;
        if (chat != null) {
            chat.removeChatMessageListener(listener);
        }
    }

    /**
     * Sends the message to the user's chat JID, "<userId>-<applicationId>@<chat domain>".
     */
    public void sendMessage(int userId, Message message) throws XMPPException {
        QBPrivateChat chat = privateChat;
        // Fails if login has not completed or the connection has lost authentication.
        if (chat == null || !isLoggedIn()) {
            throw new XMPPException("You are not logged in Chat!");
        }
        // Overwrites any recipient already set on the message.
        message.setTo(QBChatUtils.getChatLoginFull(userId));
        chat.sendMessage(message);
    }

    public void addConnectionListener(ConnectionListener listener) {
        if (!connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
        // Attached now only if the connection is already up. Otherwise it is attached on the next
        // successful login.
        if (xmppWrapper.isConnected()) {
            xmppWrapper.addSessionListener(listener);
        }
    }
}
