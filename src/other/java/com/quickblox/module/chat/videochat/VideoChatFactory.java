/*
 * Runs the call signalling for video chat over the chat connection. An outgoing call message is
 * re-sent every three seconds until an accept or reject message stops it or the count runs out.
 * Incoming call, accept and reject messages become new VideoChat objects or state reports. Every
 * outcome goes to the single VideoChatFactoryListener as a VideoChat plus a CallState. login must
 * run first, because it registers the message listener, either at once or after a successful chat
 * login. The speaking flag is set from outside, and while it is true any incoming call is
 * rejected.
 */
package com.quickblox.module.chat.videochat;

import android.util.Log;

import com.quickblox.module.chat.QBChat;
import com.quickblox.module.chat.listeners.ChatMessageListener;
import com.quickblox.module.chat.listeners.LoginListener;
import com.quickblox.module.chat.videochat.listeners.VideoChatFactoryListener;
import com.quickblox.module.chat.videochat.model.CallState;
import com.quickblox.module.chat.videochat.model.CallType;
import com.quickblox.module.chat.videochat.model.VideoChatConfig;
import com.quickblox.module.chat.videochat.utils.VideoChatUtils;
import com.quickblox.module.users.model.QBUser;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.packet.Message;

public class VideoChatFactory {
    private String TAG = VideoChatFactory.class.getCanonicalName();
    private Timer timer;
    /**
     * Ticks left before an unanswered call is given up. startCalling resets it to 10, so with the
     * 3-second period the message goes out at 0, 3, … 27 seconds, and the tenth tick also reports
     * no answer.
     */
    private int callCount = 10;
    private VideoChatFactoryListener listener;
    private boolean isSpeaking;
    /**
     * Becomes true once the message listener is registered; the service reads it so that it logs
     * in only once. After a failed login it stays false.
     */
    private boolean isAddedMsgListener;

    public VideoChatFactory(VideoChatFactoryListener factoryListener) {
        listener = factoryListener;
    }

    public boolean isSpeaking() {
        return isSpeaking;
    }

    public void setSpeaking(boolean speaking) {
        isSpeaking = speaking;
    }

    /**
     * Skips the login when the chat is already connected, but registers messageListener on both
     * paths.
     */
    public void login(QBUser currentUser) {
        if (!QBChat.getInstance().isLoggedIn()) {
            QBChat.getInstance().loginWithUser(currentUser, new LoginListener() {
                @Override
                public void onLoginSuccess() {
                    Log.d(TAG, "addChatMessageListenerFactory");
                    isAddedMsgListener = true;
                    QBChat.getInstance().addChatMessageListener(messageListener);

                }

                // The flag stays false here, so a later call to the service's setVideoChatListener
                // tries to log in again.
                @Override
                public void onLoginError() {

                }
            });
        } else {
            isAddedMsgListener = true;
            Log.d(TAG, "addChatMessageListenerFactory");
            QBChat.getInstance().addChatMessageListener(messageListener);
        }

    }

    /**
     * Builds a call message with a fresh session id and starts repeating it. The opponent's accept
     * reply carries a session id that processMessage reads back.
     */
    public void createVideoChat(int opponentId, CallType callType, HashMap<String, String> userInfo) {

        Message callMessage = VideoChatUtils.getCallMsg(userInfo, callType, VideoChatUtils.generateSessionId());
        startCalling(callMessage, opponentId);
    }

    private ChatMessageListener messageListener = new ChatMessageListener() {


        @Override
        public void processMessage(Message message) {
            String receivedSessionID = VideoChatUtils.getSessionID(message);
            int opponentId = VideoChatUtils.getSenderId(message.getFrom());

            // The opponent id comes from the sender address, so a reject reply goes back to
            // whoever called.
            switch (message.getType()) {
                // -------> The interlocutor is calling you
                case qbvideochat_call:
                    // An incoming call rings only if no chat with that sender is stored and no
                    // call is in progress. Otherwise a reject message with the same session id
                    // goes back. For example, a second call from user 5 while user 5's chat is
                    // still stored is rejected.
                    if (!VideoChatService.getService().isExist(VideoChatUtils.getSenderId(message.getFrom())) && !isSpeaking) {
                        Log.d(TAG, "CALLING=" + opponentId + ", sessionID= " + receivedSessionID);
                        createVideoChat(receivedSessionID, opponentId, false, CallState.ON_CALLING);
                        // you decline the call because you are busy now
                    } else {
                        Log.d(TAG, "REJECT CALL=" + opponentId + ", sessionID= " + receivedSessionID);
                        sendXMPPMsg(VideoChatUtils.getRejectCallMsg(receivedSessionID), opponentId);
                    }
                    break;
                // -------> The interlocutor has accepted your call
                case qbvideochat_acceptCall:
                    Log.d(TAG, "ACCEPTED_CALL=" + opponentId + ", sessionID= " + receivedSessionID);
                    // Because the call message repeats, later duplicate accepts are ignored once
                    // the chat exists, and the timer is stopped only on the first one.
                    if (!VideoChatService.getService().isExist(VideoChatUtils.getSenderId(message.getFrom()))) {
                        createVideoChat(VideoChatUtils.getSessionID(message), VideoChatUtils.getSenderId(message.getFrom()), true, CallState.ON_CHAT_INITIALIZED);
                        // Stop message every timer
                        stopTimer();
                    }
                    break;
                // -------> The interlocutor has refused your call
                case qbvideochat_rejectCall:
                    Log.d(TAG, "qbvideochat_rejectCall");
                    // Stop repeating the call message
                    stopTimer();
                    // The reported VideoChat has no config, which the service's listener checks
                    // before removing anything.
                    listener.onVideoChatCreated(new VideoChat(), CallState.ON_REJECTED_BY_USER);
                    break;
                default:
                    break;
            }
        }

        @Override
        public boolean accept(Message.Type messageType) {
            Log.d(TAG, "messageType==" + messageType.toString());
            switch (messageType) {
                case qbvideochat_call:
                case qbvideochat_acceptCall:
                case qbvideochat_rejectCall:
                    Log.d(TAG, "return true");
                    return true;
                default:
                    Log.d(TAG, "return false2");
                    return false;
            }
        }
    };

    /**
     * isCaller is true on the side whose call was accepted and false on the side being called.
     */
    private void createVideoChat(String sessionID, int opponentId, boolean isCaller, CallState callState) {
        Log.d("createVideoChat", String.valueOf(VideoChatService.getService().getVideoChatListSize()));
        VideoChat videoChat = new VideoChat(new VideoChatConfig(sessionID, opponentId, isCaller));

        listener.onVideoChatCreated(videoChat, callState);
        Log.d(TAG, "createVideoChatFactory");

    }

    private void startCalling(final Message message, final int opponentId) {
        // A call still being repeated stops, and each call starts with the full count.
        stopTimer();
        callCount = 10;
        timer = new Timer();
        final long delay = 3 * 1000;
        TimerTask task = new TimerTask() {
            @Override
            public void run() {

                callCount--;
                // On the tenth tick the timer is cancelled and no answer is reported, yet the
                // message below is still sent once more on this tick.
                if (callCount <= 0) {
                    stopTimer();
                    listener.onVideoChatCreated(new VideoChat(), CallState.ON_DID_NOT_ANSWERED);
                    callCount = 10;

                }
                sendXMPPMsg(message, opponentId);
            }
        };
        // The first run is immediate, and each run happens on the Timer's own thread, so listener
        // callbacks from a tick arrive off the main thread.
        timer.schedule(task, 0, delay);
    }

    private void stopTimer() {
        if (timer != null) {
            Log.d(TAG, "stopTimer");
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Send failures are printed and swallowed, so an exception never escapes the TimerTask and the
     * timer keeps ticking.
     */
    private void sendXMPPMsg(Message msg, int opponentId) {
        try {
            QBChat.getInstance().sendMessage(opponentId, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isAddedMsgListener() {
        return isAddedMsgListener;
    }

    /**
     * The service calls this when it is destroyed: repeating stops and call messages no longer
     * reach the factory.
     */
    public void removeMsgListener() {
        stopTimer();
        QBChat.getInstance().removeChatMessageListener(messageListener);
    }
}
