/*
 * Wraps a Smack MultiUserChat for one room JID and ties it to the QBRoomChatManager that owns the
 * connection. Joining creates or enters the room. A newly created room is configured by waiting
 * for the server's lock and unlock messages around a submitted configuration form. After that, the
 * room is registered with the manager and room messages are forwarded to QBMessageListeners.
 * Sending messages and presence requires a prior join. The blocking join and destroy have callback
 * variants that pass the work to ThreadTask subclasses along with this room's single-thread
 * executor.
 */
package com.quickblox.module.chat;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.internal.core.helper.Lo;
import com.quickblox.internal.module.chat.Consts;
import com.quickblox.module.chat.listeners.QBMessageListener;
import com.quickblox.module.chat.utils.ThreadTask;
import com.quickblox.module.chat.utils.Utils;
import com.quickblox.module.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;

public class QBRoomChat implements QBChat {

    private static final Lo lo = new Lo(QBChatService.class.getSimpleName());
    private static final String FIRST_CONTROL_MESSAGE = "Welcome! You created new Multi User Chat Room. Room is locked now. Configure it please!";
    private static final String SECOND_CONTROL_MESSAGE = "Room is locked. Please configure.";
    private static final String BREAK_CONTROL_MESSAGE = "Room is now unlocked";
    private static final String BREAK_CONTROL_PRESENCE = "unavailable";


    /**
     * Milliseconds each collector in configureRoom waits for a control message from the room.
     */
    private static final long CONFIGURATION_MESSAGE_TIMEOUT = 5000;

    /**
     * Passed to both task classes; a single-thread executor runs whatever is submitted to it one
     * task at a time.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Copy-on-write, so MessageListener iterates a snapshot: listeners may be added or removed
     * while a message is being dispatched, and duplicates are dropped.
     */
    private final Set<QBMessageListener> messageListeners = new CopyOnWriteArraySet<QBMessageListener>();
    /**
     * A single instance per room, so leave removes exactly the listener that join added.
     */
    private final PacketListener roomMessageListener = new MessageListener();
    private MultiUserChat multiUserChat;
    private String jid;
    private QBRoomChatManager roomChatManager;

    QBRoomChat(QBRoomChatManager manager, String jid) {
        this.roomChatManager = manager;
        this.jid = jid;

        multiUserChat = new MultiUserChat(roomChatManager.connection(), jid);
    }

    /**
     * Runs only after createOrJoin reports a new room. The first collector waits up to the timeout
     * for the server's "Room is locked" message and carries on even if none arrives, since
     * nextResult returns null on timeout. After the form is sent, the second collector must see
     * the unlock message, or nextResultOrThrow throws and join passes that to its caller. Each
     * collector is cancelled so it stops gathering packets.
     */
    private void configureRoom(boolean membersOnly, boolean persistant) throws XMPPException, SmackException.NotConnectedException, SmackException.NoResponseException {
        XMPPConnection connection = roomChatManager.connection();
        PacketFilter firstPacketFilter = new AndFilter(new FromMatchesFilter(multiUserChat.getRoom(), false),
                new SingleMessagePacketFilter(SECOND_CONTROL_MESSAGE));
        PacketCollector firstCollector = connection.createPacketCollector(firstPacketFilter);
        firstCollector.nextResult(CONFIGURATION_MESSAGE_TIMEOUT);
        firstCollector.cancel();

        sendConfigurationForm(membersOnly, persistant);

        PacketFilter secondPacketFilter = new AndFilter(new FromMatchesFilter(multiUserChat.getRoom(), false),
                new SingleMessagePacketFilter(BREAK_CONTROL_MESSAGE));
        PacketCollector secondCollector = connection.createPacketCollector(secondPacketFilter);
        secondCollector.nextResultOrThrow(CONFIGURATION_MESSAGE_TIMEOUT);
        secondCollector.cancel();
    }

    /**
     * Only builds a JoinRoomTask; its performInAsync calls join() and reports success, or logs the
     * failure and passes the exception's errors to onError.
     */
    public void join(QBEntityCallback callback) {
        new JoinRoomTask(callback);
    }

    /**
     * The current user's numeric id is the room nickname, which sendPresence relies on when it
     * addresses "room/userId". createOrJoin returns true when this call created the room; such a
     * room is configured as public and persistent, and listeners get roomCreated, otherwise
     * roomJoined. The listener and the manager registration come last, so a configuration failure
     * throws before the room is registered or forwarding starts.
     */
    public synchronized void join() throws XMPPException, SmackException {
        String nickname = QBChatService.getInstance().getUser().getId().toString();

        if (multiUserChat.createOrJoin(nickname)) {
            configureRoom(false, true);
            roomChatManager.notifyRoomState(this, true);
        } else{
            roomChatManager.notifyRoomState(this, false);
        }

        multiUserChat.addMessageListener(roomMessageListener);
        roomChatManager.putRoom(this, jid);
    }

    /**
     * Leaves first, then stops forwarding and drops the room from the manager, so getRoom returns
     * null for this jid afterwards; if leave throws, the listener and registration stay in place.
     */
    public void leave() throws XMPPException, SmackException.NotConnectedException {
        multiUserChat.leave();
        multiUserChat.removeMessageListener(roomMessageListener);
        roomChatManager.removeRoom(jid);
    }

    /**
     * Like join(callback), hands destroy() to a task bound to this room's executor and reports the
     * outcome to the callback.
     */
    public void destroy(QBEntityCallback callback) throws XMPPException {
        new DestroyRoomTask(callback);
    }

    /**
     * Passes no reason and no alternate room JID to the server.
     */
    public synchronized void destroy() throws XMPPException, SmackException.NotConnectedException, SmackException.NoResponseException {
        multiUserChat.destroy(null, null);
    }

    /**
     * Both send methods throw IllegalStateException before touching the network when isJoined is
     * false.
     */
    public void sendMessage(String text) throws XMPPException, SmackException.NotConnectedException {
        if (!isJoined()) {
            throw new IllegalStateException("You have not joined chat room!");
        }

        multiUserChat.sendMessage(text);
    }

    public void sendMessage(QBChatMessage chatMessage) throws XMPPException, SmackException.NotConnectedException {
        if (!isJoined()) {
            throw new IllegalStateException("You have not joined chat room!");
        }

        // The wrapped Smack message is readdressed to the room and typed groupchat, overwriting
        // whatever recipient or type the QBChatMessage carried.
        Message message = chatMessage.getSmackMessage();
        message.setTo(jid);
        message.setType(Message.Type.groupchat);
        multiUserChat.sendMessage(message);
    }

    /**
     * Null listeners are ignored rather than stored.
     */
    public void addMessageListener(QBMessageListener messageListener) {
        if (messageListener == null) {
            return;
        }

        messageListeners.add(messageListener);
    }

    public void removeMessageListener(QBMessageListener messageListener) {
        messageListeners.remove(messageListener);
    }

    @Override
    public Collection<QBMessageListener> getListeners() {
        // A read-only view over the live set, so it reflects later additions and removals.
        return Collections.unmodifiableCollection(messageListeners);
    }

    public void addParticipantListener(PacketListener listener) {
        if (null != listener) {
            multiUserChat.addParticipantListener(listener);
        }
    }

    public void removeParticipantListener(PacketListener listener) {
        multiUserChat.removeParticipantListener(listener);
    }

    public boolean isJoined() {
        return multiUserChat.isJoined();
    }

    public String getJid() {
        return jid;
    }

    /**
     * Converts the user id to its JID and grants owner affiliation, not plain membership.
     */
    public void addRoomUser(int userId) throws XMPPException, SmackException.NotConnectedException, SmackException.NoResponseException {
        String userJid = Utils.getJid(userId);
        multiUserChat.grantOwnership(userJid);
    }

    public void addRoomUsers(List<Integer> userIds) throws XMPPException, SmackException.NotConnectedException, SmackException.NoResponseException {
        // Grants one user at a time; if a call throws, users earlier in the list keep ownership
        // and later ones are skipped. An empty list sends nothing.
        for (int userId : userIds) {
            String userJid = Utils.getJid(userId);
            multiUserChat.grantOwnership(userJid);
        }
    }

    public void removeRoomUser(int userId) throws XMPPException, SmackException.NotConnectedException, SmackException.NoResponseException {
        String userJid = Utils.getJid(userId);
        multiUserChat.revokeOwnership(userJid);
    }

    public void removeRoomUsers(List<Integer> userIds) throws XMPPException, SmackException.NotConnectedException, SmackException.NoResponseException {
        for (int userId : userIds) {
            String userJid = Utils.getJid(userId);
            multiUserChat.revokeOwnership(userJid);
        }
    }

    /**
     * Lists every current occupant nickname, which Utils.parseRoomOccupant turns back into a user
     * id.
     */
    public Collection<Integer> getRoomUsers() throws XMPPException {
        Collection<Integer> usersIds = new ArrayList<Integer>();
        List<String> entries = multiUserChat.getOccupants();

        for (String entry : entries) {
            usersIds.add(Utils.parseRoomOccupant(entry));
        }
        return usersIds;
    }

    public Collection<Integer> getOnlineRoomUserIds() throws XMPPException {
        Collection<Integer> usersIds = new ArrayList<Integer>();
        List<String> entries = multiUserChat.getOccupants();
        Presence presence;

        // Fetches each occupant's presence and keeps only those reported available.
        for (String entry : entries) {
            presence = multiUserChat.getOccupantPresence(entry);
            if (presence.isAvailable()) {
                usersIds.add(Utils.parseRoomOccupant(entry));
            }
        }

        return usersIds;
    }

    /**
     * Starts from the server's form and copies the default answer for each field that is not
     * hidden and has a variable. It then overrides the visibility and persistence answers before
     * submitting.
     */
    private void sendConfigurationForm(boolean membersOnly, boolean persistant) throws XMPPException, SmackException.NotConnectedException, SmackException.NoResponseException {
        Form form = multiUserChat.getConfigurationForm();
        Form submitForm = form.createAnswerForm();

        for (FormField field : form.getFields()) {
            if (!"hidden".equals(field.getType()) && field.getVariable() != null) {
                submitForm.setDefaultAnswer(field.getVariable());
            }
        }

        // When membersOnly is true the room becomes members-only; when false it is marked public
        // instead, and the other option keeps its default.
        if (membersOnly) {
            //enable membersonly
            submitForm.setAnswer("muc#roomconfig_membersonly", true);
        } else {
            submitForm.setAnswer("muc#roomconfig_publicroom", true);
        }
        submitForm.setAnswer("muc#roomconfig_persistentroom", persistant);
        multiUserChat.sendConfigurationForm(submitForm);
    }

    private boolean isRoomOccupant(QBUser qbUser, String participant) {
        Integer userId = Utils.parseRoomOccupant(participant);
        return userId.equals(qbUser.getId());
    }

    /**
     * Sends directed presence to this user's own occupant address in the room, carrying each entry
     * of extendedParams as a child value of the presence extension. The map must be non-null; an
     * empty map sends an empty extension.
     */
    public void sendPresence(Map<String, String> extendedParams) throws XMPPException, SmackException.NotConnectedException {
        if (!isJoined()) {
            throw new IllegalStateException("You have not joined chat room!");
        }

        Presence presence = new Presence(Presence.Type.available);
        int userId = QBChatService.getInstance().getUser().getId();
        String roomName = multiUserChat.getRoom();

        // Example: for user id 42 the presence goes to Utils.getRoomJid of the room name plus
        // "/42", the nickname that join() used.
        presence.setTo(Utils.getRoomJid(roomName) + "/" + userId);

        DefaultPacketExtension presenceExtension = new DefaultPacketExtension(Consts.QB_PRESENCE_EXTENSION_ELEMENT_NAME, Consts.QB_PRESENCE_EXTENSION_NAMESPACE);
        for (String key : extendedParams.keySet()) {
            presenceExtension.setValue(key, extendedParams.get(key));
        }
        presence.addExtension(presenceExtension);

        roomChatManager.connection().sendPacket(presence);

    }

    /**
     * Accepts only Message packets whose body equals the given text exactly; other packet types
     * and null bodies are rejected. configureRoom pairs it with FromMatchesFilter to match control
     * messages coming from the room.
     */
    private static class SingleMessagePacketFilter implements PacketFilter {

        private final String messageText;

        public SingleMessagePacketFilter(String messageText) {
            this.messageText = messageText;
        }

        public boolean accept(Packet packet) {
            if (packet instanceof Message) {
                Message msg = (Message) packet;
                if (messageText.equals(msg.getBody())) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Registered on the MultiUserChat by join. Each room Message reaches every listener, and each
     * listener gets its own QBChatMessage built from the same Smack packet.
     */
    private class MessageListener implements PacketListener {
        @Override
        public void processPacket(Packet packet) {
            if (!(packet instanceof Message)) {
                return;
            }

            for (QBMessageListener messageListener : messageListeners) {
                messageListener.processMessage(QBRoomChat.this, new QBChatMessage((Message) packet));
            }
        }
    }

    /**
     * Runs join() through ThreadTask with this room's executor; the callback must be non-null,
     * because onSuccess and onError are called on it without a check.
     */
    private class JoinRoomTask extends ThreadTask {

        private final QBEntityCallback callback;

        public JoinRoomTask(QBEntityCallback callback) {
            super(null, QBRoomChat.this.executor);
            this.callback = callback;
        }

        /**
         * Any exception, including one thrown by the callback's onSuccess, is logged and sent to
         * onError.
         */
        @Override
        public void performInAsync() {
            try {
                QBRoomChat.this.join();
                callback.onSuccess();
            } catch (Exception e) {
                lo.ge(e.getMessage());
                callback.onError(Utils.errorsToList(e));
            }
        }
    }

    /**
     * Same pattern as JoinRoomTask, calling destroy() instead.
     */
    private class DestroyRoomTask extends ThreadTask {

        private final QBEntityCallback callback;

        public DestroyRoomTask(QBEntityCallback callback) {
            super(null, QBRoomChat.this.executor);
            this.callback = callback;
        }

        @Override
        public void performInAsync() {
            try {
                QBRoomChat.this.destroy();
                callback.onSuccess();
            } catch (Exception e) {
                lo.ge(e.getMessage());
                callback.onError(Utils.errorsToList(e));
            }
        }
    }

    public enum Type {
        open, close
    }
}
