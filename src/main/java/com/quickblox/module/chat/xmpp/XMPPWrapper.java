/*
 * Keeps one XMPP connection to the chat server and offers login, roster, presence, chat and room
 * helpers over it. Connect creates the connection object on first use, logs in and switches the
 * roster to manual subscription; disconnect drops connection and roster, so the next connect
 * builds a fresh one. Connect and disconnect tasks and the periodic presence timer share one
 * scheduler, while synchronized methods keep connect, login and disconnect from interleaving. Most
 * send and register methods check isAuthenticated first and then return quietly or return null, so
 * calling them offline has no effect.
 */
package com.quickblox.module.chat.xmpp;

import android.os.Bundle;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.module.chat.XmppRoom;
import com.quickblox.module.chat.model.PresenceExtension;
import com.quickblox.module.chat.model.QBChatRoster;
import com.quickblox.module.chat.utils.Consts;
import com.quickblox.module.chat.utils.QBChatUtils;
import com.quickblox.module.chat.utils.ThreadTask;
import com.quickblox.module.users.model.QBUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.NotFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.MessageEventManager;
import org.jivesoftware.smackx.MessageEventNotificationListener;

public class XMPPWrapper {

    private static final String LOG_TAG = XMPPWrapper.class.getSimpleName();
    private static final String TAG = XMPPWrapper.class.getSimpleName();
    public static boolean isLoginOperationRunning = false;
    /**
     * One thread serves both the Task subclasses and the presence timer, so a slow login delays
     * scheduled presence sends.
     */
    private final ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1);
    /**
     * Lets through every packet that is not a Message, such as presences and IQs.
     */
    public PacketFilter notMsgFilter = new NotFilter(new PacketTypeFilter(Message.class));
    private XMPPConnection mXMPPConnection;
    private Roster mRoster;
    private MessageEventManager mMessageEventManager;
    private ScheduledFuture mSenderHandle;
    /**
     * Copy-on-write, so the notify loops can remove entries while iterating and other threads can
     * add listeners meanwhile.
     */
    private List<QBEntityCallback> loginListeners = new CopyOnWriteArrayList<QBEntityCallback>();

    public void addSystemMessageListener(PacketListener packetListener) {
        // Before login the listener is dropped, not kept for later.
        if (isAuthenticated()) {
            mXMPPConnection.addPacketListener(packetListener, notMsgFilter);
        }
    }

    public void addSessionListener(ConnectionListener sessionListener) {
        // Needs the connection object, which exists only after connect has run and before
        // disconnect.
        mXMPPConnection.addConnectionListener(sessionListener);
    }

    public void addMessageEventsListener(MessageEventNotificationListener pMessageEventNotificationListener) {
        mMessageEventManager.addMessageEventNotificationListener(pMessageEventNotificationListener);
    }

    public void removeMessageEventsListener(MessageEventNotificationListener pMessageEventNotificationListener) {
        mMessageEventManager.removeMessageEventNotificationListener(pMessageEventNotificationListener);
    }

    public QBPrivateChat registerChat() {
        if (isAuthenticated()) {
            return new QBPrivateChat(mXMPPConnection);
        }
        return null;
    }

    public boolean isAuthenticated() {
        return isConnected() && mXMPPConnection.isAuthenticated();
    }

    public boolean isConnected() {
        return mXMPPConnection != null && mXMPPConnection.isConnected();
    }

    private boolean canStartLogin(String chatLogin) {
        boolean isLoginOperationRequired = false;

        // Login goes ahead only for a non-null login other than this fixed value, and only while
        // the connection is not yet authenticated.
        if (chatLogin != null && !chatLogin.equalsIgnoreCase("-1-1161")) {
            isLoginOperationRequired = !mXMPPConnection.isAuthenticated();
        }

        return isLoginOperationRequired;
    }

    private synchronized void login(String username, String password) throws XMPPException {

        // Connecting first makes sure mXMPPConnection exists before canStartLogin reads its
        // authentication state.
        connect();

        if (canStartLogin(username)) {
            mXMPPConnection.login(username, password);
        } else {
            // Also thrown for a null login or the fixed value above, not only for a repeated
            // login.
            throw new XMPPException("You have already logged in Chat!");
        }
    }

    private synchronized void connect() throws XMPPException {
        if (!isConnected()) {
            // A dropped connection is reused rather than rebuilt; a new object is built only on
            // the first connect or after disconnect.
            if (mXMPPConnection == null) {
                mXMPPConnection = new XMPPConnection(QBChatUtils.getChatServerConfiguration());
            }

            mXMPPConnection.connect();

            // A fresh event manager is bound on every reconnect, replacing the previous one.
            mMessageEventManager = new MessageEventManager(mXMPPConnection);
        }
    }

    /**
     * The listener is queued before the attempt. Whichever outcome arrives first notifies every
     * queued listener, including those from other calls, dropping each from the queue.
     */
    public void connect(final String shortChatLogin, final String password, final QBEntityCallback loginListener) {

        if (loginListener != null) {
            loginListeners.add(loginListener);
        }

        Task connectTask = new Task(null) {

            @Override
            public void performInAsync() {
                try {
                    connect(shortChatLogin, password);
                    notifySuccessLoginListeners();

                } catch (XMPPException e) {
                    List<String> errors = new ArrayList<String>();
                    String localizedMessage = e.getLocalizedMessage();
                    // A null message becomes "", so listeners always receive a one-element list.
                    errors.add(localizedMessage != null ? localizedMessage : "");
                    notifyErrorLoginListeners(errors);
                }
            }
        };
    }

    public synchronized void connect(String shortChatLogin, String password) throws XMPPException {
        login(shortChatLogin, password);

        mRoster = mXMPPConnection.getRoster();
        if (mRoster != null) {
            // Manual mode leaves incoming subscription requests to the application instead of
            // accepting or rejecting them automatically.
            mRoster.setSubscriptionMode(Roster.SubscriptionMode.manual);
        }
    }

    public void disconnect() {
        Task disconnectTask = new Task(null) {
            @Override
            public void performInAsync() {
                disconnectSync();
            }
        };
    }

    /**
     * Synchronized with connect and login, so a disconnect cannot interleave with a login in
     * progress.
     */
    private synchronized void disconnectSync() {
        if (isConnected()) {
            mXMPPConnection.disconnect();
            // Clearing both makes isConnected false, makes registerRoster return null and forces
            // connect to build a new connection.
            mXMPPConnection = null;
            mRoster = null;
        }
    }

    public QBChatRoster registerRoster(QBChatRoster.QBRosterListener rosterListener) {
        if (mRoster != null) {
            // Each call adds another RosterListener to the same Roster, so earlier wrappers keep
            // receiving events.
            return new QBChatRoster(mRoster, rosterListener);
        }
        return null;
    }

    public void allowAutoSendPresence(int pSeconds) {
        Runnable sender = new Runnable() {

            @Override
            public void run() {
                sendPresence();
            }
        };

        // The first send comes pSeconds after the call, then one every pSeconds; pSeconds must be
        // positive or the scheduler throws IllegalArgumentException. Only the latest handle is
        // kept, so stopAutoSendPresence cancels only the most recent schedule.
        mSenderHandle = mScheduler.scheduleAtFixedRate(sender, pSeconds, pSeconds, TimeUnit.SECONDS);
    }

    public void stopAutoSendPresence() {
        if (mSenderHandle != null && !mSenderHandle.isCancelled()) {
            // Passing true interrupts a send that is already running.
            mSenderHandle.cancel(true);
        }
    }

    public void sendPresence() {
        sendPresence(null);
    }

    public void sendPresenceToRoom(Presence.Type type, String room_name, String userId,
                                   Map<String, String> extendedParameters) {
        if (!isAuthenticated()) {
            return;
        }

        Presence presence = new Presence(type);
        // The recipient is the room JID plus the occupant nickname, e.g. "My Room" and "7" give
        // "<appId>_My_Room", the MUC postfix, then "/7".
        presence.setTo(QBChatUtils.getRoomJid(room_name) + "/" + userId);
        PresenceExtension presenceExtension = new PresenceExtension(Consts.QB_PRESENCE_EXTENSION_ELEMENT_NAME, Consts.QB_PRESENCE_EXTENSION_NAMESPACE);
        // extendedParameters must not be null; each pair becomes a value in the custom presence
        // extension.
        for (String key : extendedParameters.keySet()) {
            presenceExtension.setValue(key, extendedParameters.get(key));
        }
        presence.addExtension(presenceExtension);
        // The MUC element marks the presence as a room join; prosody refuses joins without it.
        presence.addExtension(new PresenceExtension("x", "http://jabber.org/protocol/muc"));
        mXMPPConnection.sendPacket(presence);
    }

    public void sendPresenceToUser(Presence presence, int userId) {
        if (!isAuthenticated()) {
            return;
        }

        // Any recipient already set on the presence is replaced by the user's full chat JID.
        presence.setTo(QBChatUtils.getChatLoginFull(userId));
        mXMPPConnection.sendPacket(presence);
    }

    public void sendCustomPresence(Presence presence) {
        if (!isAuthenticated()) {
            return;
        }

        mXMPPConnection.sendPacket(presence);
    }

    public void sendPresence(String status) {
        if (!isAuthenticated()) {
            return;
        }

        Presence presence = new Presence(Presence.Type.available);
        // A null status leaves the presence with no status text.
        if (status != null) {
            presence.setStatus(status);
        }
        mXMPPConnection.sendPacket(presence);
    }

    public XmppRoom registerRoom(QBUser qbUser) {
        return isAuthenticated() ? new XmppRoom(mXMPPConnection, qbUser) : null;
    }

    abstract class Task extends ThreadTask {

        public Task(Bundle params) {
            super(params, mScheduler);
        }
    }

    private void notifySuccessLoginListeners() {
        for (QBEntityCallback loginListener : loginListeners) {
            // The copy-on-write iterator walks a snapshot, so removing here leaves the loop
            // intact; removing before calling back lets the listener be queued again by a new
            // connect call.
            loginListeners.remove(loginListener);
            loginListener.onSuccess();
        }
    }

    private void notifyErrorLoginListeners(List<String> errors) {
        for (QBEntityCallback loginListener : loginListeners) {
            // Same order as the success path: drop the listener first, then report the errors.
            loginListeners.remove(loginListener);
            loginListener.onError(errors);
        }
    }

}
