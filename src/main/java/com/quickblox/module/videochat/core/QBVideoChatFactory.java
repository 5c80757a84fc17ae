/*
 * Handles call setup before a call session is running. An outgoing invitation gets a fresh session
 * id and is resent by a Timer until an accept or reject arrives, stopCalling() is called, or the
 * send count runs out. Incoming call, accept and reject messages reach qbVideoChatMessageListener
 * once login() has registered it. Each is turned into a VideoChatConfig from its first extension
 * and passed to the UI listener as a CallState. Incoming calls are ignored while isSpeaking is
 * set, or when QBVideoChatService already holds their session.
 */
package com.quickblox.module.videochat.core;

import android.text.TextUtils;

import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.chat.listeners.ChatMessageListener;
import com.quickblox.module.chat.listeners.LoginListener;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.videochat.model.definition.VideoChatConstants;
import com.quickblox.module.videochat.model.listeners.OnQBVideoChatListener;
import com.quickblox.module.videochat.model.objects.CallState;
import com.quickblox.module.videochat.model.objects.CallType;
import com.quickblox.module.videochat.model.objects.VideoChatConfig;
import com.quickblox.module.videochat.model.utils.Debugger;
import com.quickblox.module.videochat.model.utils.VideoChatUtils;
import com.quickblox.module.videochat.model.utils.XMPPMessagesGenerator;
import com.quickblox.module.videochat.model.utils.XMPPSender;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;

public class QBVideoChatFactory {

    private OnQBVideoChatListener qbVideoChatListener;

    /**
     * Set only from outside through setSpeaking(). While it is true, every incoming call message
     * is ignored.
     */
    private boolean isSpeaking;
    private boolean isAddedMsgListener;
    /**
     * Non-null only while an outgoing call is being resent. removeMsgListener() uses this to
     * detect a call still ringing.
     */
    private Timer timer;

    /**
     * Number of call sends left before the call counts as unanswered. It is reset to 10 when each
     * call starts.
     */
    private int callCount = VideoChatConstants.DEFAULT_CALL_COUNT;
    /**
     * callingSessionId and callingOpponentId are set by startCalling() and cleared by
     * stopCalling(). processCallingMessage() also overwrites callingOpponentId with an incoming
     * caller's id but leaves the session id alone.
     */
    private String callingSessionId;
    private int callingOpponentId;

    public QBVideoChatFactory(OnQBVideoChatListener qbVideoChatListener) {
        this.qbVideoChatListener = qbVideoChatListener;
    }

    public void setQbVideoChatListener(OnQBVideoChatListener qbVideoChatListener){
        this.qbVideoChatListener = qbVideoChatListener;
    }

    public boolean isSpeaking() {
        return isSpeaking;
    }

    public void setSpeaking(boolean speaking) {
        Debugger.logConnection("SetSpeaking=" + speaking);
        isSpeaking = speaking;
    }

    public void login(QBUser user){
        if(!QBChatService.getInstance().isLoggedIn()){
            // The listener is added only on success. After a login error nothing is registered and
            // isAddedMsgListener stays false.
            QBChatService.getInstance().loginWithUser(user, new LoginListener() {
                @Override
                public void onLoginSuccess() {
                    isAddedMsgListener = true;
                    QBChatService.getInstance().addChatMessageListener(qbVideoChatMessageListener);
                }

                @Override
                public void onLoginError() {
                }
            });
        } else {
            isAddedMsgListener = true;
            QBChatService.getInstance().addChatMessageListener(qbVideoChatMessageListener);
        }
    }

    public void createVideoChat(int opponentId, CallType callType,HashMap<String, String> extraParams){
        // Each call gets a new session id. The same built message is then resent unchanged by
        // startCalling().
        String sessionId = VideoChatUtils.generateSessionId();
        Message callMessage = XMPPMessagesGenerator.getCallMsg(extraParams, callType, sessionId);
        startCalling(callMessage,sessionId,opponentId);
    }

    private ChatMessageListener qbVideoChatMessageListener = new ChatMessageListener() {
        @Override
        public void processMessage(Message msg) {
            switch (msg.getType()) {
                case qbvideochat_call:
                    processCallingMessage(msg);
                    break;
                case qbvideochat_acceptCall:
                    processAcceptCallMessage(msg);
                    break;
                case qbvideochat_rejectCall:
                    processRejectCallMessage(msg);
                    break;
            }
        }

        @Override
        public boolean accept(Message.Type type) {
            switch (type) {
                case qbvideochat_call:
                case qbvideochat_acceptCall:
                case qbvideochat_rejectCall:
                    return true;
                default:
                    return false;
            }
        }
    };

    /*
    Incoming messages
     */


    private void processCallingMessage(Message msg) {
        // false builds a callee config, which getVideoChatConfig() rejects when "callType" is
        // missing.
        VideoChatConfig videoChatConfig = getVideoChatConfig(msg, false);
        if (videoChatConfig == null) {
            return;
        }
        boolean sessionExists = QBVideoChatService.getService().isExist(videoChatConfig.getSessionId());
        // A call for a session the service already holds is ignored, and so is any call while
        // isSpeaking is true.
        if(sessionExists || isSpeaking){
            return;
        }
        callingOpponentId = videoChatConfig.getOpponentId();
        Debugger.logConnection("CALLING: opponentId=" + videoChatConfig.getOpponentId() +
                ", sessionID= " + videoChatConfig.getSessionId());
        qbVideoChatListener.runOnVideoChatStateChangeUI(CallState.ON_CALLING, videoChatConfig);
    }

    private void processAcceptCallMessage(Message msg) {
        // Any accept stops resending, whatever its session id and even if it cannot be parsed
        // below; processRejectCallMessage() does the same.
        stopTimer();
        VideoChatConfig videoChatConfig = getVideoChatConfig(msg, true);
        if (videoChatConfig == null) {
            return;
        }
        Debugger.logConnection("ACCEPTED_CALL: opponentId=" + videoChatConfig.getOpponentId() +
                ", sessionID= " + videoChatConfig.getSessionId());
        qbVideoChatListener.runOnVideoChatStateChangeUI(CallState.ON_ACCEPT_BY_USER, videoChatConfig);
    }

    private void processRejectCallMessage(Message msg) {
        stopTimer();
        VideoChatConfig videoChatConfig = getVideoChatConfig(msg, true);
        if (videoChatConfig == null) {
            return;
        }
        Debugger.logConnection("REJECT_CALL: opponentId=" + videoChatConfig.getOpponentId() +
                ", sessionID= " + videoChatConfig.getSessionId());
        qbVideoChatListener.runOnVideoChatStateChangeUI(CallState.ON_REJECTED_BY_USER, videoChatConfig);
    }

    /**
     * Only the first extension is read. It returns null when there are no extensions, the first is
     * not a PacketExtension, or an incoming call lacks "callType". Replies may lack it: a reject
     * carries only the session id, and its config then reads the type as AUDIO.
     */
    private VideoChatConfig getVideoChatConfig(Message videoChatMessage, boolean isCaller){
        String receivedSessionID = VideoChatUtils.getSessionID(videoChatMessage);
        int opponentId = VideoChatUtils.getSenderId(videoChatMessage.getFrom());
        if (videoChatMessage.getExtensions() == null) {
            return null;
        }
        Iterator<?> extensions = videoChatMessage.getExtensions().iterator();
        if (!extensions.hasNext()) {
            return null;
        }
        Object extension = extensions.next();
        if (!(extension instanceof PacketExtension)) {
            return null;
        }
        HashMap<String, String> extraParams = VideoChatUtils.getExtraParams(((PacketExtension) extension).toXML().toString());
        // && binds tighter than ||, so this means extraParams is null, or (callee and no call
        // type). A caller-side reply without a type passes, and String.valueOf then gives the text
        // "null".
        if (extraParams == null || !isCaller && extraParams.get(VideoChatConstants.CALL_TYPE) == null) {
            return null;
        }

        return new VideoChatConfig(receivedSessionID, opponentId, isCaller, String.valueOf(extraParams.get(VideoChatConstants.CALL_TYPE)), extraParams);
    }

    /**
     * The call message is sent at once and then every 3000 ms. A call still ringing is sent no
     * more.
     */
    private void startCalling(final Message message, String sessionId, final int opponentId){
        // Stopping any earlier timer first means a new call replaces a ringing one, so at most one
        // resend timer runs.
        stopTimer();
        callingOpponentId = opponentId;
        callingSessionId = sessionId;
        callCount = VideoChatConstants.DEFAULT_CALL_COUNT;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The count drops before each send and the send follows even on the last run. The
                // message therefore goes out DEFAULT_CALL_COUNT times in all; a count of 4 gives
                // sends at 0, 3, 6 and 9 s, with the no-answer report just before the fourth.
                callCount--;
                if (callCount <= 0) {
                    stopTimer();
                    // callingSessionId is kept here, so a later stopCalling() still sends a reject
                    // for this session.
                    qbVideoChatListener.runOnVideoChatStateChangeUI(CallState.ON_DID_NOT_ANSWERED, new VideoChatConfig());
                    callCount = VideoChatConstants.DEFAULT_CALL_COUNT;
                }
                XMPPSender.sendXMPPMsg(message, opponentId);
            }
        }, 0, 3000L);
    }

    private void stopTimer(){
        // Safe to call repeatedly: a second call finds timer null and does nothing.
        if (timer != null) {
            Debugger.logConnection("stopTimer");
            timer.cancel();
            timer = null;
        }
    }

    public boolean isAddedMsgListener(){
        return isAddedMsgListener;
    }

    /**
     * Stops a call still ringing, as stopCalling() does, and removes the message listener that
     * login() added.
     */
    public void removeMsgListener(){
        if (timer != null) {
            stopCalling();
        }
        isAddedMsgListener = false;
        QBChatService.getInstance().removeChatMessageListener(qbVideoChatMessageListener);
    }

    public void stopCalling(){
        stopTimer();
        // TextUtils.isEmpty is true for null and "", so before any call, or after a previous
        // stopCalling(), nothing is sent.
        if(TextUtils.isEmpty(callingSessionId)){
            return;
        }
        // A caller uses the reject message to cancel its own invitation, addressed with the stored
        // session and opponent.
        XMPPSender.sendXMPPMsg(XMPPMessagesGenerator.getRejectCallMsg(callingSessionId),callingOpponentId);
        callingSessionId="";
        callingOpponentId=0;
    }
}
