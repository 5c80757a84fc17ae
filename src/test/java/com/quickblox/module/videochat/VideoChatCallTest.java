package com.quickblox.module.videochat;

import static org.junit.Assert.assertEquals;

import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.videochat.core.QBVideoChatService;
import com.quickblox.module.videochat.model.objects.CallState;
import com.quickblox.module.videochat.model.objects.CallType;
import com.quickblox.module.videochat.model.objects.VideoChatConfig;
import com.quickblox.module.videochat.model.utils.VideoChatUtils;
import com.quickblox.module.videochat.model.utils.XMPPMessagesGenerator;

import java.util.HashMap;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Message.Type;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class VideoChatCallTest {

    private static final int ME = 5;
    private static final int PEER = 6;

    @Test
    public void callAcceptRejectStopAndNoAnswer() throws Exception {
        RecordingListener listener = new RecordingListener();
        ServiceController<QBVideoChatService> controller = listener.startLoggedIn(ME);
        QBVideoChatService service = controller.get();
        try (Peer peer = new Peer(PEER)) {
            // An outgoing call is answered: the caller sees ON_ACCEPT_BY_USER for its session.
            service.callUser(new QBUser(PEER), CallType.VIDEO, null);
            Message call = peer.await(Type.qbvideochat_call, null);
            String session = VideoChatUtils.getSessionID(call);
            HashMap<String, String> params = VideoChatUtils.getExtraParams(call.getExtensions().iterator().next().toXML());
            assertEquals("3", params.get("callType"));
            peer.send(XMPPMessagesGenerator.getAcceptCallMsg(params, session), ME);
            VideoChatConfig answer = listener.await(CallState.ON_ACCEPT_BY_USER, session);
            assertEquals(PEER, answer.getOpponentId());
            assertEquals(CallType.VIDEO, answer.getCallType());

            // An outgoing call is rejected.
            peer.received.clear();
            service.callUser(new QBUser(PEER), CallType.VIDEO_AUDIO, null);
            session = VideoChatUtils.getSessionID(peer.await(Type.qbvideochat_call, null));
            peer.send(XMPPMessagesGenerator.getRejectCallMsg(session), ME);
            assertEquals(session, listener.await(CallState.ON_REJECTED_BY_USER, session).getSessionId());

            // stopCalling ends the calling with a reject for the outstanding session.
            peer.received.clear();
            service.callUser(new QBUser(PEER), CallType.VIDEO_AUDIO, null);
            session = VideoChatUtils.getSessionID(peer.await(Type.qbvideochat_call, null));
            service.stopCalling();
            peer.await(Type.qbvideochat_rejectCall, session);

            // A call nobody answers is sent 10 times, every 3 s, then ON_DID_NOT_ANSWERED; incoming
            // calls are handled meanwhile.
            peer.received.clear();
            service.callUser(new QBUser(PEER), CallType.VIDEO_AUDIO, null);
            String unanswered = VideoChatUtils.getSessionID(peer.await(Type.qbvideochat_call, null));

            String rejected = unanswered + "r";
            params.clear();
            params.put("note", "a & b < c");
            peer.send(XMPPMessagesGenerator.getCallMsg(params, CallType.AUDIO, rejected), ME);
            VideoChatConfig incoming = listener.await(CallState.ON_CALLING, rejected);
            assertEquals(PEER, incoming.getOpponentId());
            assertEquals(CallType.AUDIO, incoming.getCallType());
            assertEquals("a & b < c", incoming.getExtraParams().get("note"));
            service.rejectCall(incoming);
            peer.await(Type.qbvideochat_rejectCall, rejected);

            String accepted = unanswered + "a";
            peer.send(XMPPMessagesGenerator.getCallMsg(null, CallType.VIDEO_AUDIO, accepted), ME);
            service.acceptCall(listener.await(CallState.ON_CALLING, accepted));
            peer.await(Type.qbvideochat_acceptCall, accepted);
            service.finishVideoChat(accepted);
            peer.await(Type.qbvideochat_stopCall, accepted);

            listener.await(CallState.ON_DID_NOT_ANSWERED, null);
            RecordingListener.await("ten calls", () -> peer.count(Type.qbvideochat_call, unanswered) == 10);
            // No more sends, neither of this call nor of the answered, rejected and stopped ones.
            Thread.sleep(500);
            assertEquals(10, peer.count(Type.qbvideochat_call, null));
        } finally {
            RecordingListener.stop(controller);
        }
    }
}
