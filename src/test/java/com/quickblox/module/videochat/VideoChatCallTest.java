/*
 * Robolectric tests of the call signaling between the service, logged in as user 5, and a raw peer
 * connection of user 6. They cover outgoing calls that are accepted, rejected, replaced, stopped
 * or left unanswered and repeated, and incoming calls that are rejected, accepted, started and
 * finished. They also set the listener again, destroy and re-create the service, and check that a
 * VideoChatConfig survives a Parcel. Peer collects the messages it receives and RecordingListener
 * the reported states, and both wait with timeouts.
 */
package com.quickblox.module.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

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

    /**
     * ME is the service's user and PEER the raw connection's user.
     */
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
            // The session id comes from the call itself, and every later message refers to it.
            Message call = peer.await(Type.qbvideochat_call, null);
            String session = VideoChatUtils.getSessionID(call);
            // Extra parameters are parsed from the XML of the call's first extension; a VIDEO call
            // carries callType "3".
            HashMap<String, String> params = VideoChatUtils.getExtraParams(call.getExtensions().iterator().next().toXML());
            assertEquals("3", params.get("callType"));
            // The accept is built from the call's own parameters and session, so the service can
            // match it to the call.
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

            // A call placed while another rings replaces it: the earlier one is sent no more.
            // stopCalling ends the calling with a reject for the outstanding session.
            peer.received.clear();
            service.callUser(new QBUser(PEER), CallType.VIDEO_AUDIO, null);
            String replaced = VideoChatUtils.getSessionID(peer.await(Type.qbvideochat_call, null));
            service.callUser(new QBUser(PEER), CallType.VIDEO_AUDIO, null);
            // At least three calls: the first, its replacement and one resend; the replaced
            // session must still appear only once.
            RecordingListener.await("a resend", () -> peer.count(Type.qbvideochat_call, null) >= 3);
            assertEquals(1, peer.count(Type.qbvideochat_call, replaced));
            // After the clear, index 0 is the replaced call and index 1 the replacing one, which
            // is still outstanding.
            session = VideoChatUtils.getSessionID(peer.received.get(1));
            service.stopCalling();
            peer.await(Type.qbvideochat_rejectCall, session);

            // A call nobody answers is sent 10 times, every 3 s, then ON_DID_NOT_ANSWERED; incoming
            // calls are handled meanwhile.
            peer.received.clear();
            service.callUser(new QBUser(PEER), CallType.VIDEO_AUDIO, null);
            String unanswered = VideoChatUtils.getSessionID(peer.await(Type.qbvideochat_call, null));

            // Incoming sessions are derived from the outgoing one by a suffix, so every session in
            // the run is distinct.
            String rejected = unanswered + "r";
            params.clear();
            // XML special characters in a parameter check that escaping on the way in is undone.
            params.put("note", "a & b < c");
            peer.send(XMPPMessagesGenerator.getCallMsg(params, CallType.AUDIO, rejected), ME);
            VideoChatConfig incoming = listener.await(CallState.ON_CALLING, rejected);
            assertEquals(PEER, incoming.getOpponentId());
            assertEquals(CallType.AUDIO, incoming.getCallType());
            assertEquals("a & b < c", incoming.getExtraParams().get("note"));
            // Rejecting must send a rejectCall for that session to the peer.
            service.rejectCall(incoming);
            peer.await(Type.qbvideochat_rejectCall, rejected);

            String accepted = unanswered + "a";
            peer.send(XMPPMessagesGenerator.getCallMsg(null, CallType.VIDEO_AUDIO, accepted), ME);
            VideoChatConfig chat = listener.await(CallState.ON_CALLING, accepted);
            service.acceptCall(chat);
            peer.await(Type.qbvideochat_acceptCall, accepted);
            // Starting one of two chats ends the other and drops it.
            peer.send(XMPPMessagesGenerator.getCallMsg(null, CallType.VIDEO_AUDIO, accepted + "2"), ME);
            service.acceptCall(listener.await(CallState.ON_CALLING, accepted + "2"));
            service.startVideoChatWith(chat);
            peer.await(Type.qbvideochat_stopCall, accepted + "2");
            assertFalse(service.isExist(accepted + "2"));
            service.finishVideoChat(accepted);
            peer.await(Type.qbvideochat_stopCall, accepted);

            // All this time the unanswered call kept repeating; a null session accepts any config
            // for this state.
            listener.await(CallState.ON_DID_NOT_ANSWERED, null);
            RecordingListener.await("ten calls", () -> peer.count(Type.qbvideochat_call, unanswered) == 10);
            // No more sends, neither of this call nor of the answered, rejected and stopped ones.
            Thread.sleep(500);
            // Counts every session since the clear: the incoming calls were sent by the peer and
            // are not counted, so only the ten repeats of the unanswered call remain.
            assertEquals(10, peer.count(Type.qbvideochat_call, null));
        } finally {
            // Runs even on failure, destroying the service and logging out for the next test.
            RecordingListener.stop(controller);
        }
    }

    @Test
    public void listenerSetAgainAndServiceDestroyedAndCreatedAgain() throws Exception {
        // This first listener only serves to log in; it is replaced below.
        ServiceController<QBVideoChatService> controller = new RecordingListener().startLoggedIn(ME);
        QBVideoChatService service = controller.get();
        try (Peer peer = new Peer(PEER)) {
            // A listener set again, as a new screen does, hears the next call.
            RecordingListener listener = new RecordingListener();
            service.setQBVideoChatListener(new QBUser(ME), listener);
            service.callUser(new QBUser(PEER), CallType.VIDEO_AUDIO, null);
            String ringing = VideoChatUtils.getSessionID(peer.await(Type.qbvideochat_call, null));
            peer.send(XMPPMessagesGenerator.getCallMsg(null, CallType.VIDEO_AUDIO, ringing + "c"), ME);
            service.acceptCall(listener.await(CallState.ON_CALLING, ringing + "c"));

            // Destroyed, the service ends its chat and the ringing call; created again, it hears
            // calls through its new listener alone.
            controller.destroy();
            // The new service is only created; its listener is set below with the same user.
            controller = RecordingListener.startService((byte) 0);
            // The destroyed service sent a reject for its ringing outgoing call and a stop for the
            // incoming chat it had accepted.
            peer.await(Type.qbvideochat_rejectCall, ringing);
            peer.await(Type.qbvideochat_stopCall, ringing + "c");
            RecordingListener next = new RecordingListener();
            controller.get().setQBVideoChatListener(new QBUser(ME), next);
            peer.send(XMPPMessagesGenerator.getCallMsg(null, CallType.VIDEO_AUDIO, ringing + "n"), ME);
            next.await(CallState.ON_CALLING, ringing + "n");
            // Once a later call is heard, every listener has had the earlier one.
            peer.send(XMPPMessagesGenerator.getCallMsg(null, CallType.VIDEO_AUDIO, ringing + "m"), ME);
            next.await(CallState.ON_CALLING, ringing + "m");
            // listener belonged to the destroyed service, so it must not have the call heard after
            // re-creation.
            assertTrue("the destroyed service heard a call", listener.configs.stream().noneMatch(c -> (ringing + "n").equals(c.getSessionId())));
        } finally {
            // controller now refers to the re-created service, so that one is destroyed.
            RecordingListener.stop(controller);
        }
    }

    @Test
    public void configKeepsItsFieldsThroughAParcel() {
        HashMap<String, String> params = new HashMap<>();
        params.put("note", "a & b");
        VideoChatConfig config = new VideoChatConfig("s", PEER, true, "3", params);
        config.setSuspendStream(true);
        config.setConnected(true);
        Parcel parcel = Parcel.obtain();
        config.writeToParcel(parcel, 0);
        // Rewinds the parcel to its start; reading would otherwise begin after the written data.
        parcel.setDataPosition(0);
        VideoChatConfig read = VideoChatConfig.CREATOR.createFromParcel(parcel);
        // The whole objects are compared through toString, and the parameters and both flags are
        // then checked one by one.
        assertEquals(config.toString(), read.toString());
        assertEquals(params, read.getExtraParams());
        assertTrue(read.isSuspendStream());
        assertTrue(read.isConnected());
    }
}
