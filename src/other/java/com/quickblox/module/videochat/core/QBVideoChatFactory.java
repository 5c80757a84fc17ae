/*
 * Handles call signalling over the chat connection: login registers a message listener with the
 * chat wrapper, and incoming call, accept, reject and cancel messages become VideoChatConfig
 * objects reported to the listener as call states. createVideoChat builds a config with a new
 * session id and starts a timer that resends the call message every 3 seconds. The timer stops
 * when an accept or reject arrives, when stopCalling or removeMsgListener is called, or when the
 * retry count runs out, which reports an unanswered call. isSpeaking, set from outside, suppresses
 * notices of new incoming calls.
 */
package com.quickblox.module.videochat.core;

import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.chat.QBChatWrapper;
import com.quickblox.module.chat.listeners.ChatMessageListener;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.videochat.core.service.QBVideoChatService;
import com.quickblox.module.videochat.model.definition.VideoChatConstants;
import com.quickblox.module.videochat.model.listeners.OnQBVideoChatListener;
import com.quickblox.module.videochat.model.objects.CallState;
import com.quickblox.module.videochat.model.objects.CallType;
import com.quickblox.module.videochat.model.objects.VideoChatConfig;
import com.quickblox.module.videochat.model.utils.Debugger;
import com.quickblox.module.videochat.model.utils.VideoChatUtils;
import com.quickblox.module.videochat.model.utils.XMPPSender;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.packet.Message;

public class QBVideoChatFactory {

    /**
     * Counts down once per resend of the call message and is reset when a call starts or runs out.
     */
    private int callCount = VideoChatConstants.DEFAULT_CALL_COUNT;
    private OnQBVideoChatListener qbVideoChatListener;
    private boolean isSpeaking;
    /**
     * Becomes true once the message listener has been handed to the chat wrapper.
     */
    private boolean isAddedMsgListener;
    private Timer timer;

    public QBVideoChatFactory(OnQBVideoChatListener qbVideoChatListener) {
        this.qbVideoChatListener = qbVideoChatListener;
    }

    public void setQbVideoChatListener(OnQBVideoChatListener qbVideoChatListener) {
        this.qbVideoChatListener = qbVideoChatListener;
    }

    public boolean isSpeaking() {
        return isSpeaking;
    }

    public void setSpeaking(boolean isSpeaking) {
        Debugger.logConnection("SetSpeaking=" + isSpeaking);
            this.isSpeaking = isSpeaking;
    }

    public void login(final QBUser currentUser) {
        // When not yet logged in, the listener is registered only after login succeeds; on a login
        // error nothing is registered and no error is reported.
        if (!QBChatService.getInstance().isLoggedIn()) {
            QBChatService.getInstance().loginWithUser(currentUser, new QBEntityCallbackImpl() {

                @Override
                public void onSuccess() {
                    isAddedMsgListener = true;
                    QBChatWrapper.getInstance().initChat(qbVideoChatMessageListener);
                }

                @Override
                public void onError(List errors) {
                }
            });
        } else {
            isAddedMsgListener = true;
            QBChatWrapper.getInstance().initChat(qbVideoChatMessageListener);
        }
    }

    public VideoChatConfig createVideoChat (int opponentId, CallType callType, HashMap<String, String> extraParams) {
        VideoChatConfig videoChatConfig = new VideoChatConfig();

        videoChatConfig.setSessionId(VideoChatUtils.generateSessionId());
        videoChatConfig.setCallType(callType);
        videoChatConfig.setOpponentId(opponentId);
        videoChatConfig.setExtraParams(extraParams);

        startCalling(videoChatConfig);

        return videoChatConfig;
    }

    /**
     * accept lets only the four call message types through, and processMessage sends each to its
     * handler.
     */
    private ChatMessageListener qbVideoChatMessageListener = new ChatMessageListener() {
        @Override
        public void processMessage(Message message) {
            switch (message.getType()) {
                case qbvideochat_call:
                    processCallingMessage(message);
                    break;
                case qbvideochat_acceptCall:
                    processAcceptCallMessage(message);
                    break;
                case qbvideochat_rejectCall:
                    processRejectCallMessage(message);
                    break;
                case qbvideochat_cancelCall:
                    processCancelCall(message);
                    break;
            }
        }

        @Override
        public boolean accept(Message.Type messageType) {
            switch (messageType) {
                case qbvideochat_call:
                case qbvideochat_acceptCall:
                case qbvideochat_rejectCall:
                case qbvideochat_cancelCall:
                    return true;
                default:
                    return false;
            }
        }
    };

    private void processCancelCall(Message cancelCallMessage) {
        Debugger.logConnection("user cancelVideoCall");
        // A cancel reaches the side that was being called, so the config is built with isCaller
        // false.
        VideoChatConfig videoChatConfig = getVideoChatConfig(cancelCallMessage, false);
        qbVideoChatListener.runOnVideoChatStateChangeUI(CallState.ON_CANCELED_CALL, videoChatConfig);
    }

    private void processCallingMessage(Message callingMessage) {
        VideoChatConfig videoChatConfig = getVideoChatConfig(callingMessage,false);
        boolean isExist = QBVideoChatService.getService().isExist(videoChatConfig.getSessionId());

        // Calls whose session the service already knows, or that arrive while speaking, are
        // dropped with no reply.
        if (!isExist && !isSpeaking) {
            Debugger.logConnection("CALLING: opponentId=" + videoChatConfig.getOpponentId() + ", sessionID= " + videoChatConfig.getSessionId());
            qbVideoChatListener.runOnVideoChatStateChangeUI(CallState.ON_CALLING, videoChatConfig);
        }
    }

    private void processAcceptCallMessage(Message acceptCallMessage) {
        stopTimer();
        // Accept and reject reach the side that placed the call, so isCaller is true, and
        // resending stops first.
        VideoChatConfig videoChatConfig = getVideoChatConfig(acceptCallMessage,true);

        Debugger.logConnection("ACCEPTED_CALL: opponentId=" + videoChatConfig.getOpponentId() + ", sessionID= " + videoChatConfig.getSessionId());
        qbVideoChatListener.runOnVideoChatStateChangeUI(CallState.ON_ACCEPT_BY_USER, videoChatConfig);

    }

    private void processRejectCallMessage(Message rejectCallMessage) {
        stopTimer();

        VideoChatConfig videoChatConfig = getVideoChatConfig(rejectCallMessage,true);

        Debugger.logConnection("REJECT_CALL" + ": opponentId=" + videoChatConfig.getOpponentId()
                + ", sessionID= " + videoChatConfig.getSessionId());
        qbVideoChatListener.runOnVideoChatStateChangeUI(CallState.ON_REJECTED_BY_USER, videoChatConfig);
    }

    /**
     * The session id comes from the message, the opponent id from the sender address, and the
     * extra params from the first extension's XML; a message without extensions or without a
     * callType entry throws here.
     */
    private VideoChatConfig getVideoChatConfig(Message videoChatMessage,boolean isCaller) {
        String receivedSessionID = VideoChatUtils.getSessionID(videoChatMessage);

        int opponentId = VideoChatUtils.getSenderId(videoChatMessage.getFrom());

        HashMap <String, String> extraParams = VideoChatUtils.getExtraParams(
                videoChatMessage.getExtensions().iterator().next().toXML().toString());

        return new VideoChatConfig(receivedSessionID,opponentId,isCaller,extraParams.get("callType").toString(), extraParams);
    }

    private void startCalling(final VideoChatConfig videoChatConfig) {
        // A call still being repeated stops, and each call starts with the full count.
        stopTimer();
        callCount = VideoChatConstants.DEFAULT_CALL_COUNT;
        timer = new Timer();

        // Example with a count of 3: runs at 0, 3 and 6 seconds send the call message three times,
        // and the third run, reaching 0, also reports the unanswered state and stops the timer.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                callCount--;

                if(callCount <= 0){
                    stopTimer();
                    if (qbVideoChatListener != null) {
                        // The listener receives an empty config here, not the config of the call.
                        qbVideoChatListener.runOnVideoChatStateChangeUI(CallState.ON_DID_NOT_ANSWERED, new VideoChatConfig());
                    }
                    callCount = VideoChatConstants.DEFAULT_CALL_COUNT;
                }

                XMPPSender.sendCallMsg(videoChatConfig);
            }
        }, 0, 3000);
    }


    /**
     * A cancelled Timer cannot schedule again, so it is dropped and startCalling creates a new
     * one.
     */
    private void stopTimer() {
        if (timer != null) {
            Debugger.logConnection("stopTimer");
            timer.cancel();
            timer = null;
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
        QBChatWrapper.getInstance().removeChatMessageListener(qbVideoChatMessageListener);
    }

    public void stopCalling(VideoChatConfig videoChatConfig) {
        // Resending stops before the cancel message goes out, so no call message follows the
        // cancel.
        stopTimer();
        XMPPSender.sendCancelCallMsg(videoChatConfig);
    }
}
