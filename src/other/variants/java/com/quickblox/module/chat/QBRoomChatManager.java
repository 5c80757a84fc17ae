/*
 * Keeps one QBRoomChatManager per XMPP connection, serving as the registry and event hub for
 * QBRoomChat rooms. createRoom builds rooms, but a room enters the registry only when
 * QBRoomChat.join calls putRoom, and leave calls removeRoom. join also calls notifyRoomState, so
 * manager listeners learn whether a room was created or joined. The manager also creates dialogs
 * through QueryCreateDialog and lists the rooms hosted on the MUC domain, either blocking or via
 * callback.
 */
package com.quickblox.module.chat;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBRequestCanceler;
import com.quickblox.internal.core.exception.QBResponseException;
import com.quickblox.internal.core.helper.Lo;
import com.quickblox.internal.core.interfaces.QBCancelable;
import com.quickblox.internal.module.chat.Consts;
import com.quickblox.internal.module.chat.query.QueryCreateDialog;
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

public class QBRoomChatManager extends Manager {

    private static final Lo lo = new Lo(QBChatService.class.getSimpleName());
    /**
     * Weak keys let an entry disappear once its connection is no longer strongly referenced
     * elsewhere, so this map does not keep connections alive.
     */
    private static final Map<XMPPConnection, QBRoomChatManager> INSTANCES = new WeakHashMap<XMPPConnection, QBRoomChatManager>();
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Set<QBRoomChatManagerListener> roomManagerListeners = new CopyOnWriteArraySet<QBRoomChatManagerListener>();

    /**
     * Keyed by room JID and holds only joined rooms; a later join with the same JID replaces the
     * earlier QBRoomChat.
     */
    private Map<String, QBRoomChat> rooms = Collections.synchronizedMap(new HashMap<String, QBRoomChat>());

    private QBRoomChatManager(XMPPConnection connection) {
        super(connection);
    }

    /**
     * Synchronized so that concurrent first calls for one connection still yield a single manager.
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
     * Sends the create request with performAsyncWithCallback and wraps the returned handle so the
     * caller can cancel it; the dialog is built the same way as in the blocking variant.
     */
    public QBCancelable createDialog(String dialogName, QBDialogType type, ArrayList<Integer> occupantIds, QBEntityCallback<QBDialog> callback){
        QBDialog dialog = createDialogLocal(dialogName, type, occupantIds);
        QueryCreateDialog queryCreateDialog = new QueryCreateDialog(dialog);
        return new QBRequestCanceler(queryCreateDialog.performAsyncWithCallback(callback));
    }

    /**
     * Blocking variant; a failed request throws QBResponseException.
     */
    public QBDialog createDialog(String dialogName, QBDialogType type, ArrayList<Integer> occupantIds) throws QBResponseException {
        QBDialog dialog = createDialogLocal(dialogName, type, occupantIds);
        QueryCreateDialog queryCreateDialog = new QueryCreateDialog(dialog);
        return queryCreateDialog.perform(null);
    }

    /**
     * Builds the request object only; nothing is sent here.
     */
    private QBDialog createDialogLocal(String dialogName, QBDialogType type, ArrayList<Integer> occupantIds){
        QBDialog dialogRequest = new QBDialog();
        dialogRequest.setName(dialogName);
        dialogRequest.setType(type);
        dialogRequest.setOccupantsIds(occupantIds);

        return dialogRequest;
    }

    /**
     * Returns a new, unregistered QBRoomChat on every call, so two calls with one JID give two
     * separate objects, and getRoom sees a room only after its join. An empty jid throws
     * IllegalArgumentException, while a null jid fails at isEmpty with NullPointerException.
     */
    public QBRoomChat createRoom(String jid) {
        if (jid.isEmpty()) {
            throw new IllegalArgumentException("Room name and jid can't be null or empty");
        }

        return new QBRoomChat(this, jid);
    }

    /**
     * Null for rooms that were never joined, or that were left.
     */
    public QBRoomChat getRoom(String jid) {
        return rooms.get(jid);
    }

    /**
     * Runs the blocking getHostedRooms through ThreadTask with the manager's single-thread
     * executor. It passes the names to onSuccess with null as the second argument, or logs the
     * failure and passes the errors to onError.
     */
    public void getHostedRooms(final QBEntityCallback<Collection<String>> callback) {
        new ThreadTask(null, executor) {
            @Override
            public void performInAsync() {
                try {
                    Collection<String> roomNames = QBRoomChatManager.this.getHostedRooms();
                    callback.onSuccess(roomNames, null);
                } catch (Exception e) {
                    lo.ge(e.getMessage());
                    callback.onError(Utils.errorsToList(e));
                }
            }
        };
    }

    public Collection<String> getHostedRooms() throws XMPPException, SmackException.NotConnectedException, SmackException.NoResponseException {
        Collection<String> roomNames = new ArrayList<String>();
        // Service discovery against the MUC server domain; each hosted room contributes exactly
        // one name.
        Collection<HostedRoom> hostedRooms = MultiUserChat.getHostedRooms(connection(), Consts.QB_MUC_SERVER_DOMAIN);

        for (HostedRoom hostedRoom : hostedRooms) {
            // Prefers the advertised name; a missing or empty name falls back to what
            // Utils.parseRoomName derives from the room's JID.
            if (hostedRoom.getName() != null && hostedRoom.getName().length() > 0) {
                roomNames.add(hostedRoom.getName());
            } else {
                String roomName = Utils.parseRoomName(hostedRoom.getJid());
                roomNames.add(roomName);
            }
        }
        return roomNames;
    }

    public void addRoomChatManagerListener(QBRoomChatManagerListener listener) {
        if (listener == null) {
            return;
        }

        roomManagerListeners.add(listener);
    }

    public void removeRoomChatManagerListener(QBRoomChatManagerListener listener) {
        roomManagerListeners.remove(listener);
    }

    /**
     * Called from QBRoomChat.join once the room is set up.
     */
    void putRoom(QBRoomChat roomChat, String jid) {
        rooms.put(jid, roomChat);
    }

    void removeRoom(String jid) {
        rooms.remove(jid);
    }

    /**
     * Copies the listeners into an array under a lock, then calls them outside it, so a listener
     * may add or remove listeners without affecting this round. When created is true it calls
     * roomCreated, otherwise roomJoined. Listeners run on whichever thread called join.
     */
    void notifyRoomState(QBRoomChat room, boolean created) {
        QBRoomChatManagerListener[] listeners;

        synchronized (roomManagerListeners) {
            listeners = new QBRoomChatManagerListener[roomManagerListeners.size()];
            roomManagerListeners.toArray(listeners);
        }

        for (QBRoomChatManagerListener listener : listeners) {
            if (created) {
                listener.roomCreated(room);
            } else {
                listener.roomJoined(room);
            }
        }
    }
}
