/*
 * Runs a group chat in one room through a Smack MultiUserChat bound to the room JID. join enters
 * the room under the current user's id as nickname and asks for no history. It then hooks two
 * packet listeners that fan messages and presences out to this class's listener sets, registers
 * the room with the manager and fires roomJoined. Sending requires a joined room. The callback
 * forms of join and destroy run the blocking versions on this room's single-thread executor and
 * report the outcome through the callback. Room users are managed as ownership grants on their
 * JIDs.
 */
package com.quickblox.module.chat;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.internal.core.helper.Lo;
import com.quickblox.internal.module.chat.Consts;
import com.quickblox.module.chat.listeners.QBMessageListener;
import com.quickblox.module.chat.listeners.QBPresenceListener;
import com.quickblox.module.chat.model.QBDialog;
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
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;

public class QBRoomChat implements QBChat {

    /**
     * The log tag is QBChatService's simple name, so entries from rooms appear under the chat
     * service's tag.
     */
    private static final Lo lo = new Lo(QBChatService.class.getSimpleName());

    // Control messages for room setup
    private static final String FIRST_CONTROL_MESSAGE = "Welcome! You created new Multi User Chat Room. Room is locked now. Configure it please!";
    private static final String SECOND_CONTROL_MESSAGE = "Room is locked. Please configure.";
    private static final String BREAK_CONTROL_MESSAGE = "Room is now unlocked";
    private static final String BREAK_CONTROL_PRESENCE = "unavailable";

    // Timeout for control messages
    private static final long CONFIGURATION_MESSAGE_TIMEOUT = 5000;
    // Timeout for history messages
    private static final long HISTORY_MESSAGES_TIMEOUT = 5000;
    // History messages which will be received on joining
    private static final int HISTORY_MESSAGES_TO_RETURN = 0;

    /**
     * Each room has its own single worker thread, and both async tasks are given it, so
     * callback-style join and destroy for one room share one thread.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    private QBRoomChatManager roomChatManager;
    private MultiUserChat multiUserChat;
    private String jid;
    private QBDialog dialog;

    /**
     * Copy-on-write sets let the packet listeners iterate a snapshot while application threads add
     * or remove listeners, and they store a repeated listener once.
     */
    private final Set<QBMessageListener> messageListeners = new CopyOnWriteArraySet<QBMessageListener>();
    private final Set<QBPresenceListener> participantListeners = new CopyOnWriteArraySet<QBPresenceListener>();
    /**
     * The packet listeners are created once and kept, so leave can remove the same instances that
     * join added.
     */
    private final PacketListener roomMessageListener = new MessageListener();
    private final PacketListener roomParticipantListener = new ParticipantListener();

    QBRoomChat(QBRoomChatManager roomChatManager, String jid) {
        this.roomChatManager = roomChatManager;
        this.jid = jid;
        // The MultiUserChat is created here from the manager's connection, but the room is not
        // entered until join is called.
        this.multiUserChat = new MultiUserChat(roomChatManager.connection(), jid);
    }

    @Override
    public QBDialog getRestModel() {
        return dialog;
    }

    /**
     * The dialog is read only by sendMessage(QBChatMessage), which copies its id into the
     * chat_dialog_id property.
     */
    public void setRestModel(QBDialog dialog) {
        this.dialog = dialog;
    }

    // Configure room with defaults and send form in order to unlock room
    private void configureRoom(boolean membersOnly, boolean persistent) throws XMPPException, SmackException.NotConnectedException, SmackException.NoResponseException {
        XMPPConnection connection = roomChatManager.connection();
        PacketFilter filterFirst = new AndFilter(new FromMatchesFilter(multiUserChat.getRoom(), false), new SingleMessagePacketFilter(SECOND_CONTROL_MESSAGE));
        PacketCollector collector = connection.createPacketCollector(filterFirst);
        collector.nextResult(CONFIGURATION_MESSAGE_TIMEOUT);
        collector.cancel();
        sendConfigurationForm(membersOnly, persistent);
        PacketFilter filterSecond = new AndFilter(new FromMatchesFilter(multiUserChat.getRoom(), false), new SingleMessagePacketFilter(BREAK_CONTROL_MESSAGE));
        PacketCollector secondCollector = connection.createPacketCollector(filterSecond);
        secondCollector.nextResultOrThrow(CONFIGURATION_MESSAGE_TIMEOUT);
        secondCollector.cancel();
    }

    /**
     * This returns at once. Constructing the task starts the work, and the result comes back
     * through the callback on this room's executor thread.
     */
    public void join(QBEntityCallback callback) {
        new JoinRoomTask(callback);
    }

    /**
     * This is synchronized with destroy, so a join and a destroy on the same instance never
     * overlap. A user with id 42 joins with nickname "42". Zero history stanzas means no earlier
     * messages are replayed, and the join waits up to 5000 ms. If the join throws, no listeners
     * are added, the manager does not record the room, and no roomJoined notification is sent.
     */
    public synchronized void join() throws XMPPException, SmackException {
        String nickname = QBChatService.getInstance().getUser().getId().toString();
        DiscussionHistory history = new DiscussionHistory();
        history.setMaxStanzas(HISTORY_MESSAGES_TO_RETURN);
        multiUserChat.join(nickname, null, history, CONFIGURATION_MESSAGE_TIMEOUT);
        multiUserChat.addMessageListener(roomMessageListener);
        multiUserChat.addParticipantListener(roomParticipantListener);
        // The manager records the room only after a successful join, so its getRoom returns only
        // joined rooms. The false flag makes notifyRoomState call roomJoined instead of
        // roomCreated.
        this.roomChatManager.putRoom(this, jid);
        roomChatManager.notifyRoomState(this, false);
    }

    /**
     * If leave throws, the steps after it are skipped: the packet listeners stay attached and the
     * manager keeps the room.
     */
    public void leave() throws XMPPException, SmackException.NotConnectedException {
        multiUserChat.leave();
        multiUserChat.removeMessageListener(roomMessageListener);
        multiUserChat.removeParticipantListener(roomParticipantListener);
        this.roomChatManager.removeRoom(jid);
    }

    public void destroy(QBEntityCallback callback) throws XMPPException {
        new DestroyRoomTask(callback);
    }

    public synchronized void destroy() throws XMPPException, SmackException.NotConnectedException, SmackException.NoResponseException {
        // Null arguments destroy the room without giving a reason or an alternate room.
        multiUserChat.destroy(null, null);
    }

    @Override
    public void sendMessage(String messageBody) throws XMPPException, SmackException.NotConnectedException {
        // Unchecked IllegalStateException: the caller must join first. sendPresence applies the
        // same rule.
        if (!isJoined()) {
            throw new IllegalStateException("You have not joined chat room!");
        }
        // The plain-text form goes straight to the room and never carries chat_dialog_id, even
        // when a dialog is set.
        multiUserChat.sendMessage(messageBody);
    }

    @Override
    public void sendMessage(QBChatMessage chatMessage) throws SmackException.NotConnectedException, XMPPException {
        if (!isJoined()) {
            throw new IllegalStateException("You have not joined chat room!");
        }
        if (dialog != null) {
            chatMessage.setProperty("chat_dialog_id", dialog.getDialogId());
        }
        Message message = chatMessage.getSmackMessage();
        // The message is addressed to the room JID as a groupchat message, so the room sends it on
        // to its occupants.
        message.setTo(jid);
        message.setType(Message.Type.groupchat);
        multiUserChat.sendMessage(message);
    }

    @Override
    public void addMessageListener(QBMessageListener listener) {
        if (listener == null) {
            return;
        }
        messageListeners.add(listener);
    }

    @Override
    public void removeMessageListener(QBMessageListener listener) {
        messageListeners.remove(listener);
    }

    @Override
    public Collection<QBMessageListener> getListeners() {
        return Collections.unmodifiableCollection(messageListeners);
    }

    public void addParticipantListener(QBPresenceListener participantListener) {
        if (participantListener != null) {
            participantListeners.add(participantListener);
        }
    }

    public void removeParticipantListener(QBPresenceListener participantListener) {
        participantListeners.remove(participantListener);
    }

    public boolean isJoined() {
        return multiUserChat.isJoined();
    }

    public String getJid() {
        return jid;
    }

    /**
     * Adding a user means granting ownership on the user's own JID. getRoomUserIds reads the owner
     * list back to find the room users.
     */
    public void addRoomUser(int userId) throws XMPPException, SmackException.NotConnectedException, SmackException.NoResponseException {
        String userJid = Utils.getJid(userId);
        multiUserChat.grantOwnership(userJid);
    }

    public void addRoomUsers(List<Integer> userIds) throws XMPPException, SmackException.NotConnectedException, SmackException.NoResponseException {
        String userJid;
        // The grants are made one at a time. If one throws, the earlier grants stay in place and
        // the rest are not attempted. An empty list does nothing.
        for (int userId : userIds) {
            userJid = Utils.getJid(userId);
            multiUserChat.grantOwnership(userJid);
        }
    }

    /**
     * Revoking ownership is the reverse of addRoomUser and removes the user from getRoomUserIds.
     */
    public void removeRoomUser(int userId) throws XMPPException, SmackException.NotConnectedException, SmackException.NoResponseException {
        String userJid = Utils.getJid(userId);
        multiUserChat.revokeOwnership(userJid);
    }

    public void removeRoomUsers(List<Integer> userIds) throws XMPPException, SmackException.NotConnectedException, SmackException.NoResponseException {
        String userJid;
        // As with addRoomUsers, a failure stops the loop and leaves the earlier revocations in
        // effect.
        for (int userId : userIds) {
            userJid = Utils.getJid(userId);
            multiUserChat.revokeOwnership(userJid);
        }
    }

    public Collection<Integer> getRoomUserIds() throws XMPPException, SmackException.NotConnectedException, SmackException.NoResponseException {
        List<Integer> usersIds = new ArrayList<Integer>();
        Collection<Affiliate> entries = multiUserChat.getOwners();
        for (Affiliate owner : entries) {
            // Owners reported without a JID are skipped, so the result can be shorter than the
            // owner list. An owner's JID is the user's own address, as addRoomUser grants it.
            if (owner.getJid() != null) {
                usersIds.add(Utils.parseUserId(owner.getJid()));
            }
        }
        return usersIds;
    }

    /**
     * Occupants come from the room JIDs the MultiUserChat currently knows. Only those whose
     * presence is available are counted, and each user id is parsed from the occupant's room JID.
     */
    public Collection<Integer> getOnlineRoomUserIds() throws XMPPException {
        List<Integer> usersIds = new ArrayList<Integer>();
        Presence occupantPresence;
        List<String> occupantJids = multiUserChat.getOccupants();
        for (String occupantJid : occupantJids) {
            occupantPresence = multiUserChat.getOccupantPresence(occupantJid);
            if (occupantPresence.isAvailable()) {
                usersIds.add(Utils.parseRoomOccupant(occupantJid));
            }
        }
        return usersIds;
    }

    private void sendConfigurationForm(boolean membersOnly, boolean persistent) throws XMPPException, SmackException.NotConnectedException, SmackException.NoResponseException {
        Form form = multiUserChat.getConfigurationForm();
        Form submitForm = form.createAnswerForm();
        List<FormField> fields = form.getFields();
        for (FormField field : fields) {
            if (!FormField.TYPE_HIDDEN.equals(field.getType()) && field.getVariable() != null) {
                submitForm.setDefaultAnswer(field.getVariable());
            }
        }
        if (membersOnly) {
            submitForm.setAnswer("muc#roomconfig_membersonly", true);
        } else {
            submitForm.setAnswer("muc#roomconfig_publicroom", true);
        }
        submitForm.setAnswer("muc#roomconfig_persistentroom", persistent);
        multiUserChat.sendConfigurationForm(submitForm);
    }

    private boolean isRoomOccupant(QBUser currentUser, String checkedOccupant) {
        Integer occupantId = Utils.parseRoomOccupant(checkedOccupant);
        return occupantId.equals(currentUser.getId());
    }

    public enum Type {
        open, close;
    }

    /**
     * Every packet routed here is cast to Presence, and each presence listener gets its own
     * QBPresence wrapper.
     */
    private class ParticipantListener implements PacketListener {
        @Override
        public void processPacket(Packet packet) throws SmackException.NotConnectedException {
            for (QBPresenceListener participantListener : participantListeners) {
                participantListener.processPresence(new QBPresence((Presence) packet));
            }
        }
    }

    /**
     * Every packet routed here is cast to Message, and each listener gets a separate QBChatMessage
     * together with this room as the chat.
     */
    private class MessageListener implements PacketListener {

        @Override
        public void processPacket(Packet packet){
            for (QBMessageListener messageListener : messageListeners) {
                messageListener.processMessage(QBRoomChat.this, new QBChatMessage((Message) packet));
            }
        }

        private boolean isNotMessage(Packet packet) {
            return !(packet instanceof Message);
        }

        private boolean isHistoryMessage(Packet packet) {
            return Utils.parseTime(packet) != null;
        }
    }

    /**
     * Matches only Message packets whose body is exactly the given text. Other packet types and
     * messages with a different or null body are rejected.
     */
    private static class SingleMessagePacketFilter implements PacketFilter {

        private final String messageText;

        public SingleMessagePacketFilter(String messageText) {
            this.messageText = messageText;
        }

        @Override
        public boolean accept(Packet packet) {
            if (packet instanceof Message) {
                Message message = (Message) packet;
                return messageText.equals(message.getBody());
            }
            return false;
        }
    }

    /**
     * The constructor hands this room's executor to ThreadTask, so the join runs on the room's
     * worker thread instead of the caller's.
     */
    private class JoinRoomTask extends ThreadTask{

        private final QBEntityCallback callback;

        public JoinRoomTask(QBEntityCallback callback) {
            super(null, QBRoomChat.this.executor);
            this.callback = callback;
        }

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

    private class DestroyRoomTask extends ThreadTask{

        private final QBEntityCallback callback;

        public DestroyRoomTask(QBEntityCallback callback) {
            super(null, QBRoomChat.this.executor);
            this.callback = callback;
        }

        /**
         * As in JoinRoomTask, success calls onSuccess and any exception is logged and reported
         * through onError.
         */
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

    /**
     * Allows extended parameters sending in presence.
     *
     * @param extendedParams - map where key, value should be implemented as strings
     * @throws XMPPException
     * @throws SmackException.NotConnectedException
     */
    public void sendPresence(Map<String, String> extendedParams) throws XMPPException, SmackException.NotConnectedException {
        // Presence is sent only while joined, because it goes to this user's own occupant address
        // in the room.
        if (!isJoined()) {
            throw new IllegalStateException("You have not joined chat room!");
        }
        Presence presence = new Presence(Presence.Type.available);
        int userId = QBChatService.getInstance().getUser().getId();
        String roomName = multiUserChat.getRoom();
        // The target is the room JID plus "/" plus the user id. For user 42 that is ".../42",
        // which matches the nickname join uses.
        presence.setTo(Utils.getRoomJid(roomName) + "/" + userId);
        DefaultPacketExtension presenceExtension = new DefaultPacketExtension(Consts.QB_PRESENCE_EXTENSION_ELEMENT_NAME, Consts.QB_PRESENCE_EXTENSION_NAMESPACE);
        // Each map entry becomes a value in one extension element. The values must be strings, as
        // the map type requires.
        for (String key : extendedParams.keySet()) {
            presenceExtension.setValue(key, extendedParams.get(key));
        }
        presence.addExtension(presenceExtension);
        // The presence goes out on the manager's raw connection instead of through the
        // MultiUserChat, so it carries the custom extension as built here.
        roomChatManager.connection().sendPacket(presence);
    }
}
