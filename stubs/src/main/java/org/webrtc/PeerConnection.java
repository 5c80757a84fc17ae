// Stand-in for the WebRTC engine's org.webrtc.PeerConnection (native library, not loadable on a
// desktop JVM): the members the SDK calls. It carries no media: an offer or answer is SDP text
// built from the local streams' tracks, setting a description calls back onSetSuccess, a local
// description yields one host candidate per media section, a remote one brings the remote stream,
// and createAnswer fails without a remote offer, as the engine does. Callbacks come on the
// calling thread.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the local streams, both descriptions, the remote candidates and one ICE connection state.
 * checkConnected runs after each description or candidate and moves the state from NEW through
 * CHECKING to CONNECTED once. So those calls may come in any order, but after close sets CLOSED
 * the connection never reconnects.
 */
public class PeerConnection {

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return uri + "[" + username + ":" + password + "]";
        }
    }

    public enum IceGatheringState {NEW, GATHERING, COMPLETE}

    public enum IceConnectionState {NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED}

    public enum SignalingState {STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED}

    public interface Observer {
        public void onSignalingChange(SignalingState newState);

        public void onIceConnectionChange(IceConnectionState newState);

        public void onIceGatheringChange(IceGatheringState newState);

        public void onIceCandidate(IceCandidate candidate);

        public void onError();

        public void onAddStream(MediaStream stream);

        public void onRemoveStream(MediaStream stream);

        public void onDataChannel(DataChannel dataChannel);
    }

    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<MediaStream>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<IceCandidate>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private MediaStream remoteStream;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    /**
     * The constraints are ignored. The stream is only kept for offers, SDP ssrc lines and dispose.
     */
    public boolean addStream(MediaStream stream, MediaConstraints constraints) {
        return localStreams.add(stream);
    }

    /** Sections for the kinds the local tracks send or the constraints ask to receive. */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        List<String> kinds = new ArrayList<String>();
        if (hasTracks("audio") || constraints.isTrue("OfferToReceiveAudio")) {
            kinds.add("audio");
        }
        if (hasTracks("video") || constraints.isTrue("OfferToReceiveVideo")) {
            kinds.add("video");
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildSdp(kinds)));
    }

    /** Sections for the kinds of the remote offer, in its order. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription with an offer.");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                buildSdp(kindsOf(remoteDescription))));
    }

    /**
     * The description is stored and reported as set without any check of its type or text, so
     * onSetFailure is never called here.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        localDescription = description;
        sdpObserver.onSetSuccess();
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        List<String> kinds = kindsOf(description);
        for (int index = 0; index < kinds.size(); index++) {
            observer.onIceCandidate(new IceCandidate(kinds.get(index), index, "candidate:" + (index + 1)
                    + " 1 udp 2122260223 127.0.0.1 " + (50000 + index) + " typ host generation 0"));
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        checkConnected();
    }

    /**
     * Only the first remote description builds and announces the remote stream. Later ones replace
     * the stored text but add no stream and never call onRemoveStream.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        remoteDescription = description;
        sdpObserver.onSetSuccess();
        if (remoteStream == null) {
            remoteStream = new MediaStream("remote");
            for (String kind : kindsOf(description)) {
                if ("audio".equals(kind)) {
                    remoteStream.addTrack(new AudioTrack("remote_a" + remoteStream.audioTracks.size()));
                } else if ("video".equals(kind)) {
                    remoteStream.addTrack(new VideoTrack("remote_v" + remoteStream.videoTracks.size()));
                }
            }
            observer.onAddStream(remoteStream);
        }
        checkConnected();
    }

    /** False until a remote description is set, as the engine does. */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null) {
            return false;
        }
        remoteCandidates.add(candidate);
        checkConnected();
        return true;
    }

    /**
     * The track argument is ignored: each remote candidate gives one report, whichever track is
     * asked for.
     */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        List<StatsReport> reports = new ArrayList<StatsReport>();
        for (IceCandidate candidate : remoteCandidates) {
            reports.add(new StatsReport(candidate.sdpMid, "remoteCandidate", System.currentTimeMillis(), candidate.sdp));
        }
        statsObserver.onComplete(reports.toArray(new StatsReport[reports.size()]));
        return true;
    }

    public void close() {
        setIceConnectionState(IceConnectionState.CLOSED);
    }

    public void dispose() {
        close();
        for (MediaStream stream : localStreams) {
            for (VideoTrack track : stream.videoTracks) {
                track.dispose();
            }
        }
        localStreams.clear();
    }

    /** Connected once both descriptions are set and a remote candidate is known. */
    private void checkConnected() {
        if (iceConnectionState == IceConnectionState.NEW && localDescription != null
                && remoteDescription != null && !remoteCandidates.isEmpty()) {
            setIceConnectionState(IceConnectionState.CHECKING);
            setIceConnectionState(IceConnectionState.CONNECTED);
        }
    }

    private void setIceConnectionState(IceConnectionState state) {
        iceConnectionState = state;
        observer.onIceConnectionChange(state);
    }

    private boolean hasTracks(String kind) {
        for (MediaStream stream : localStreams) {
            if ("audio".equals(kind) ? !stream.audioTracks.isEmpty() : !stream.videoTracks.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static List<String> kindsOf(SessionDescription description) {
        List<String> kinds = new ArrayList<String>();
        for (String line : description.description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                kinds.add(line.substring(2, line.indexOf(' ') < 0 ? line.length() : line.indexOf(' ')));
            }
        }
        return kinds;
    }

    private String buildSdp(List<String> kinds) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(System.identityHashCode(this))
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (String kind : kinds) {
            boolean audio = "audio".equals(kind);
            sdp.append("m=").append(kind).append(audio ? " 1 RTP/SAVPF 111 103 0\r\n" : " 1 RTP/SAVPF 100\r\n")
                    .append("c=IN IP4 0.0.0.0\r\na=mid:").append(kind)
                    .append(hasTracks(kind) ? "\r\na=sendrecv\r\n" : "\r\na=recvonly\r\n");
            sdp.append(audio ? "a=rtpmap:111 opus/48000/2\r\na=rtpmap:103 ISAC/16000\r\na=rtpmap:0 PCMU/8000\r\n"
                    : "a=rtpmap:100 VP8/90000\r\n");
            for (MediaStream stream : localStreams) {
                for (MediaStreamTrack track : audio ? stream.audioTracks : stream.videoTracks) {
                    sdp.append("a=ssrc:").append(Math.abs(track.id().hashCode())).append(" label:").append(track.id()).append("\r\n");
                }
            }
        }
        return sdp.toString();
    }
}
