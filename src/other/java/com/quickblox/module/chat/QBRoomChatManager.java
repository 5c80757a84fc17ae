package com.quickblox.module.chat;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBRequestCanceler;
import com.quickblox.internal.core.exception.QBResponseException;
import com.quickblox.internal.core.helper.Lo;
import com.quickblox.internal.core.interfaces.QBCancelable;
import com.quickblox.internal.module.chat.Consts;
import com.quickblox.internal.module.chat.query.QueryCreateDialog;
import com.quickblox.internal.module.chat.query.QueryUpdateDialog;
import com.quickblox.internal.module.custom.request.QBCustomObjectUpdateBuilder;
import com.quickblox.module.chat.listeners.QBRoomChatManagerListener;
import com.quickblox.module.chat.model.QBDialog;
import com.quickblox.module.chat.model.QBDialogType;
import com.quickblox.module.chat.utils.ThreadTask;
import com.quickblox.module.chat.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;

// Class for multi user chat management
public class QBRoomChatManager extends Manager {

    private static final Lo lo = new Lo(QBChatService.class.getSimpleName());

    /**
     * Instances are keyed by connection in a WeakHashMap, so an entry can go away once its
     * connection is no longer referenced elsewhere.
     */
    private static final Map<XMPPConnection, QBRoomChatManager> INSTANCES = new WeakHashMap<XMPPConnection, QBRoomChatManager>();

    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Set<QBRoomChatManagerListener> roomManagerListeners = new CopyOnWriteArraySet<QBRoomChatManagerListener>();
    /**
     * Holds only rooms joined through QBRoomChat.join, keyed by room JID. Entries are removed by
     * leave. The map is wrapped for access from several threads.
     */
    private Map<String, QBRoomChat> rooms = Collections.synchronizedMap(new HashMap<String, QBRoomChat>());

    private QBRoomChatManager(XMPPConnection connection) {
        super(connection);
    }

    /**
     * Synchronized because WeakHashMap is not thread-safe. Concurrent callers for one connection
     * always get the same manager.
     */
    static synchronized QBRoomChatManager getInstanceFor(XMPPConnection connection) {
        QBRoomChatManager roomChatManager = INSTANCES.get(connection);
        if (roomChatManager == null) {
            roomChatManager = new QBRoomChatManager(connection);
            INSTANCES.put(connection, roomChatManager);
        }
        return roomChatManager;
    }

    /**
     * Creates Dialog with specified params.
     *
     * @param name         - optional, may be null, param
     * @param type         - type of the dialog
     * @param occupantsIds - ids of the dialog occupants
     * @param callback     - the callback interface
     */
    public QBCancelable createDialog(String name, QBDialogType type, ArrayList<Integer> occupantsIds,
                                     QBEntityCallback<QBDialog> callback) {
        // Only a local QBDialog is built and sent over REST. No XMPP room is created or joined
        // here.
        QBDialog chatDialog = createDialogLocal(name, type, occupantsIds);
        QueryCreateDialog action = new QueryCreateDialog(chatDialog);
        return new QBRequestCanceler(action.performAsyncWithCallback(callback));
    }

    /**
     * @param name         - optional, may be null, param
     * @param type         - type of the dialog
     * @param occupantsIds - ids of the dialog occupants
     */
    public QBDialog createDialog(String name, QBDialogType type, ArrayList<Integer> occupantsIds) throws QBResponseException {
        QBDialog chatDialog = createDialogLocal(name, type, occupantsIds);
        QueryCreateDialog action = new QueryCreateDialog(chatDialog);
        // Blocks until the REST request completes. Failures surface as QBResponseException.
        return action.perform(null);
    }

    /**
     * Updates Dialog with the specified params in QBCustomObjectUpdateBuilder.
     *
     * @param chatDialog        - Dialog to update
     * @param customObjectUpdateBuilder chat dialog update builder
     * @param callback          - the callback interface
     */
    public QBRequestCanceler updateDialog(QBDialog chatDialog, QBCustomObjectUpdateBuilder customObjectUpdateBuilder,
                                          QBEntityCallback<QBDialog> callback) {
        QueryUpdateDialog action = new QueryUpdateDialog(chatDialog, customObjectUpdateBuilder);
        return new QBRequestCanceler(action.performAsyncWithCallback(callback));
    }

    /**
     * Updates Dialog with the specified params in QBCustomObjectUpdateBuilder.
     *
     * @param chatDialog        - Dialog to update
     * @param customObjectUpdateBuilder chat dialog update builder
     */
    public QBDialog updateDialog(QBDialog chatDialog, QBCustomObjectUpdateBuilder customObjectUpdateBuilder) throws QBResponseException {
        QueryUpdateDialog action = new QueryUpdateDialog(chatDialog, customObjectUpdateBuilder);
        return action.perform(null);
    }

    private QBDialog createDialogLocal(String name, QBDialogType type, ArrayList<Integer> occupantsIds) {
        QBDialog qbDialog = new QBDialog();
        qbDialog.setName(name);
        qbDialog.setType(type);
        qbDialog.setOccupantsIds(occupantsIds);
        return qbDialog;
    }

    /**
     * Create chat room for specific jid.
     *
     * @param jid - Jid of new chat room
     * @return new instance of QBRoomChat.
     */
    public QBRoomChat createRoom(String jid) {
        // An empty jid is rejected. Each call returns a new, unregistered room, so getRoom finds
        // it only after it is joined. Two calls give two separate objects for one jid.
        if (jid.isEmpty()) {
            throw new IllegalArgumentException("Room name and jid can't be null or empty");
        }
        return new QBRoomChat(this, jid);
    }

    /**
     * Get room by jid.
     *
     * @param roomJid - Jid of chat room
     * @return instance of QBRoomChat
     */
    public QBRoomChat getRoom(String roomJid) {
        // Returns null for a room that was never joined through this manager or has since been
        // left.
        return rooms.get(roomJid);
    }

    /***
     * Gets the hosted rooms asynchronously on the connected MultiUserChat service
     *
     * @param callback - the callback interface
     */
    public void getHostedRooms(final QBEntityCallback<Collection<String>> callback) {
        // Runs on this manager's single-thread executor. Exceptions of any kind are logged and
        // passed to onError instead of being thrown.
        new ThreadTask(null, this.executor) {
            @Override
            public void performInAsync() {
                try {
                    Collection<String> roomNames = getHostedRooms();
                    callback.onSuccess(roomNames, null);
                } catch (Exception e) {
                    lo.ge(e.getMessage());
                    callback.onError(Utils.errorsToList(e));
                }
            }
        };
    }

    /**
     * Gets the hosted rooms names on the connected MultiUserChat service
     *
     * @return the names of the hosted rooms
     * @throws XMPPException
     * @throws SmackException.NotConnectedException
     * @throws SmackException.NoResponseException
     */
    public Collection<String> getHostedRooms() throws XMPPException, SmackException.NotConnectedException, SmackException.NoResponseException {
        Collection<String> roomNames = new ArrayList<String>();
        String roomName;
        // Only rooms on the Consts.QB_MUC_SERVER_DOMAIN service are listed.
        Collection<HostedRoom> hostedRooms = MultiUserChat.getHostedRooms(connection(), Consts.QB_MUC_SERVER_DOMAIN);
        for (HostedRoom hostedRoom : hostedRooms) {
            // Uses the reported name when it is present and non-empty. Otherwise the name is
            // derived from the room JID, so every hosted room adds one entry.
            if (hostedRoom.getName() != null && hostedRoom.getName().length() > 0) {
                roomNames.add(hostedRoom.getName());
            } else {
                roomName = Utils.parseRoomName(hostedRoom.getJid());
                roomNames.add(roomName);
            }
        }
        return roomNames;
    }

    public void addRoomChatManagerListener(QBRoomChatManagerListener roomManagerListener) {
        if (roomManagerListener == null) {
            return;
        }
        roomManagerListeners.add(roomManagerListener);
    }

    public void removeRoomChatManagerListener(QBRoomChatManagerListener roomManagerListener) {
        roomManagerListeners.remove(roomManagerListener);
    }

    void putRoom(QBRoomChat groupChatRoom, String roomJid) {
        rooms.put(roomJid, groupChatRoom);
    }

    void removeRoom(String roomJid) {
        rooms.remove(roomJid);
    }

    /**
     * isCreated selects roomCreated; otherwise roomJoined. join always passes false.
     */
    void notifyRoomState(QBRoomChat groupChatRoom, boolean isCreated) {
        QBRoomChatManagerListener[] roomChatManagerListeners;
        // Listeners are copied to an array first, so adding or removing listeners inside a
        // callback does not change this round of notifications.
        synchronized (roomManagerListeners) {
            roomChatManagerListeners = new QBRoomChatManagerListener[roomManagerListeners.size()];
            roomManagerListeners.toArray(roomChatManagerListeners);
        }
        for (QBRoomChatManagerListener roomChatManagerListener : roomChatManagerListeners) {
            if (isCreated) {
                roomChatManagerListener.roomCreated(groupChatRoom);
            } else {
                roomChatManagerListener.roomJoined(groupChatRoom);
            }
        }
    }
}
