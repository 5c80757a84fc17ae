/*
 * Checks three rules of the video chat module under Robolectric, with no server: how the SDP
 * builder reorders audio payloads, how screen rotation and configuration orientation map to a
 * device orientation and its degrees, and how the incoming-signal receiver parses messages. The
 * last test also covers how the receiver fills defaults and drops delayed or unknown messages.
 * Each test builds its input directly and calls the code under test.
 */
package com.quickblox.module.videochat_webrtc;

import static org.junit.Assert.assertEquals;

import android.content.res.Configuration;

import com.quickblox.module.chat.QBChatMessageExtension;
import com.quickblox.module.videochat_webrtc.QBSignalingChannel.PLATFORM;
import com.quickblox.module.videochat_webrtc.QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION;
import com.quickblox.module.videochat_webrtc.QBSignalingChannel.STOP_REASON;
import com.quickblox.module.videochat_webrtc.model.CallConfig;
import com.quickblox.module.videochat_webrtc.model.ConnectionConfig;
import com.quickblox.module.videochat_webrtc.model.StopConfig;
import com.quickblox.module.videochat_webrtc.utils.ISessionDescriptionParser.AUDIO_CODEC;
import com.quickblox.module.videochat_webrtc.utils.ScreenUtils;
import com.quickblox.module.videochat_webrtc.utils.SessionDescrpitionBuilder;
import com.quickblox.module.videochat_webrtc.utils.SignalingListenerImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebRtcRulesTest {

    @Test
    public void builderMovesTheCodecToTheFrontOfTheAudioLineOnly() {
        String sdp = "v=0\r\nm=audio 1 RTP/SAVPF 111 104 103 0\r\na=rtpmap:111 opus/48000/2\r\n"
                + "a=rtpmap:104 ISAC/32000\r\na=rtpmap:103 ISAC/16000\r\nm=video 1 RTP/SAVPF 100 103\r\n";
        SessionDescrpitionBuilder builder = new SessionDescrpitionBuilder();
        // In the audio line, payload 103 (ISAC/16000) moves to the front while the rest keep their
        // order: "111 104 103 0" becomes "103 111 104 0". The video line also lists 103 but is
        // left unchanged.
        assertEquals(sdp.replace("111 104 103 0", "103 111 104 0"), builder.parse(sdp, AUDIO_CODEC.ISAC_16000));
        // A codec the text does not offer leaves it as it is.
        assertEquals(sdp, builder.parse(sdp, AUDIO_CODEC.ILBC_8000));
    }

    @Test
    public void screenRotationsGiveOneOrientationAndItsAndroidDegrees() {
        Configuration portrait = new Configuration();
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        Configuration landscape = new Configuration();
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Indexed by rotation 0 to 3: rotations 0 and 1 expect portrait and landscape_right, while
        // 2 and 3 expect portrait_upside_down and landscape_left.
        PLATFORM_DEVICE_ORIENTATION[] portraits = {PLATFORM_DEVICE_ORIENTATION.portrait,
                PLATFORM_DEVICE_ORIENTATION.portrait, PLATFORM_DEVICE_ORIENTATION.portrait_upside_down,
                PLATFORM_DEVICE_ORIENTATION.portrait_upside_down};
        PLATFORM_DEVICE_ORIENTATION[] landscapes = {PLATFORM_DEVICE_ORIENTATION.landscape_right,
                PLATFORM_DEVICE_ORIENTATION.landscape_right, PLATFORM_DEVICE_ORIENTATION.landscape_left,
                PLATFORM_DEVICE_ORIENTATION.landscape_left};
        for (int rotation = 0; rotation < 4; rotation++) {
            assertEquals(portraits[rotation], ScreenUtils.defineRotation(rotation, portrait));
            assertEquals(landscapes[rotation], ScreenUtils.defineRotation(rotation, landscape));
            // The degrees from defineAndroidRotation must equal the enum's own
            // getDegreeAndroidRotation for the same case, so the two functions stay in step.
            assertEquals(portraits[rotation].getDegreeAndroidRotation(), ScreenUtils.defineAndroidRotation(rotation, portrait));
            assertEquals(landscapes[rotation].getDegreeAndroidRotation(), ScreenUtils.defineAndroidRotation(rotation, landscape));
        }
    }

    @Test
    public void receiverFillsDefaultsAndDropsDelayedMessages() {
        final List<ConnectionConfig> events = new ArrayList<ConnectionConfig>();
        VideoSignalingListener receiver = new VideoSignalingListener();
        receiver.addSignalingListener(new SignalingListenerImpl() {
            @Override
            public void onCall(ConnectionConfig config) {
                events.add(config);
            }

            @Override
            public void onStop(ConnectionConfig config) {
                events.add(config);
            }
        });
        // A call that carries only a callType, to see which defaults the receiver fills.
        receiver.processMessage(null, message("qbvideochat_call", "callType", "2"));
        receiver.processMessage(null, message("qbvideochat_stopCall", "reason", "no_such_reason"));
        // Neither a type the receiver does not know nor a delayed copy of a valid call may reach
        // the listeners.
        receiver.processMessage(null, message("no_such_type"));
        Message delayed = message("qbvideochat_call", "callType", "1");
        delayed.addExtension(new DelayInformation(new Date()));
        receiver.processMessage(null, delayed);

        // Only the first two messages yield events; the unknown type and the delayed call produce
        // none.
        assertEquals(2, events.size());
        CallConfig call = (CallConfig) events.get(0);
        // The caller id is taken from the sender address 10-77@localhost/phone set in message.
        assertEquals(10, call.getFromUser().getId().intValue());
        // With no name, platform or orientation sent, the receiver supplies an empty full name,
        // android and landscape_left.
        assertEquals("", call.getFromUser().getFullName());
        // callType "2" gives an AUDIO stream, against VIDEO for "1" in QBVideoChatTest.
        assertEquals(WebRTC.MEDIA_STREAM.AUDIO, call.getCallStreamType());
        assertEquals(PLATFORM.android, call.getDevicePlatform());
        assertEquals(PLATFORM_DEVICE_ORIENTATION.landscape_left, call.getDeviceOrientation());
        assertEquals("s", call.getConnectionSession());
        // A reason the enum does not know falls back to OpponentDidNotAnswer.
        assertEquals(STOP_REASON.kStopVideoChatCallStatus_OpponentDidNotAnswer, ((StopConfig) events.get(1)).getStopReason());
    }

    /**
     * Every message comes from user 10's address and carries session "s"; the extra arguments
     * alternate key and value.
     */
    private static Message message(String type, String... keysAndValues) {
        Message message = new Message();
        message.setFrom("10-77@localhost/phone");
        QBChatMessageExtension params = new QBChatMessageExtension();
        params.setProperty("videochat_signaling_type", type);
        params.setProperty("sessionID", "s");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        message.addExtension(params);
        return message;
    }
}
