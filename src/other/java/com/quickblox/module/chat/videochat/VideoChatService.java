/*
 * An Android service that holds the live video chats, keyed by session id, and one
 * VideoChatFactory that does the call signalling. The factory reports incoming, accepted, rejected
 * and unanswered calls through videoChatFactoryListener, which adds or removes map entries. Each
 * stored VideoChat reports progress, received video and call start or end through
 * videoChatListener. Both listeners pass state changes on to the OnVideoChatServiceListener set by
 * the UI. UI code reaches the running instance through the static getService, and
 * setVideoChatListener with a user must come first, since its login is what lets call messages
 * arrive.
 */
package com.quickblox.module.chat.videochat;

import android.app.Service;
import android.content.Intent;
import android.graphics.Camera;
import android.os.IBinder;
import android.util.Log;

import com.quickblox.module.chat.videochat.listeners.OnVideoChatListener;
import com.quickblox.module.chat.videochat.listeners.OnVideoChatServiceListener;
import com.quickblox.module.chat.videochat.listeners.VideoChatFactoryListener;
import com.quickblox.module.chat.videochat.listeners.VideoChatViewListener;
import com.quickblox.module.chat.videochat.model.CallState;
import com.quickblox.module.chat.videochat.model.CallType;
import com.quickblox.module.chat.videochat.model.VideoChatConfig;
import com.quickblox.module.chat.videochat.views.CameraView;
import com.quickblox.module.users.model.QBUser;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class VideoChatService extends Service {

    private static final String TAG = "VideoChat";

    /**
     * Maps a session id to its chat. Entries exist for incoming calls that are ringing, for
     * outgoing calls once accepted, and for running calls.
     */
    private HashMap<String, VideoChat> videoChatsHashMap;
    /**
     * Set in onCreate and cleared in onDestroy, so getService returns null outside that span.
     */
    private static VideoChatService instance;

    private OnVideoChatServiceListener videoChatServiceListener;
    private VideoChatViewListener videoChatViewListener;


    private VideoChatFactory videoChatFactory;

    private Camera videoChatCamera;
    private CameraView.ProcessCameraViewThread processCameraViewThread;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        videoChatsHashMap = new HashMap<String, VideoChat>();
        videoChatFactory = new VideoChatFactory(videoChatFactoryListener);
        Log.d(TAG, "onCreateService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "serviceStart");
        // START_STICKY asks the system to recreate the service after it is killed, and that also
        // rebuilds the map and factory empty.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; callers use getService instead.
        return null;
    }

    public static VideoChatService getService() {
        return instance;
    }


    /**
     * The UI listener is replaced on every call, but login happens only while the factory has not
     * yet registered its listener. A null user skips the login.
     */
    public void setVideoChatListener(QBUser currentUser, OnVideoChatServiceListener videoChatListener) {
        this.videoChatServiceListener = videoChatListener;
        if (!videoChatFactory.isAddedMsgListener()) {
            Log.d(TAG, "setVideoChatListener");
            if (currentUser != null) {
                videoChatFactory.login(currentUser);
            }
        } else {
            Log.d(TAG, "HasAlreadyAddedVideoChatListener");
        }

    }

    /**
     * Does nothing if a chat with this opponent is already stored. An outgoing call is not stored
     * until it is accepted, so calling again while ringing starts a new session whose timer
     * replaces the old one.
     */
    public void callUser(QBUser user,CallType callType, HashMap<String, String> userInfo) {
        Set<String> keys = videoChatsHashMap.keySet();
        for (String key : keys) {
            VideoChat videoChat = videoChatsHashMap.get(key);
            if (videoChat.getVideoChatConfig().getOpponentId() == user.getId().intValue()) {
                return;
            }

        }
        Log.d(TAG, "CALLLLLLLING");
        videoChatFactory.createVideoChat(user.getId(), callType,  userInfo);
    }

    public void startVideoChat(OnVideoChatServiceListener videoChatListener) {
        this.videoChatServiceListener = videoChatListener;
        Log.d(TAG, "startVideoChat");
    }

    /**
     * The session id must be in the map.
     */
    public void startVideoChat( VideoChatConfig videoChatConfig) {
        Log.d(TAG, "START_VIDEO_CHAT");
        videoChatsHashMap.get(videoChatConfig.getSessionId()).startVideoChat();

    }

    /**
     * An unknown session id does nothing. Otherwise the speaking flag is cleared so that new
     * incoming calls can ring again.
     */
    public void finishVideoChat(String sessionId) {
        Log.d(TAG, "finishVideoChatVideoChatService");
        VideoChat videoChat = videoChatsHashMap.get(sessionId);
        if (videoChat != null) {
            videoChatFactory.setSpeaking(false);
            videoChatsHashMap.remove(sessionId);
            videoChat.finishVideoChat();
        }
    }

    /**
     * Sends the same frame to every stored chat. If the map changes mid-loop, the exception is
     * caught and the rest of that frame is dropped.
     */
    public void sendVideoData(byte[] data) {
        try {
            Set<String> keys = videoChatsHashMap.keySet();
            for (String key : keys) {
                Log.d("SENDVIDEO", key);
                videoChatsHashMap.get(key).sendVideoData(data);
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // getService returns null from this point.
        instance = null;
        videoChatFactory.removeMsgListener();
        for (VideoChat videoChat : videoChatsHashMap.values()) {
            videoChat.finishVideoChat();
        }
        videoChatsHashMap = null;
        Log.d("onDestory", "service onDestroyCall");
        super.onDestroy();
    }

    /**
     * Entries are stored on ON_CALLING for an incoming call and on ON_CHAT_INITIALIZED for an
     * accepted outgoing call, and both are wired to videoChatListener. On reject or no answer the
     * factory passes a VideoChat without a config, so removal happens only when a config exists.
     */
    VideoChatFactoryListener videoChatFactoryListener = new VideoChatFactoryListener() {
        @Override
        public void onVideoChatCreated(VideoChat videoChat, CallState callState) {
            switch (callState){

                case ON_CALLING:
                    videoChatsHashMap.put(videoChat.getVideoChatConfig().getSessionId(), videoChat);
                    videoChat.setVideoChatListener(videoChatListener);
                    break;

                case ON_CHAT_INITIALIZED:
                    videoChatsHashMap.put(videoChat.getVideoChatConfig().getSessionId(), videoChat);
                    videoChat.setVideoChatListener(videoChatListener);
                    break;

                case ON_REJECTED_BY_USER:
                case ON_DID_NOT_ANSWERED:
                    videoChatFactory.setSpeaking(false);
                    if (videoChat.getVideoChatConfig() != null){
                        videoChatsHashMap.remove(videoChat.getVideoChatConfig().getSessionId());
                    }

                    break;

            }

            // Every state reaches the UI, with a null config for reject and no answer, so
            // videoChatServiceListener must be set before any call message arrives.
            videoChatServiceListener.runOnVideoChatStateChangeUI(callState, videoChat.getVideoChatConfig());
            Log.d(TAG,"onVideoChatCreated");

        }
    };

    OnVideoChatListener videoChatListener = new OnVideoChatListener() {
        @Override
        public void onProgress(boolean progress) {

            if (videoChatViewListener != null) {
                videoChatViewListener.runOnProgressUI(false);
            }
        }

        @Override
        public void onReceivedVideo(byte[] data) {
            if (videoChatViewListener != null) {
                Log.d("onReceivedVideo1", "onReceivedVideo");
                videoChatViewListener.onReceiveData(data);
            }
        }

        // ON_CALL_START sets speaking, which makes the factory reject further incoming calls.
        // ON_CALL_END clears it and drops the session.
        @Override
        public void runOnCallStateChangeUiThread(CallState callState, VideoChatConfig videoChatConfig) {

            switch (callState){
                case ON_CALL_START:
                    videoChatFactory.setSpeaking(true);
                    break;

                case ON_CALL_END:
                    videoChatFactory.setSpeaking(false);
                    videoChatsHashMap.remove(videoChatConfig.getSessionId());
                    break;
            }

            videoChatServiceListener.runOnVideoChatStateChangeUI(callState, videoChatConfig);

        }


    };


    /**
     * The UI is told about the state before the chat accepts, and the session must be in the map.
     */
    public void acceptCall(VideoChatConfig videoChatConfig) {
        videoChatServiceListener.runOnVideoChatStateChangeUI(CallState.ON_CHAT_INITIALIZED, videoChatConfig);
        videoChatsHashMap.get(videoChatConfig.getSessionId()).acceptCall();
    }

    /**
     * The chat sends its reject first, and then the entry is dropped.
     */
    public void rejectCall(VideoChatConfig videoChatConfig) {
        videoChatsHashMap.get(videoChatConfig.getSessionId()).rejectCall();
        videoChatsHashMap.remove(videoChatConfig.getSessionId());
    }


    public void releaseVideoChatView() {
        videoChatViewListener = null;
    }

    /**
     * Acts only when the session id is stored; otherwise nothing happens.
     */
    public void sendRealData(String sessionId) {
        Set<String> keys = videoChatsHashMap.keySet();
        for (String key : keys) {
            if (key.equals(sessionId)) {
                videoChatsHashMap.get(sessionId).sendRealData();
                Log.d(TAG, "sendRealData");
                break;
            }
        }
    }

    public void setVideoChatViewListener(VideoChatViewListener videoChatViewListener) {
        this.videoChatViewListener = videoChatViewListener;
    }

    /**
     * Keeps only the chosen session and finishes every other one. Removal goes through the
     * iterator so the loop can go on. For example, with sessions A and B stored, calling it with A
     * finishes and removes B, then starts A and marks the factory as speaking.
     */
    public void startVideoChatWith(String opponentSessionId) {
        Iterator<String> keys = videoChatsHashMap.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equals(opponentSessionId)) {
                videoChatsHashMap.get(opponentSessionId).startVideoChat();
                videoChatFactory.setSpeaking(true);
                Log.d(TAG, "startVideoChatWith");
            } else {
                videoChatsHashMap.get(key).finishVideoChat();
                keys.remove();
            }
        }
    }

    public int getVideoChatListSize() {
        return videoChatsHashMap.size();
    }



    /**
     * Returns the config of whichever entry the HashMap iterates first. An empty map gives a new
     * default config instead of null.
     */
    public VideoChatConfig getActiveVideoChatConfig() {
        VideoChatConfig videoChatConfig;

        if (videoChatsHashMap.size() != 0){
            VideoChat videoChat = videoChatsHashMap.values().iterator().next();
            videoChatConfig = videoChat.getVideoChatConfig();
        } else {
            videoChatConfig = new VideoChatConfig();
        }

        return videoChatConfig;
    }

    /**
     * A linear scan by opponent id, which the factory uses to reject or ignore calls from someone
     * already stored.
     */
    public boolean isExist(int receivedOpponentId) {
        Set<String> keys = videoChatsHashMap.keySet();
        for (String key : keys) {
            VideoChat videoChat = videoChatsHashMap.get(key);
            int opponentId = videoChat.getVideoChatConfig().getOpponentId();
            if (receivedOpponentId == opponentId) {
                Log.d("isExist() return=>", "true");
                return true;
            }
        }
        Log.d("isExist() return=>", "false");
        return false;
    }

    public boolean isSpeaking() {
        return this.videoChatFactory.isSpeaking();
    }

    public void setProcessCameraViewThread(CameraView.ProcessCameraViewThread processCameraViewThread) {
        this.processCameraViewThread = processCameraViewThread;
    }

    public void setVideoChatCamera(Camera videoChatCamera) {
        this.videoChatCamera = videoChatCamera;
    }
}
