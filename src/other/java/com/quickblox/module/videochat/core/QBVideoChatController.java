/*
 * Keeps a process-wide registry of video chats keyed by session ID and routes incoming XMPP
 * signaling messages to the matching chat. Incoming messages reach it through messageListener once
 * initQBVideoChatMessageListener registers it; messages whose session is not in the map are
 * dropped, while cancel-call messages go straight to the UI listener. Accepting a call starts the
 * shared audio recorder, notifies the UI and registers a new chat, replacing any chat held with
 * the same opponent. Captured audio and video bytes go to every registered chat.
 * setQBVideoChatListener must run before accepting calls or receiving a cancel, since those paths
 * call the listener directly.
 */
package com.quickblox.module.videochat.core;

import android.text.TextUtils;

import com.quickblox.module.chat.QBChatWrapper;
import com.quickblox.module.chat.listeners.ChatMessageListener;
import com.quickblox.module.chat.utils.QBChatUtils;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.videochat.core.objects.AudioRecorder;
import com.quickblox.module.videochat.core.objects.QBVideoChat;
import com.quickblox.module.videochat.core.objects.XMPPConnectionClient;
import com.quickblox.module.videochat.model.listeners.OnQBVideoChatListener;
import com.quickblox.module.videochat.model.listeners.OnXmppConnectionClientListener;
import com.quickblox.module.videochat.model.objects.CallState;
import com.quickblox.module.videochat.model.objects.CallType;
import com.quickblox.module.videochat.model.objects.VideoChatConfig;
import com.quickblox.module.videochat.model.utils.Debugger;
import com.quickblox.module.videochat.model.utils.VideoChatUtils;
import com.quickblox.module.videochat.model.utils.XMPPSender;

import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

/**
 * Shared through getInstance, but the public constructor lets callers build separate controllers,
 * each with its own map, recorder and connection client.
 */
public class QBVideoChatController {
    
    // Controller
    private static QBVideoChatController instance;

    // Listeners
    private OnQBVideoChatListener qbVideoChatListener;

    // XMPP
    private XMPPConnectionClient xmppConnectionClient;

    // Audio
    private AudioRecorder audioRecorder;

    // Chats
    private ConcurrentHashMap<String, QBVideoChat> videoChatsHashMap;

    // ***************************************  Initialization  *************************************

    public QBVideoChatController() {
        initService();
    }

    /**
     * Field initializers run before the constructor body, so onXmppMessageReceive and
     * messageListener already exist when this hands the former to the connection client.
     */
    private void initService() {
        this.audioRecorder = new AudioRecorder();
        this.videoChatsHashMap = new ConcurrentHashMap<String, QBVideoChat>();
        this.xmppConnectionClient = new XMPPConnectionClient(onXmppMessageReceive);
    }

    // *********************************  Public calling methods  ***********************************

    public static synchronized QBVideoChatController getInstance() {
        // Synchronized so two threads calling at once cannot each create a controller.
        if (instance == null) {
            instance = new QBVideoChatController();
        }
        return instance;
    }

    public void initQBVideoChatMessageListener() throws XMPPException {
        Debugger.logConnection("initQBVideoChatMessageListener");
        // onDestroy removes this same listener object from the chat wrapper.
        QBChatWrapper.getInstance().initChat(messageListener);
    }

    // ****************************************  Listeners  *****************************************
    
    // Receive XMPP message listener
    private ChatMessageListener messageListener = new ChatMessageListener() {
        @Override
        public void processMessage(Message message) {

            // Each signaling type except cancel needs a registered session; a message for an
            // unknown or missing session is ignored.
            switch (message.getType()) {
                case qbvideochat_sendPublicAddress:
                    QBVideoChat qbVideoChat = getQbVideoChat(message);
                    if (qbVideoChat != null) {
                        qbVideoChat.processOpponentAddress(message);
                    }
                    break;

                case qbvideochat_stopCall:
                    qbVideoChat = getQbVideoChat(message);
                    if (qbVideoChat != null) {
                        qbVideoChat.processStopCallMessage(message);
                    }
                    break;

                case qbvideochat_sendTURNRelayAddress:
                    qbVideoChat = getQbVideoChat(message);
                    if (qbVideoChat != null) {
                        qbVideoChat.processTurnRelayAddressMessage(message);
                    }
                    break;

                case qbvideochat_p2pIsNotPossible:
                    qbVideoChat = getQbVideoChat(message);
                    if (qbVideoChat != null) {
                        qbVideoChat.processP2PIsNotPossible(message);
                    }
                    break;

                // No session lookup here: any cancel message reports ON_CANCELED_CALL with a null
                // config, whichever call it concerns.
                case qbvideochat_cancelCall:
                    qbVideoChatListener.runOnVideoChatStateChangeUI(CallState.ON_CANCELED_CALL, null);
                    break;

                default:
                    break;
            }

        }

        // Admits exactly the five types the switch above handles, so processMessage only sees
        // those.
        @Override
        public boolean accept(Message.Type type) {
            switch (type) {
                case qbvideochat_sendPublicAddress:
                case qbvideochat_stopCall:
                case qbvideochat_sendTURNRelayAddress:
                case qbvideochat_p2pIsNotPossible:
                case qbvideochat_cancelCall:

                    return true;

                default:
                    return false;
            }
        }
    };

    /**
     * Same lookup-and-forward as the sendPublicAddress case in messageListener, returning quietly
     * when no chat matches.
     */
    private void processOpponentAddress(Message message) {
        QBVideoChat qbVideoChat = getQbVideoChat(message);

        if (qbVideoChat == null) {
            return;
        }
        qbVideoChat.processOpponentAddress(message);
    }

    /**
     * Returns null in two cases: the message carries no session ID, or the ID is not a key of the
     * map (for example "s1" arriving after finishVideoChat removed "s1").
     */
    private QBVideoChat getQbVideoChat(Message message) {
        String sessionID = VideoChatUtils.getSessionID(message);

        Debugger.logConnection((sessionID == null) + "");
        if (sessionID == null) {
            return null;
        }

        Debugger.logConnection("sessionID: " + sessionID);

        QBVideoChat qbVideoChat = videoChatsHashMap.get(sessionID);
        Debugger.logConnection((qbVideoChat == null) + "");
        if (qbVideoChat == null) {
            return null;
        }
        return qbVideoChat;
    }

    // Start Xmpp listener
    private OnXmppConnectionClientListener onXmppMessageReceive = new OnXmppConnectionClientListener() {
        // Linear scan of all chats; true when any chat's config has this opponent ID, whatever its
        // session.
        @Override
        public boolean isCallerExist(int opponentId) {
            for (QBVideoChat videoChat : videoChatsHashMap.values()) {
                if (videoChat.getVideoChatConfig().getOpponentId() == opponentId) {
                    return true;
                }
            }
            return false;
        }

        // Read on each call, so the connection client sees a listener set later by
        // setQBVideoChatListener.
        @Override
        public OnQBVideoChatListener getVideoChatListener() {
            return qbVideoChatListener;
        }
    };
    
    // Set listener, which receive opponent video and audio data
    public void setQBVideoChatListener(QBUser currentUser, OnQBVideoChatListener qbVideoChatListener) throws XMPPException {
        Debugger.logConnection("setQBVideoChatListener");

        this.qbVideoChatListener = qbVideoChatListener;

        xmppConnectionClient.updateXmppChatMessageListener(currentUser);

        // The recorder and every chat already in the map are moved to the new listener; chats
        // added later get it from addNewVideoChat.
        audioRecorder.setAudioListenCallBack(qbVideoChatListener);
        for (QBVideoChat videoChat : videoChatsHashMap.values()) {
            videoChat.setQbVideoChatListener(qbVideoChatListener);
        }
    }
    
    // Call friend
    public VideoChatConfig callFriend(QBUser opponent, CallType videoChatType,
            HashMap<String, String> extraParamsToCall) {

        Debugger.logConnection("callFriend = " + opponent.toString());

        // Nothing is added to the map here; a chat enters it only through onAcceptFriendCall or
        // acceptCallByFriend.
        return xmppConnectionClient.callResponderOrFriend(opponent, videoChatType,
                extraParamsToCall);
    }

    // On accept call listener
    public void onAcceptFriendCall(VideoChatConfig videoChatConfig,
            HashMap<String, String> extraMap) {

        Debugger.logConnection("onAcceptFriendCall with = " + videoChatConfig.toString());

        // A session already in the map returns early, so a repeated accept neither restarts the
        // recorder nor notifies the UI twice.
        QBVideoChat qbVideoChat = getVideoChatBySessionID(videoChatConfig.getSessionId());
        if (qbVideoChat != null) {
            return;
        }

        // The recorder starts and the UI hears ON_START_CONNECTING before the chat exists; if the
        // config's session ID is null, addNewVideoChat returns null and only these two steps
        // happen.
        audioRecorder.startAudioRecorder();
        qbVideoChatListener.runOnVideoChatStateChangeUI(CallState.ON_START_CONNECTING,
                videoChatConfig);
        qbVideoChat = addNewVideoChat(videoChatConfig);
        if (qbVideoChat != null) {
            qbVideoChat.onAcceptCallByFriend();
        }
    }
    
    // Accept call
    public void acceptCallByFriend(VideoChatConfig videoChatConfig,
            HashMap<String, String> extraParams) {

        Debugger.logConnection("acceptCallByFriend with = " + videoChatConfig.toString());

        // Same guard as onAcceptFriendCall; a null or empty session ID finds nothing and falls
        // through.
        QBVideoChat qbVideoChat = getVideoChatBySessionID(videoChatConfig.getSessionId());

        if (qbVideoChat != null) {
            return;
        }
        audioRecorder.startAudioRecorder();

        qbVideoChatListener.runOnVideoChatStateChangeUI(CallState.ON_START_CONNECTING,
                videoChatConfig);
        
        qbVideoChat = addNewVideoChat(videoChatConfig);

        Debugger.logConnection("qbVideoChat == null: " + (qbVideoChat == null));

        if (qbVideoChat != null) {
            // Unlike onAcceptFriendCall, this path passes the caller's extra parameters on to the
            // chat.
            qbVideoChat.acceptCall(extraParams);
        }
    }
    
    // Reject call
    public void rejectCall(VideoChatConfig videoChatConfig) {
        rejectCall(videoChatConfig, null);
    }

    public void rejectCall(VideoChatConfig videoChatConfig, HashMap<String, String> extraParams) {
        // Only sends the reject message; the map and recorder are left untouched.
        XMPPSender.sendRejectCallMsg(videoChatConfig, extraParams);
    }

    public void finishVideoChat(VideoChatConfig videoChatConfig) {
        Debugger.logConnection("finishVideoChat with= " + videoChatConfig);

        // A missing config or empty session ID ends every chat and resets the map instead of
        // ending one.
        if (videoChatConfig == null || videoChatsHashMap == null
                || TextUtils.isEmpty(videoChatConfig.getSessionId())) {
            clearVideoChatsList();
            return;
        }

        QBVideoChat videoChat = videoChatsHashMap.get(videoChatConfig.getSessionId());

        // For an unknown session nothing happens, including the recorder and speaking flag, which
        // keep their state.
        if (videoChat != null) {
            // The recorder is stopped and speaking cleared before the chat is finished and removed
            // from the map.
            audioRecorder.stopAudioRecorder();
            xmppConnectionClient.setSpeaking(false);
            videoChat.finishVideoChat(videoChatConfig.getExtraParams());
            videoChatsHashMap.remove(videoChatConfig.getSessionId());
            videoChat = null;
        }
    }

    public void finishActiveVideoChat() {
        if (getVideoChatListSize() > 0){
            // With several chats this ends only the one getActiveVideoChatConfig returns first.
            finishVideoChat(getActiveVideoChatConfig());
        }
    }

    public void clearVideoChatsList() {
        Debugger.logConnection("clearVideoChatsList");

        xmppConnectionClient.clear();

        if (videoChatsHashMap != null && !videoChatsHashMap.isEmpty()) {
            for (QBVideoChat videoChat : videoChatsHashMap.values()) {
                // Chats are finished with no extra params; the map is then replaced rather than
                // cleared, which also rebuilds it after onDestroy.
                videoChat.finishVideoChat(null);
            }
        }

        videoChatsHashMap = new ConcurrentHashMap<String, QBVideoChat>();
    }

    public void onDestroy(){
        QBChatWrapper.getInstance().removeChatMessageListener(messageListener);
        // After this, getVideoChatListSize or clearVideoChatsList recreate an empty map.
        videoChatsHashMap = null;
        audioRecorder.stopAudioRecorder();
    }

    public void startAudioRecorder() {
        audioRecorder.startAudioRecorder();
    }

    public VideoChatConfig getActiveVideoChatConfig() {
        Debugger.logConnection("getActiveVideoChatConfig : size=" + videoChatsHashMap.size());
        // Returns the first config in the map's iteration order, which a ConcurrentHashMap does
        // not tie to insertion order; null when empty.
        for (QBVideoChat videoChat : videoChatsHashMap.values()) {
            Debugger.logConnection("activeVideoChatConfig : size=" + videoChat.getVideoChatConfig());
            return videoChat.getVideoChatConfig();
        }
        return null;
    }

    public void setSpeaking(boolean isSpeaking) {
        xmppConnectionClient.setSpeaking(isSpeaking);
    }

    public void playAudio(byte[] data) {
        audioRecorder.playAudio(data);
    }

    public void sendVideo(byte[] data) {
        // The same buffer goes to every chat; with an empty map the data is dropped.
        for (QBVideoChat videoChat : videoChatsHashMap.values()) {
            videoChat.sendVideoData(data);
        }
    }

    public void sendAudio(byte[] data) {
        for (QBVideoChat videoChat : videoChatsHashMap.values()) {
            videoChat.sendAudioData(data);
        }
    }

    public int getVideoChatListSize() {
        // Lazily recreates the map, so a null map reads as size zero.
        if (videoChatsHashMap == null) {
            videoChatsHashMap = new ConcurrentHashMap<String, QBVideoChat>();
        }
        return videoChatsHashMap.size();
    }

    public Collection<QBVideoChat> getQBVideoChats(){
        return videoChatsHashMap.values();
    }

    private String getSessionIdChatByOpponentId(Message message) {
        for (QBVideoChat videoChat : videoChatsHashMap.values()) {
            // The sender's user part is parsed as an int on every iteration; a non-numeric value
            // makes parseInt throw NumberFormatException.
            if (videoChat.getVideoChatConfig().getOpponentId() == Integer
                    .parseInt(QBChatUtils.parseQBUser(message.getFrom()))) {
                return videoChat.getVideoChatConfig().getSessionId();
            }
        }
        // An empty string, not null, means no chat has this opponent.
        return "";
    }

    /**
     * Keeps at most one chat per opponent: every chat whose opponent ID equals the new config's is
     * removed and rejected before the new one is stored.
     */
    private QBVideoChat addNewVideoChat(VideoChatConfig videoChatConfig) {
        Debugger.logConnection("addNewVideoChat 1");

        QBVideoChat removed = null;
        for (QBVideoChat qbVideoChat : videoChatsHashMap.values()) {
            Debugger.logConnection(
                    qbVideoChat.getVideoChatConfig().toString() + " " +
                            qbVideoChat.getVideoChatConfig().getExtraParams());

            Debugger.logConnection(qbVideoChat.toString());

            // Example: map holds session "a" with opponent 7 and the new config is session "b"
            // with opponent 7; "a" is removed and rejected with an empty map, then "b" is put.
            if (qbVideoChat.getVideoChatConfig().getOpponentId()
                    == videoChatConfig.getOpponentId()) {

                Debugger.logConnection("qbVideoChat.getVideoChatConfig().getOpponentId() == " +
                        "videoChatConfig.getOpponentId()" );

                // Removing while iterating values() is allowed because ConcurrentHashMap iterators
                // are weakly consistent and do not throw ConcurrentModificationException.
                removed = videoChatsHashMap.remove(
                        qbVideoChat.getVideoChatConfig().getSessionId());

                Debugger.logConnection("removed here: " + (removed == null));

                if (removed != null) {
                    removed.rejectCall(new HashMap<String, String>());
                }
            }
        }

        Debugger.logConnection("removed == null: " + (removed == null));
        Debugger.logConnection("videoChatConfig.getSessionId() == null: " + (videoChatConfig.getSessionId() == null));

        // The old chats are already rejected even when this returns null for a missing session ID.
        if (videoChatConfig.getSessionId() == null) {
            return null;
        }

        QBVideoChat qbVideoChat = new QBVideoChat(videoChatConfig,
                qbVideoChatListener);
        // put replaces any chat stored under the same session ID; both accept methods check for
        // that first.
        videoChatsHashMap.put(videoChatConfig.getSessionId(), qbVideoChat);

        Debugger.logConnection("addNewVideoChat 2: " + (qbVideoChat == null));
        return qbVideoChat;
    }

    /**
     * Keeps only the chat whose session equals the config's; every other chat with a non-null
     * session is finished with the config's extra params and removed.
     */
    public void removeExtraVideoChats(VideoChatConfig videoChatConfig){
        if (videoChatConfig == null){
            return;
        }

        for (QBVideoChat videoChat : videoChatsHashMap.values()) {

            String currentSessionId = videoChat.getVideoChatConfig().getSessionId();

            // When the config's session ID is null, equals is false for every chat, so all chats
            // with a session ID are ended.
            if(videoChat != null && currentSessionId != null &&
                    !currentSessionId.equals(videoChatConfig.getSessionId())){
                Debugger.logConnection("removeExtraVideoChat =  " + videoChat.getVideoChatConfig());
                videoChat.finishVideoChat(videoChatConfig.getExtraParams());
                videoChatsHashMap.remove(currentSessionId);
            }
        }
        // Only a request to the JVM; collection is not guaranteed to run.
        System.gc();
    }

    public QBVideoChat getVideoChatBySessionID(String sessionID){
        // Returns null for a null or empty ID and after onDestroy has nulled the map.
        if(!TextUtils.isEmpty(sessionID) && videoChatsHashMap != null){
            return videoChatsHashMap.get(sessionID);
        }
        return null;
    }

    public void stopCalling(){
        // Delegates to the connection client; the map and recorder are left as they are.
        xmppConnectionClient.stopCalling();
    }
}
