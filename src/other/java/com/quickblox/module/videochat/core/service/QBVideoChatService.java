/*
 * An Android service that holds the open video chat sessions in a map keyed by session id, shares
 * one AudioRecorder among them and fans outgoing media out to every session. Calls run through the
 * factory: callUser creates or reuses a config, and then startVideoChat or acceptCall creates the
 * QBVideoChat, stores it and starts it. finishVideoChat, stopCalling and startVideoChatWith prune
 * the map. The recorder stops once the map is empty. onCreate must run before any other method,
 * because it builds the map, recorder and factory. The static instance lets other code reach the
 * running service without binding.
 */
package com.quickblox.module.videochat.core.service;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Binder;
import android.os.IBinder;

import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.videochat.core.AudioRecorder;
import com.quickblox.module.videochat.core.QBVideoChat;
import com.quickblox.module.videochat.core.QBVideoChatFactory;
import com.quickblox.module.videochat.model.listeners.OnCameraViewListener;
import com.quickblox.module.videochat.model.listeners.OnQBVideoChatListener;
import com.quickblox.module.videochat.model.objects.CallState;
import com.quickblox.module.videochat.model.objects.CallType;
import com.quickblox.module.videochat.model.objects.VideoChatConfig;
import com.quickblox.module.videochat.model.utils.Debugger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.VideoChatViewsLoader;

public class QBVideoChatService extends QBVideoChatSendDataService {
    /**
     * Set in onCreate and cleared in onDestroy, so getService() returns null outside that window.
     */
    private static QBVideoChatService instance;
    private QBVideoChatFactory videoChatFactory;
    private OnQBVideoChatListener qbVideoChatListener;
    private HashMap<String, QBVideoChat> videoChatsHashMap;
    private VideoChatViewsLoader videoChatViewsLoader;
    private AudioRecorder audioRecorder;

    private void initService() {
        instance = this;
        audioRecorder = new AudioRecorder();
        videoChatsHashMap = new HashMap<String, QBVideoChat>();
        // The factory is built with whatever listener is stored when onCreate runs. A later
        // setQbVideoChatListener pushes the current listener to the factory.
        videoChatFactory = new QBVideoChatFactory(qbVideoChatListener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initService();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static QBVideoChatService getService() {
        return instance;
    }

    // ---------------------------- SERVICE METHODS --------------------------------------//
    // -----------------------------------------------------------------------------------//

    public void setQBVideoChatListener(QBUser currentUser, OnQBVideoChatListener qbVideoChatListener) {
        // Always stores the listener. If the factory already has its message listener, or the user
        // is null, it returns at that point, and the factory, recorder and existing chats keep
        // their old listener. Otherwise it logs in, then propagates the listener.
        this.qbVideoChatListener = qbVideoChatListener;

        if (videoChatFactory.isAddedMsgListener() || currentUser == null) {
            return;
        }

        Debugger.logConnection("setQBVideoChatListener");
        videoChatFactory.login(currentUser);
        setQbVideoChatListener(qbVideoChatListener);
    }

    /**
     * Gives one listener to the factory, the recorder and every open session, so all callbacks
     * reach the same receiver.
     */
    public void setQbVideoChatListener(OnQBVideoChatListener qbVideoChatListener) {
        this.qbVideoChatListener = qbVideoChatListener;
        videoChatFactory.setQbVideoChatListener(qbVideoChatListener);
        audioRecorder.setAudioListenCallBack(qbVideoChatListener);
        Iterator iterator = videoChatsHashMap.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry pairs = (Map.Entry<?, ?>) iterator.next();
            String sessionID = (String) pairs.getKey();
            videoChatsHashMap.get(sessionID).setQbVideoChatListener(qbVideoChatListener);
        }
    }

    /**
     * Reuses the config of an open session whose opponent id matches. Only when no session matches
     * does it ask the factory for a new config.
     */
    public VideoChatConfig callUser(QBUser opponent, CallType callType, HashMap<String, String> extraParams) {
        Iterator iterator = videoChatsHashMap.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry pairs = (Map.Entry<?, ?>) iterator.next();
            String sessionID = (String) pairs.getKey();

            if (videoChatsHashMap.get(sessionID).getVideoChatConfig().getOpponentId() == opponent.getId()) {
                return videoChatsHashMap.get(sessionID).getVideoChatConfig();
            }
        }

        return videoChatFactory.createVideoChat(opponent.getId(), callType, extraParams);
    }

    /**
     * The recorder starts on every call, even when the session already exists and nothing else is
     * done.
     */
    public void startVideoChat(VideoChatConfig videoChatConfig) {
        audioRecorder.startAudioRecorder();
        Debugger.logConnection("START_VIDEO_CHAT");

        if (videoChatsHashMap.get(videoChatConfig.getSessionId()) == null) {
            Debugger.logConnection("create new videoChatObject");
            addNewVideoChat(videoChatConfig);
            videoChatsHashMap.get(videoChatConfig.getSessionId()).startVideoChat();
        }
    }

    /**
     * put returns the previous mapping. Both callers first check that the key is absent, and
     * neither uses the return value.
     */
    private QBVideoChat addNewVideoChat(VideoChatConfig videoChatConfig) {
        return videoChatsHashMap.put(videoChatConfig.getSessionId(), new QBVideoChat(videoChatConfig, qbVideoChatListener));
    }

    /**
     * An unknown id is not an error. The recorder is still stopped if the map is empty.
     */
    public void finishVideoChat(String sessionId) {
        QBVideoChat videoChat = videoChatsHashMap.get(sessionId);

        if (videoChat != null) {
            Debugger.logConnection("finishVideoChatVideoChatService with sessionID=" + sessionId);
            videoChatFactory.setSpeaking(false);
            // The session is removed before finishVideoChat runs, so callbacks during teardown no
            // longer find it in the map.
            videoChatsHashMap.remove(sessionId);
            videoChat.finishVideoChat();
        }

        // The recorder is shared by all sessions, so it stops only when none is left.
        if (videoChatsHashMap.isEmpty()) {
            audioRecorder.stopAudioRecorder();
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first so getService() returns null during teardown. Open chats are finished and
        // the factory stops listening; no map-based method may be called after this.
        instance = null;
        videoChatFactory.removeMsgListener();
        for (QBVideoChat videoChat : videoChatsHashMap.values()) {
            videoChat.finishVideoChat();
        }
        videoChatsHashMap = null;
        audioRecorder.stopAudioRecorder();
        super.onDestroy();
        Debugger.logConnection("Destroy QBVideoChatService");
    }

    // -------------------------- INCOMING CALL METHODS ------------------------//
    // -------------------------------------------------------------------------//

    public void acceptCall(VideoChatConfig videoChatConfig) {
        // A duplicate accept for a session already in the map does nothing. Otherwise the UI is
        // told about ON_START_CONNECTING before the chat object exists.
        if (videoChatsHashMap.get(videoChatConfig.getSessionId()) == null) {
            qbVideoChatListener.runOnVideoChatStateChangeUI(CallState.ON_START_CONNECTING, videoChatConfig);
            Debugger.logConnection("create new videoChatObject");
            addNewVideoChat(videoChatConfig);
            videoChatsHashMap.get(videoChatConfig.getSessionId()).acceptCall();
        }
    }

    public void rejectCall(VideoChatConfig videoChatConfig) {
        // The temporary chat object is used only to send the rejection. It never enters the map,
        // so the recorder and sendData are unaffected.
        QBVideoChat qbVideoChat = new QBVideoChat(videoChatConfig, qbVideoChatListener);
        qbVideoChat.rejectCall();
    }

    public void playAudio(byte[] audioData) {
        audioRecorder.playAudio(audioData);
    }


    @Override
    protected void sendData(byte[] data, boolean isVideo, byte qualityParam) {
        // With no session the frame is dropped. This covers data arriving before any call starts.
        if (videoChatsHashMap.size() == 0) {
            data = null;
            return;
        }

        // The same buffer goes to every session. Video carries the quality byte, and audio does
        // not.
        for (String id : videoChatsHashMap.keySet()) {
            if (isVideo) {
                videoChatsHashMap.get(id).sendVideoData(data, qualityParam);
            } else {
                videoChatsHashMap.get(id).sendAudioData(data);
            }
        }
    }

    public int getVideoChatListSize() {
        return videoChatsHashMap.size();
    }

    /**
     * Never returns null: with no session it returns a fresh default config. With several sessions
     * the result is whichever one HashMap iteration yields first.
     */
    public VideoChatConfig getActiveVideoChatConfig() {
        VideoChatConfig videoChatConfig = null;

        if (videoChatsHashMap.size() != 0) {
            videoChatConfig = videoChatsHashMap.values().iterator().next().getVideoChatConfig();
        } else {
            videoChatConfig = new VideoChatConfig();
        }
        return videoChatConfig;
    }

    /**
     * Starts the chosen session and finishes all others, which leave the map. The audio recorder
     * keeps running.
     */
    public void startVideoChatWith(VideoChatConfig videoChatConfig) {
        QBVideoChat currentVideoChat = videoChatsHashMap.get(videoChatConfig.getSessionId());

        if (currentVideoChat != null) {
            currentVideoChat.startVideoChat();
            videoChatFactory.setSpeaking(true);
        }

        Iterator iterator = videoChatsHashMap.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry pairs = (Map.Entry<?, ?>) iterator.next();
            String sessionID = (String) pairs.getKey();

            if (!(videoChatConfig.getSessionId().equals(sessionID))) {
                videoChatsHashMap.get(sessionID).finishVideoChat();
                // Removal goes through the iterator; calling remove on the map during this loop
                // would throw ConcurrentModificationException.
                iterator.remove();
            }
        }
    }

    /**
     * A binder that returns this service instance. onBind above returns null, not a MyBinder.
     */
    public class MyBinder extends Binder {
        public QBVideoChatService getService() {
            return QBVideoChatService.this;
        }
    }

    public boolean isExist(String sessionId) {
        QBVideoChat qbVideoChat = videoChatsHashMap.get(sessionId);

        if (qbVideoChat != null) {
            return true;
        }

        return false;
    }

    public boolean isSpeaking() {
        return videoChatFactory.isSpeaking();
    }

    /**
     * An unknown session id makes get return null, so this throws NullPointerException; callers
     * must pass a session that exists.
     */
    public boolean isSuspendDataSend(String sessionID) {
        return videoChatsHashMap.get(sessionID).isSuspendDataSend();
    }

    /**
     * Every session not yet connected is finished and dropped, whatever its id, after the factory
     * is told to stop calling this config. Connected sessions stay.
     */
    public synchronized void stopCalling(VideoChatConfig videoChatConfig) {
        Iterator iterator = videoChatsHashMap.entrySet().iterator();
        videoChatFactory.stopCalling(videoChatConfig);

        while (iterator.hasNext()) {
            Map.Entry pairs = (Map.Entry<?, ?>) iterator.next();
            String sessionID = (String) pairs.getKey();
            if (!(videoChatsHashMap.get(sessionID).getVideoChatConfig().isConnected())) {
                videoChatsHashMap.get(sessionID).finishVideoChat();
                videoChatFactory.setSpeaking(false);
                iterator.remove();
            }
        }
    }

    public void setCameraView(GLSurfaceView opponentView, OnCameraViewListener cameraViewListener, Activity context) {
        // The loader takes the listener stored at this moment and is not updated by later listener
        // changes.
        videoChatViewsLoader = new VideoChatViewsLoader(opponentView, context, cameraViewListener, qbVideoChatListener);
    }

    public void loadOpponentImage(byte[] videoData) {
        // Frames arriving before setCameraView are discarded.
        if (videoChatViewsLoader != null) {
            videoChatViewsLoader.loadOpponentImage(videoData);
        }
    }
}
