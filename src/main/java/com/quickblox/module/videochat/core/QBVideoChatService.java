/*
 * Android service that keeps the call sessions, keyed by session id, next to a QBVideoChatFactory
 * for call setup and an AudioRecorder for playback. onCreate sets the static instance and
 * onDestroy clears it, so getService() returns null before creation and after destruction. A
 * listener set through setQbVideoChatListener is passed on to the factory, the recorder and each
 * session. Outgoing audio and video fan out from sendData to every mapped session. Sessions enter
 * the map through acceptCall or startVideoChat(VideoChatConfig) and leave through finishVideoChat,
 * startVideoChatWith or stopCalling.
 */
package com.quickblox.module.videochat.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.videochat.model.listeners.OnQBVideoChatListener;
import com.quickblox.module.videochat.model.objects.CallState;
import com.quickblox.module.videochat.model.objects.CallType;
import com.quickblox.module.videochat.model.objects.VideoChatConfig;
import com.quickblox.module.videochat.model.utils.Debugger;
import com.quickblox.module.videochat.model.utils.XMPPMessagesGenerator;
import com.quickblox.module.videochat.model.utils.XMPPSender;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class QBVideoChatService extends Service {

    private static final String TAG = "QBVideoChat";

    private static QBVideoChatService instance;
    /**
     * A session is mapped once accepted by the callee or started by the caller; the key is the
     * session id from its config.
     */
    private HashMap<String, QBVideoChat> videoChatsHashMap;
    private QBVideoChatFactory videoChatFactory;
    private AudioRecorder audioRecorder;
    private OnQBVideoChatListener qbVideoChatListener;

    @Override
    public void onCreate() {
        super.onCreate();
        audioRecorder = new AudioRecorder();
        instance = this;
        videoChatsHashMap = new HashMap<String, QBVideoChat>();
        // The factory gets whatever listener the field holds now; a later setQbVideoChatListener
        // replaces it in the factory as well.
        videoChatFactory = new QBVideoChatFactory(qbVideoChatListener);
        Debugger.logConnection("QBVideoChatServiceCreated");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks Android to recreate the service if the system kills it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers reach the service through getService().
        return null;
    }

    public static QBVideoChatService getService() {
        return instance;
    }

    /**
     * Login runs only while the factory has no message listener registered and a user is given;
     * later calls just swap listeners.
     */
    public void setQBVideoChatListener(QBUser currentUser, OnQBVideoChatListener qbVideoChatListener) {
        setQbVideoChatListener(qbVideoChatListener);
        if (videoChatFactory.isAddedMsgListener() || currentUser == null) {
            return;
        }
        Debugger.logConnection("setQBVideoChatListener");
        videoChatFactory.login(currentUser);
    }

    /**
     * Each existing session gets the new listener too, so its later callbacks reach the new one.
     */
    public void setQbVideoChatListener(OnQBVideoChatListener qbVideoChatListener) {
        this.qbVideoChatListener = qbVideoChatListener;
        videoChatFactory.setQbVideoChatListener(qbVideoChatListener);
        audioRecorder.setAudioListenCallBack(qbVideoChatListener);
        Iterator it = videoChatsHashMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            String key = (String) pairs.getKey();
            videoChatsHashMap.get(key).setQbVideoChatListener(qbVideoChatListener);
        }
    }

    /**
     * No call is sent if any mapped session already has this opponent; otherwise the factory sends
     * the call under a new session id and re-sends it until answered.
     */
    public void callUser(QBUser opponent, CallType callType, HashMap<String, String> extraParams) {
        Iterator it = videoChatsHashMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            String key = (String) pairs.getKey();
            if (videoChatsHashMap.get(key).getVideoChatConfig().getOpponentId() == opponent.getId()) {
                return;
            }
        }
        videoChatFactory.createVideoChat(opponent.getId(), callType, extraParams);
    }

    /**
     * This overload only stores the listener; it creates no session and does not pass the listener
     * to the factory or the sessions.
     */
    public void startVideoChat(OnQBVideoChatListener qbVideoChatListener) {
        this.qbVideoChatListener = qbVideoChatListener;
        Log.d(TAG, "startVideoChat");
    }

    /**
     * A session id already in the map is ignored, so a repeated start does not open a second
     * session; a new session starts connecting and sends the start message.
     */
    public void startVideoChat(VideoChatConfig videoChatConfig) {
        Debugger.logConnection("START_VIDEO_CHAT");
        if (videoChatsHashMap.get(videoChatConfig.getSessionId()) != null) {
            return;
        }
        Debugger.logConnection("create new videoChatObject");
        videoChatsHashMap.put(videoChatConfig.getSessionId(), new QBVideoChat(videoChatConfig, qbVideoChatListener));
        videoChatsHashMap.get(videoChatConfig.getSessionId()).startVideoChat();
    }

    /**
     * An unknown session id is ignored. The entry is removed and speaking cleared before the
     * session sends its finish message.
     */
    public void finishVideoChat(String sessionId) {
        QBVideoChat videoChat = videoChatsHashMap.get(sessionId);
        if (videoChat == null) {
            return;
        }
        Debugger.logConnection("finishVideoChatVideoChatService with sessionID=" + sessionId);
        videoChatFactory.setSpeaking(false);
        videoChatsHashMap.remove(sessionId);
        videoChat.finishVideoChat();
    }

    @Override
    public void onDestroy() {
        instance = null;
        // Chats, a ringing call and the factory's message listener end with the service; a new
        // service starts its own.
        for (QBVideoChat videoChat : videoChatsHashMap.values()) {
            videoChat.finishVideoChat();
        }
        videoChatsHashMap = null;
        videoChatFactory.removeMsgListener();
        audioRecorder.stopAudiRecorder();
        super.onDestroy();
        Debugger.logConnection("Destroy QBVideoChatService");
    }

    /**
     * Callee side: the UI gets ON_CHAT_INITIALIZED first, then the new session sends the accept
     * message and starts connecting over UDP.
     */
    public void acceptCall(VideoChatConfig videoChatConfig) {
        if (videoChatsHashMap.get(videoChatConfig.getSessionId()) != null) {
            return;
        }
        qbVideoChatListener.runOnVideoChatStateChangeUI(CallState.ON_CHAT_INITIALIZED, videoChatConfig);
        Debugger.logConnection("create new videoChatObject");
        videoChatsHashMap.put(videoChatConfig.getSessionId(), new QBVideoChat(videoChatConfig, qbVideoChatListener));
        videoChatsHashMap.get(videoChatConfig.getSessionId()).acceptCall();
    }

    public void rejectCall(VideoChatConfig videoChatConfig) {
        // An incoming call has no session object until it is accepted, so the reject, the same
        // message QBVideoChat.rejectCall() sends, goes out directly.
        XMPPSender.sendXMPPMsg(XMPPMessagesGenerator.getRejectCallMsg(videoChatConfig.getSessionId()), videoChatConfig.getOpponentId());
        videoChatsHashMap.remove(videoChatConfig.getSessionId());
    }

    public void sendAudioData(byte[] audioData) {
        sendData(audioData, false);
    }

    public void sendVideoData(byte[] videoData) {
        sendData(videoData, true);
    }

    /**
     * Playback goes to the recorder, not to a session.
     */
    public void playAudio(byte[] audioData) {
        audioRecorder.playAudio(audioData);
    }

    /**
     * Every mapped session gets the same buffer and drops it while it has no sender or its stream
     * is suspended; setting the parameter to null only clears the local reference.
     */
    private void sendData(byte[] videoAudioData, boolean isVideo) {
        if (videoChatsHashMap.size() == 0) {
            videoAudioData = null;
            return;
        }

        Iterator it = videoChatsHashMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            String sessionId = (String) pairs.getKey();
            if (isVideo) {
                videoChatsHashMap.get(sessionId).sendVideoData(videoAudioData);
            } else {
                videoChatsHashMap.get(sessionId).sendAudioData(videoAudioData);
            }
        }
    }

    public int getVideoChatListSize() {
        return videoChatsHashMap.size();
    }

    /**
     * With several sessions the one returned is whichever the HashMap iterator yields first, an
     * order HashMap does not define; with none, an empty config.
     */
    public VideoChatConfig getActiveVideoChatConfig() {
        if (videoChatsHashMap.size() != 0)
            return videoChatsHashMap.values().iterator().next().getVideoChatConfig();
        else
            return new VideoChatConfig();
    }

    /**
     * The chosen session starts and speaking is set, so new incoming calls raise no callback;
     * every other session is finished and removed through the iterator. For example, with sessions
     * A and B and A chosen, B is finished; with an unknown id, both are finished and nothing
     * starts.
     */
    public void startVideoChatWith(VideoChatConfig videoChatConfig) {
        QBVideoChat videoChat = videoChatsHashMap.get(videoChatConfig.getSessionId());
        if (videoChat != null) {
            videoChat.startVideoChat();
            videoChatFactory.setSpeaking(true);
        }

        Iterator it = videoChatsHashMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            String sessionId = (String) pairs.getKey();
            if (!videoChatConfig.getSessionId().equals(sessionId)) {
                videoChatsHashMap.get(sessionId).finishVideoChat();
                it.remove();
            }

        }
    }

    /**
     * The factory uses this to drop repeated call messages for a session already mapped.
     */
    public boolean isExist(String sessionId) {
        QBVideoChat videoChat = videoChatsHashMap.get(sessionId);
        if (videoChat == null) {
            Log.d("isExist() return=>", "false");
            return false;
        } else {
            Log.d("isExist() return=>", "true");
            return true;
        }
    }

    public boolean isSpeaking() {
        return videoChatFactory.isSpeaking();
    }

    /**
     * The id must be mapped; for an unknown id get returns null and the call throws
     * NullPointerException.
     */
    public boolean isSuspendDataSend(String sessionId) {
        return videoChatsHashMap.get(sessionId).isSuspendDataSend();
    }

    /**
     * Sessions whose config is not yet marked connected are finished and removed, while connected
     * ones stay. For example, with A connected and B still connecting, only B ends. The factory
     * then stops re-sending and rejects its outstanding call.
     */
    synchronized public void stopCalling() {
        Iterator it = videoChatsHashMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            String sessionId = (String) pairs.getKey();
            if (!videoChatsHashMap.get(sessionId).getVideoChatConfig().isConnected()) {

                videoChatsHashMap.get(sessionId).finishVideoChat();
                videoChatFactory.setSpeaking(false);
                it.remove();
            }
        }
        videoChatFactory.stopCalling();
    }
}
