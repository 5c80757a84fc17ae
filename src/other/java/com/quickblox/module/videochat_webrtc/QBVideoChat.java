/*
 * Runs a one-to-one WebRTC audio or video call and exchanges offers, answers, ICE candidates and
 * stop messages over a QBSignalingChannel. The constructor registers a listener on the channel.
 * The caller uses call(), which builds the peer connection and lets PeerInitiatorObserver create
 * the offer; SessionOfferHandler then sends it on a timer until the opponent answers. The callee
 * first gets onCall, which stores the incoming config, then uses accept(), which applies the
 * remote description and lets PeerResponderObserver answer through SessionAnswertHandler. State
 * moves from INACTIVE to ESTABLISHING (caller only), then to ACTIVE and finally CLOSED;
 * disposeConnection releases all WebRTC objects once. Local ICE candidates are cached and flushed
 * when the call turns ACTIVE.
 */
package com.quickblox.module.videochat_webrtc;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;

import com.quickblox.internal.core.exception.QBVideoException;
import com.quickblox.internal.core.helper.Lo;
import com.quickblox.module.chat.exceptions.QBChatException;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.videochat_webrtc.model.CallConfig;
import com.quickblox.module.videochat_webrtc.model.CandidateConfig;
import com.quickblox.module.videochat_webrtc.model.ConnectionConfig;
import com.quickblox.module.videochat_webrtc.model.PlatformConfig;
import com.quickblox.module.videochat_webrtc.model.StopConfig;
import com.quickblox.module.videochat_webrtc.observer.PeerInitiatorObserver;
import com.quickblox.module.videochat_webrtc.observer.PeerOpponentObserver;
import com.quickblox.module.videochat_webrtc.observer.PeerResponderObserver;
import com.quickblox.module.videochat_webrtc.render.VideoCallBacks;
import com.quickblox.module.videochat_webrtc.render.VideoStreamsView;
import com.quickblox.module.videochat_webrtc.signalings.QBSignalingChannel;
import com.quickblox.module.videochat_webrtc.utils.ISessionDescriptionParser;
import com.quickblox.module.videochat_webrtc.utils.IceServersUtility;
import com.quickblox.module.videochat_webrtc.utils.ScreenUtils;
import com.quickblox.module.videochat_webrtc.utils.SessionDescrpitionBuilder;
import com.quickblox.module.videochat_webrtc.utils.UnhandledExceptionHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Each instance serves one call: disposeConnection sets quit to true and state to CLOSED, nothing
 * in this class resets either, and call() and accept() then throw.
 */
public class QBVideoChat {
    private static final String TAG = QBVideoChat.class.getSimpleName();
    private final Lo lo = new Lo(this);
    /**
     * Set to true only by disposeConnection. It ends the stats loop and makes later
     * disposeConnection calls return at once.
     */
    private Boolean quit = false;

    public enum VIDEO_CHAT_STATE {
        INACTIVE, ESTABLISHING, ACTIVE, CLOSED
    }

    private PeerConnectionFactory peerConnectionFactory;
    private VideoStreamsView vsv;
    private MediaConstraints mediaConstraints;
    private PeerConnection peerConnection;
    private QBSignalingChannel signalingChannel;
    private PeerOpponentObserver sdpObserver;
    private Activity activity;
    /**
     * Insertion-ordered and synchronized; equal candidates are stored once. Every local candidate
     * is kept here, even one already sent, so each flush resends the whole set.
     */
    private Set<IceCandidate> cacheCandidates = Collections.synchronizedSet(new LinkedHashSet<IceCandidate>());
    /**
     * Always holds a description already rewritten by buildRemoteDescription.
     */
    private SessionDescription remoteSdp;  //remote session description

    private VIDEO_CHAT_STATE state = VIDEO_CHAT_STATE.INACTIVE;
    private QBSignalingChannel.SignalingListener signalingListener = new VideoChatSignalingListener();
    private PeerConnection.Observer pcObserver;

    //metadata
    private QBSignalingChannel.PLATFORM opponentPlatform;
    private QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION opponentOrientation;
    private WebRTC.MEDIA_STREAM callStreamType = WebRTC.MEDIA_STREAM.VIDEO;
    private MediaStream remoteStream;


    private MediaCaptureCallback mediaCaptureCallback;
    private CallConfig currentConfig;
    private VideoSource videoSource;
    /**
     * True while the capturer is stopped for any reason, whether pause or disableCamera;
     * cameraDisabled is true only for the user's own stop, so onActivityResume can tell the two
     * apart.
     */
    private boolean videoSourceStopped;
    private boolean cameraDisabled;
    private boolean soundMuted;
    /**
     * Static, so initializeAndroidGlobals runs once per process, not once per call.
     */
    private static boolean factoryStaticInitialized;
    private boolean logEnabled;
    private Timer callTimer;


    void setLoggerEnabled() {
        logEnabled = true;
    }

    public QBVideoChat(Activity activity,
                       QBSignalingChannel signalingChannel, VideoStreamsView videoStreamsView) throws QBVideoException {
        this.activity = activity;

        // If initialization fails, the exception leaves the flag false, so the next instance tries
        // again.
        if (!factoryStaticInitialized) {
            abortUnless(PeerConnectionFactory.initializeAndroidGlobals(activity, true, true),
                    "Failed to initializeAndroidGlobals");
            factoryStaticInitialized = true;
        }
        this.pcObserver = new QBVideoChatObserver(this);

        logMessage("init video chat");
        this.signalingChannel = signalingChannel;
        this.vsv = videoStreamsView;
        registerOnSignaling();
        // Replaces the process-wide default handler for every thread and hands it this instance.
        Thread.setDefaultUncaughtExceptionHandler(new UnhandledExceptionHandler(activity, this));
    }

    /**
     * Local view follows the current display rotation; the remote view is reset to 0 degrees.
     */
    private void rotateVideoViews() {
        if(this.vsv != null) {
            int rotation = defineRotation();
            this.vsv.setLocalOrientation(rotation);
            this.vsv.setRemoteOrientation(0);
        }
    }

    public QBVideoChat(Activity activity,
                       QBSignalingChannel signalingChannel) throws QBVideoException {
        this(activity, signalingChannel, null);
    }

    public QBVideoChat(Activity activity,
                       QBSignalingChannel signalingChannel,
                       VideoStreamsView videoStreamsView,
                       SessionDescription remoteSessionDescription) throws QBVideoException {
        this(activity, signalingChannel, videoStreamsView);

        // The raw description goes through the same codec rewrite as descriptions that arrive over
        // signaling.
        remoteSdp = buildRemoteDescription(remoteSessionDescription);
    }

    public void setVideoView(VideoStreamsView videoView) {
        // True when a view was already set; the stats loop was then started earlier and must not
        // be started a second time.
        boolean statsLogged = vsv != null;
        vsv = videoView;

        // The stats loop needs a view to post to. During a call the first view set after none
        // starts it here, otherwise createPeerConnection starts it. A running loop posts to
        // whichever view is set.
        if(!VIDEO_CHAT_STATE.INACTIVE.equals(state) && !statsLogged && videoView != null) {
            enableVideoView();
        }
    }

    private void abortUnless(boolean condition, String msg) throws QBVideoException {
        if (!condition) {
            throw new QBVideoException(msg);
        }
    }

    public void setMediaCaptureCallback(MediaCaptureCallback mediaCaptureCallback) {
        this.mediaCaptureCallback = mediaCaptureCallback;
    }

    public void removeMediaCaptureCallback(MediaCaptureCallback mediaCaptureCallback) {
        this.mediaCaptureCallback = null;
    }

    /**
     * @return current video chat state
     */
    public VIDEO_CHAT_STATE getState() {
        return state;
    }

    /**
     * Handle a new local ice candidate
     *
     * @param iceCandidate
     */
    void addNewCandidate(IceCandidate iceCandidate) {
        // send candidate to opponent
        if (VIDEO_CHAT_STATE.ACTIVE.equals(state) && currentConfig != null) {
            logMessage("send Candidate");
            CandidateConfig candidateConfig = new CandidateConfig(currentConfig.getToUser(), currentConfig.getConnectionSession(), iceCandidate);
            signalingChannel.sendCandidate(candidateConfig);
        }
        // Cached even after a direct send. While ESTABLISHING the cache is the only copy, and
        // acceptReceived flushes it.
        addCandidateToCache(iceCandidate);

    }

    public void setRemoteStream(MediaStream remoteStream) {
        this.remoteStream = remoteStream;

        // Only logs; a stream with several tracks is still kept.
        showAbortMessage(remoteStream.audioTracks.size() <= 1 && remoteStream.videoTracks.size() <= 1,
                "Weird-looking stream: " + remoteStream);
        // Attaches the remote renderer only when there is exactly one video track and a view;
        // audio-only streams render nothing.
        if (remoteStream.videoTracks.size() == 1 && this.vsv != null) {
            remoteStream.videoTracks.get(0).addRenderer(new VideoRenderer(new VideoCallBacks(this.vsv, VideoStreamsView.Endpoint.REMOTE)));
        }
    }

    /**
     * Start call full list parameters
     *
     * @param participant   - recipient
     * @param sender        - sender
     * @param callStreamType type of request stream to call
     * @return call config object with request setting
     */
    public ConnectionConfig call(QBUser participant, QBUser sender, WebRTC.MEDIA_STREAM callStreamType) {
        // One-shot mode: the call signal is sent once, right after the offer exists.
        return call(participant, sender, callStreamType, false, 0);
    }


    /**
     * Start call full list parameters in repeat mode
     *
     * @param participant    - recipient
     * @param sender         - sender
     * @param callStreamType type of request stream to call
     * @param period         delay to send repeat call signal
     * @return call config object with request setting
     */
    public ConnectionConfig call(QBUser participant, QBUser sender, WebRTC.MEDIA_STREAM callStreamType, int period) {
        // Repeat mode: period is in milliseconds and must be positive, because java.util.Timer
        // rejects a period of zero or less.
        return call(participant, sender, callStreamType, true, period);
    }

    private ConnectionConfig call(QBUser participant, QBUser sender, WebRTC.MEDIA_STREAM callStreamType, boolean repeatedly, int period) {
        // Allowed only from INACTIVE, so a CLOSED instance or one already calling throws.
        if (!VIDEO_CHAT_STATE.INACTIVE.equals(state)) {
            throw new java.lang.IllegalStateException("State is wrong for perform call");
        }
        // The local orientation travels with the call so the opponent can rotate the incoming
        // video.
        QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION deviceOrientation = convertToIosRotation(activity.getResources().getConfiguration());

        // The session id is the decimal string of System.currentTimeMillis(); the opponent echoes
        // it back in later messages.
        ConnectionConfig connectionConfig = initPeerConnection(participant, sender, deviceOrientation, String.valueOf(System.currentTimeMillis()), callStreamType);

        // Needs the peerConnection and currentConfig that initPeerConnection just built; the
        // handler is attached before initiate() starts the offer.
        sdpObserver = new PeerInitiatorObserver(activity, peerConnection, mediaConstraints, signalingChannel, currentConfig);
        sdpObserver.setSessionStatusHandler(new SessionOfferHandler(repeatedly, period));
        ((PeerInitiatorObserver) sdpObserver).initiate();
        // Stays ESTABLISHING until onAccepted leads to acceptReceived, which sets ACTIVE.
        state = VIDEO_CHAT_STATE.ESTABLISHING;

        return connectionConfig;
    }

    /**
     * Accept opponent instance
     *
     * @param callConfig
     * @return connection config after accept
     */
    public ConnectionConfig accept(CallConfig callConfig) {
        if(!VIDEO_CHAT_STATE.INACTIVE.equals(state)) {
            throw new java.lang.IllegalStateException("State is wrong for perform call");
        }

        // The users are passed as the incoming config holds them: getToUser becomes the
        // participant and getFromUser the sender.
        ConnectionConfig connectionConfig = initPeerConnection(callConfig.getToUser(), callConfig.getFromUser(),
                callConfig.getDeviceOrientation(),
                callConfig.getConnectionSession(),
                callConfig.getCallStreamType());

        opponentPlatform = callConfig.getDevicePlatform();
        // Rewrites the offer before the responder observer gets remoteSdp below.
        setRemoteSessionDescription(callConfig.getSessionDescription());

        // Replaces the orientation copied from the incoming config with this device's own, which
        // goes back in the accept message.
        QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION deviceOrientation = convertToIosRotation(activity.getResources().getConfiguration());
        currentConfig.setDeviceOrientation(deviceOrientation);
        sdpObserver = new PeerResponderObserver(peerConnection, activity, mediaConstraints, signalingChannel, currentConfig);
        sdpObserver.setSessionStatusHandler(new SessionAnswertHandler());
        ((PeerResponderObserver) sdpObserver).setRemoteDescription(remoteSdp);
        // The callee skips ESTABLISHING, so local candidates found from now on are sent at once by
        // addNewCandidate.
        state = VIDEO_CHAT_STATE.ACTIVE;

        // Sends the candidates gathered since createPeerConnection; currentConfig must already be
        // set, which initPeerConnection guarantees.
        sendCacheCandidates();

        return connectionConfig;
    }

    /**
     * Set remote SessionDescription after remote is recieved by Chat
     *
     * @param remoteSessionDescription Description which have been received by Chat
     */
    public void setRemoteSessionDescription(SessionDescription remoteSessionDescription) {
        remoteSdp = buildRemoteDescription(remoteSessionDescription);
    }

    /**
     * Reject call instance
     *
     * @param qbUser  recipient
     * @param sessionId   connection session
     */
    public void reject(QBUser qbUser, String sessionId) {
        // Sends only the reject message; no peer connection is touched, and state goes back to
        // INACTIVE so a later call or accept is allowed.
        ConnectionConfig connectionConfig = new ConnectionConfig(qbUser, sessionId);
        signalingChannel.sendReject(connectionConfig);
        state = VIDEO_CHAT_STATE.INACTIVE;
    }

    /**
     * Close call
     */
    public void stopCall() {
        // Acts only while ESTABLISHING or ACTIVE with a config; in any other state nothing is sent
        // and nothing is disposed.
        if (isVideoChatActive() && currentConfig != null) {
            stopCallTimer();
            StopConfig stopConfig = new StopConfig(currentConfig.getToUser(), currentConfig.getConnectionSession(),
                    QBSignalingChannel.STOP_REASON.kStopVideoChatCallStatus_Manually);
            signalingChannel.sendStop(stopConfig);

            disposeConnection();
        }
    }

    private void stopCallTimer() {
        if(callTimer != null) {
            callTimer.cancel();
            callTimer = null;

        }
    }

    /**
     * Remove VideoChat from signalingChannel listeners
     */
    private void unregisterFromSignaling() {
        if (signalingChannel != null) {
            signalingChannel.removeSignalingListener(signalingListener);
            // disposeConnection clears currentConfig before this step, so onConfigurationChanged,
            // which needs a config, never sends on the dropped channel.
            signalingChannel = null;
        }
    }

    /**
     * Mute or unmuted microphone
     *
     * @param mute
     */
    public void muteMicrophone(boolean mute) {
        AudioManager audioManager = ((AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE));
        // Mutes the device microphone through AudioManager rather than the local track;
        // isMicrophoneMute reads the same system flag.
        audioManager.setMicrophoneMute(mute);
    }

    /**
     * Mute or unmuted sound
     *
     * @param mute
     */
    public void muteSound(boolean mute) {
        soundMuted = mute;
        AudioManager audioManager = ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        // STREAM_MUSIC is the stream that initAudio ties the volume keys to; soundMuted only
        // records the last value asked for.
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
    }

    /**
     * disableCamera allows to stop using camera while on call
     */

    public void disableCamera() {
        if (vsv == null) {
            //nowhere to disable
            return;
        }

        // Has effect only after checkInitVideo made a video source, that is, for a video call with
        // a view and a working camera.
        if (videoSource != null) {
            videoSource.stop();
            videoSourceStopped = true;
            cameraDisabled = true;
            vsv.setVideoMode(VideoStreamsView.VIDEO_MODE.NOT_ACTIVE);
        }
    }

    /**
     * enableCamera allows to continue working with camera while on call
     */

    public void enableCamera() {
        if (vsv == null) {
            //nowhere to enable
            return;
        }
        // Restarts only a stopped source and clears both flags, so a later onActivityResume treats
        // the camera as enabled.
        if (videoSource != null && videoSourceStopped) {
            videoSource.restart();
            videoSourceStopped = false;
            cameraDisabled = false;
            vsv.setVideoMode(VideoStreamsView.VIDEO_MODE.ACTIVE);
        }
    }

    public boolean isSoundMute() {
        return soundMuted;
    }

    public void onActivityResume() {
        if (vsv != null) {
            vsv.onResume();
        }
        // A camera the user disabled stays off.
        if (videoSource != null && videoSourceStopped && !cameraDisabled) {
            videoSource.restart();
            videoSourceStopped = false;
        }
    }

    public void onConfigurationChanged(Configuration configuration) {
        logMessage("onConfigurationChanged");
        QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION deviceOrientation = convertToIosRotation(configuration);

        defineRotation();

        // A config also exists once onCall has stored an incoming call, so rotating before accept
        // already sends new parameters to the caller.
        if (currentConfig != null) {
            currentConfig.setDeviceOrientation(deviceOrientation);
            PlatformConfig platformConfig = new PlatformConfig(currentConfig.getToUser(), currentConfig.getConnectionSession(), deviceOrientation);

            signalingChannel.sendNewParameters(platformConfig);
        }
    }

    public boolean isMicrophoneMute() {
        AudioManager audioManager = ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        return audioManager.isMicrophoneMute();
    }

    public void onActivityPause() {
        if (vsv != null) {
            vsv.onPause();
        }
        // Marks the source stopped without setting cameraDisabled, so onActivityResume restarts
        // it.
        if (videoSource != null) {
            videoSource.stop();
            videoSourceStopped = true;
        }
    }

    /**
     * Register VideoChat on signalingChannel listeners
     */
    private void registerOnSignaling() {
        if (signalingChannel != null) {
            signalingChannel.addSignalingListener(signalingListener);
        }
    }

    /**
     * Get current screen rotation and define correct value depend of rotation
     *
     * @return degree rotation index
     */
    private int defineRotation() {
        if (activity == null) {
            return 0;
        }
        // getRotation returns one of the Surface.ROTATION_* constants; ScreenUtils turns it into
        // the degrees used for the local view.
        int localRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        return ScreenUtils.defineAndroidRotation(localRotation, activity.getResources().getConfiguration());
    }

    /**
     * Get current screen rotation and define correct ios value depend of rotation. Ios value need send participant for correct receiver video.
     *
     * @return device orientation platform index
     */
    private QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION convertToIosRotation(Configuration configuration) {
        // Same display rotation, mapped to the orientation value that goes to the opponent in
        // call, accept and parameter messages.
        int localRotationIndex = activity.getWindowManager().getDefaultDisplay().getRotation();
        return ScreenUtils.defineRotation(localRotationIndex, configuration);
    }

    void addCandidateToCache(IceCandidate iceCandidate) {
        logMessage("addCandidateToCache");
        cacheCandidates.add(iceCandidate);

    }

    private void initAudio() {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }


    private ConnectionConfig initPeerConnection(QBUser participant, QBUser sender, QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION deviceOrientation, String sessionId, WebRTC.MEDIA_STREAM callType) {
        logMessage("initPeerConnection calltype=" + callType);
        // A fresh CallConfig replaces any config stored earlier, including one set by onCall.
        currentConfig = new CallConfig(participant, sessionId, deviceOrientation);
        currentConfig.setCallStreamType(callType);
        currentConfig.setFromUser(sender);

        List<PeerConnection.IceServer> iceServers = loadIceServers();
        // Constraints must exist before createPeerConnection, because both the peer connection and
        // checkInitVideo/checkInitAudio read mediaConstraints.
        initConstraints(currentConfig.getCallStreamType());

        initAudio();
        createPeerConnection(iceServers);
        return currentConfig;
    }

    private void initConstraints(WebRTC.MEDIA_STREAM callType) {
        mediaConstraints = new MediaConstraints();
        // Audio is always requested and video only for VIDEO calls. The same keys later decide
        // which local tracks are captured, so an AUDIO call never opens the camera.
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));

        if (WebRTC.MEDIA_STREAM.VIDEO.equals(callType)) {
            mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        }
    }

    private List<PeerConnection.IceServer> loadIceServers() {
        List<PeerConnection.IceServer> iceServers = null;
        try {
            // A missing or unreadable asset leaves the list empty, and the peer connection is
            // built with no ICE servers.
            iceServers = IceServersUtility.readIceFromAsset("pc_config.txt", activity);
        } catch (IOException e) {
            lo.ge("Can't read ice servers from 'pc_config.txt'");
        }
        if (iceServers == null) {
            iceServers = new ArrayList<>();
        }
        logMessage("iceServers:" + iceServers.toString());
        return iceServers;
    }

    /**
     * @param sessionDescription remote session description received from opponent.
     */
    private void acceptReceived(SessionDescription sessionDescription) {
        // Set before the null check, so state is ACTIVE even when there is no peer connection to
        // apply the answer to.
        state = VIDEO_CHAT_STATE.ACTIVE;
        logMessage("acceptReceived:" + sessionDescription.description + " observer" + sdpObserver.toString());

        if (peerConnection != null) {
            peerConnection.setRemoteDescription(sdpObserver, sessionDescription);

            // Flushes candidates gathered while ESTABLISHING once the answer has been applied.
            sendCacheCandidates();
        } else {
            lo.ge("peerConnection is null");
        }
    }

    private SessionDescription buildRemoteDescription(SessionDescription sessionDescription) {
        SessionDescrpitionBuilder sessionDescrpitionBuilder = new SessionDescrpitionBuilder();
        // The builder rewrites the SDP text for the ISAC 16000 audio codec; the description type
        // (offer or answer) is kept as it was.
        String parsedDescription = sessionDescrpitionBuilder.parse(sessionDescription.description, ISessionDescriptionParser.AUDIO_CODEC.ISAC_16000);

        return new SessionDescription(sessionDescription.type, parsedDescription);
    }

    /**
     * Send cached IceCandidates to opponent
     */
    private void sendCacheCandidates() {
        // Holding the set's lock keeps concurrent addCandidateToCache calls waiting until the loop
        // ends. A single CandidateConfig is reused, and its candidate is swapped before each send.
        synchronized (cacheCandidates) {
            CandidateConfig candidateConfig = new CandidateConfig(currentConfig.getToUser(), currentConfig.getConnectionSession(), null);
            Iterator<IceCandidate> iterator = cacheCandidates.iterator();
            while (iterator.hasNext()) {
                candidateConfig.setIceCandidate(iterator.next());

                signalingChannel.sendCandidate(candidateConfig);
            }
        }
    }

    /**
     * Add local media stream
     */
    private void getUserMedia() {
        // The stream label and the track ids below are fixed strings, the same for every call.
        MediaStream lMS = peerConnectionFactory.createLocalMediaStream("ARDAMS");

        // Without a view no camera is opened, even for a VIDEO call.
        if (vsv != null) {
            checkInitVideo(lMS);
        }

        checkInitAudio(lMS);

        MediaConstraints sdpconstraint = new MediaConstraints();
        peerConnection.addStream(lMS, sdpconstraint);
    }

    private void checkInitVideo(MediaStream lMS) {
        boolean connectVideo = false;

        for(MediaConstraints.KeyValuePair keyValuePair : mediaConstraints.mandatory) {
            if("OfferToReceiveVideo".equals(keyValuePair.getKey())) {
                connectVideo = true;
                break;
            }
        }

        if (connectVideo) {
            // On failure the callback is told, but the stream is still added with audio only.
            VideoCapturer videoCapturer = getVideoCapturer();
            if (videoCapturer != null) {
                MediaConstraints videoConstraints = new MediaConstraints();
                // Kept in a field so pause, resume, disableCamera and disposeConnection can reach
                // it.
                videoSource = peerConnectionFactory.createVideoSource(videoCapturer, videoConstraints);
                VideoTrack lVT = peerConnectionFactory.createVideoTrack("ARDAMSv0", videoSource);
                lVT.addRenderer(new VideoRenderer(new VideoCallBacks(vsv, VideoStreamsView.Endpoint.LOCAL)));
                lMS.addTrack(lVT);
                notifyCaptureSuccess(WebRTC.MEDIA_STREAM.VIDEO);
            } else {
                notifyCaptureError(WebRTC.MEDIA_STREAM.VIDEO, "Can not connect to camera");
            }
        }
    }

    private void notifyCaptureError(WebRTC.MEDIA_STREAM mediaStream, String message) {
        if (mediaCaptureCallback != null) {
            mediaCaptureCallback.onCaptureFail(mediaStream, message);
        }
    }

    private void notifyCaptureSuccess(WebRTC.MEDIA_STREAM mediaStream) {
        if (mediaCaptureCallback != null) {
            mediaCaptureCallback.onCaptureSuccess(mediaStream);
        }
    }

    private void checkInitAudio(MediaStream lMS) {
        boolean audioAvailable = false;
        for(MediaConstraints.KeyValuePair keyValuePair : mediaConstraints.mandatory) {
            if("OfferToReceiveAudio".equals(keyValuePair.getKey())) {
                audioAvailable = true;
                break;
            }
        }

        if (audioAvailable) {
            MediaConstraints audioConstraints = new MediaConstraints();
            AudioSource audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
            AudioTrack lAT = peerConnectionFactory.createAudioTrack("ARDAMSa0", audioSource);

            // A null audio track is reported as an audio capture failure and nothing is added.
            if (lAT != null) {
                lMS.addTrack(lAT);
                notifyCaptureSuccess(WebRTC.MEDIA_STREAM.AUDIO);
            } else {
                notifyCaptureError(WebRTC.MEDIA_STREAM.AUDIO, "Can not connect to audio manager");
            }
        }
    }

    /**
     * Create peer connection
     *
     * @param iceServers
     */
    private void createPeerConnection(List<PeerConnection.IceServer> iceServers) {
        logMessage("create peerConnection");
        // A new factory for each call; the process-wide globals were set up in the constructor.
        peerConnectionFactory = new PeerConnectionFactory();

        peerConnection = peerConnectionFactory.createPeerConnection(iceServers, mediaConstraints, pcObserver);

        // Starts the stats loop only when a view exists; otherwise setVideoView starts it once a
        // view arrives during the call.
        if (vsv != null) {
            enableVideoView();
        }
        // Must run after the peer connection exists, because getUserMedia adds the local stream to
        // it.
        getUserMedia();
    }

    /**
     * Schedule periodic logging of connection stats
     */
    private void enableVideoView() {
        // The first run comes 10 s after this call. The next run is posted only from the getStats
        // completion, so each run follows the previous report by 10 s. Once quit is true, or the
        // view is gone when the report comes, a run ends without rescheduling.
        final Runnable repeatedStatsLogger = new Runnable() {
            public void run() {
                final Runnable runnableThis = this;
                logMessage("enable video thread");
                // Once disposeConnection has set quit, a run returns without asking for stats, so
                // the loop ends.
                synchronized (quit) {
                    if (quit) {
                        return;
                    }
                    boolean success = peerConnection.getStats(new StatsObserver() {
                        public void onComplete(final StatsReport[] reports) {
                            for (StatsReport report : reports) {
                                logMessage("Stats: " + report.toString());
                            }
                            // Reads vsv once, because disposeConnection may set it to null. A null
                            // view ends the loop.
                            VideoStreamsView view = vsv;
                            if (view != null) {
                                view.postDelayed(runnableThis, 10000);
                            }
                        }
                    }, null);
                    if (!success) {
                        logMessage("getStats() return false!");
                    }
                }
            }
        };
        // Both callers check that vsv is non-null before calling here.
        vsv.postDelayed(repeatedStatsLogger, 10000);
    }


    private VideoCapturer getVideoCapturer() {
        // Tries 16 device names in order: front before back, index 0 before 1, orientation 270,
        // 180, 90, then 0. The first one, "Camera 0, Facing front, Orientation 270", wins if it
        // opens; null means no camera matched.
        String[] cameraFacing = {"front", "back"};
        int[] cameraIndex = {0, 1};
        int[] cameraOrientation = {270, 180, 90, 0};
        for (String facing : cameraFacing) {
            for (int index : cameraIndex) {
                for (int orientation : cameraOrientation) {
                    String name = "Camera " + index + ", Facing " + facing +", Orientation "+ orientation;
                    VideoCapturer capturer = VideoCapturer.create(name);
                    if (capturer != null) {
                        logMessage("Using camera: " + name);
                        return capturer;
                    }
                }
            }
        }

        return null;
    }

    void runOnUiThread(Runnable runnable) {
        // Work posted while the activity is null or finishing is dropped, so listener callbacks
        // have no effect then.
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(runnable);
        } else {
            lo.ge("Context was lost. Cannot perform action");
        }
    }

    private void showAbortMessage(boolean success, String msg) {
        if (!success) {
            lo.ge(msg);
        }
    }

    private void logMessage(String msg) {
        lo.g(msg);
    }

    /**
     * Android opponents use the Android degree value. Every other platform, including a null one,
     * uses the iOS value, and opponentOrientation must be non-null.
     */
    private void onRemoteConfigurationChanged(QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION device_orientation) {
        this.opponentOrientation = device_orientation;

        if (QBSignalingChannel.PLATFORM.android.equals(opponentPlatform)) {
            if (this.vsv != null) {
                this.vsv.setRemoteOrientation(opponentOrientation.getDegreeAndroidRotation());
            }
        } else {
            if (this.vsv != null) {
                this.vsv.setRemoteOrientation(opponentOrientation.getDegreeIosRotation());
            }
        }
    }

    private boolean isVideoChatNotActive() {
        return VIDEO_CHAT_STATE.INACTIVE.equals(state);
    }

    private boolean isVideoChatActive() {
        // Counts ESTABLISHING as active, so stopCall and remote candidates work before the answer
        // arrives.
        return VIDEO_CHAT_STATE.ACTIVE.equals(state) || VIDEO_CHAT_STATE.ESTABLISHING.equals(state);
    }

    public void disposeConnection() {
        // Runs once; any later call returns at once because quit stays true.
        synchronized (quit) {
            if (quit) {
                return;
            }
            // CLOSED rather than INACTIVE, so call() and accept() refuse this instance from now
            // on.
            state = VIDEO_CHAT_STATE.CLOSED;
            quit = true;
            stopCallTimer();
            // Without a config, addNewCandidate stops sending and onConfigurationChanged stops
            // signaling.
            currentConfig = null;

            cacheCandidates.clear();
            // The peer connection is released first, then the video source, then the factory that
            // created both.
            if (peerConnection != null) {
                peerConnection.dispose();
                peerConnection = null;
            }

            if(videoSource != null) {
                videoSource.dispose();
                videoSource = null;
            }

            if (peerConnectionFactory != null) {
                peerConnectionFactory.dispose();
                peerConnectionFactory = null;
            }

            // Dropping the view also stops the stats loop at its next report.
            if (vsv != null) {
                vsv.setVideoMode(VideoStreamsView.VIDEO_MODE.NOT_ACTIVE);
                vsv = null;
            }

            unregisterFromSignaling();
        }
    }


    /**
     * Sends the call once the local offer exists. In repeat mode the call is resent every period
     * ms until stopCallTimer runs: on accept, reject, remote stop, signaling error, stopCall, or
     * disposeConnection.
     */
    private class SessionOfferHandler implements PeerOpponentObserver.SessionStatusHandler {
        private boolean repeatedly;
        private int period;

        public SessionOfferHandler(boolean repeatedly, int period) {
            this.repeatedly = repeatedly;
            this.period = period;
        }

        @Override
        public void onOperationSuccessStatus(PeerOpponentObserver.OPERATION operation, String sessionID, SessionDescription sessionDescription) {
            logMessage(operation.toString());
            // Only a created description with a non-null SDP starts the call signal; other
            // successes are only logged.
            if (PeerOpponentObserver.OPERATION.ON_CREATE_DESCRIPTION.equals(operation) && sessionDescription != null) {
                currentConfig.setSessionDescription(sessionDescription);

                callTimer = new Timer();

                TimerTask callTask = new TimerTask() {

                    @Override
                    public void run() {
                        signalingChannel.sendCall(currentConfig);
                    }
                };

                if (repeatedly) {
                    // The first send comes at once. With period 3000, for example, repeats follow
                    // at 3000 ms, 6000 ms and so on, all on the timer's own thread.
                    callTimer.schedule(callTask, 0, period);
                } else {
                    callTimer.schedule(callTask, 0);
                }
            }
        }

        @Override
        public void onOperationErrorStatus(PeerOpponentObserver.OPERATION operation, String operationFailed) {
        }
    }


    /**
     * Sends the accept message carrying the local answer as soon as PeerResponderObserver reports
     * that it was created.
     */
    private class SessionAnswertHandler implements PeerOpponentObserver.SessionStatusHandler {

        @Override
        public void onOperationSuccessStatus(PeerOpponentObserver.OPERATION operation, String sessionID, SessionDescription sessionDescription) {
            if (PeerOpponentObserver.OPERATION.ON_CREATE_DESCRIPTION.equals(operation) && sessionDescription != null) {
                currentConfig.setSessionDescription(sessionDescription);

                signalingChannel.sendAccept(currentConfig);
            }
        }

        @Override
        public void onOperationErrorStatus(PeerOpponentObserver.OPERATION operation, String operationFailed) {
        }
    }

    private class VideoChatSignalingListener implements QBSignalingChannel.SignalingListener {

        @Override
        public void onError(QBSignalingChannel.PacketType packetType, QBChatException error) {
            // Any signaling error stops the repeating call signal.
            stopCallTimer();
        }

        @Override
        public void onCall(final ConnectionConfig connectionConfig) {
            // Only stores the config and remote SDP. State stays INACTIVE until accept() is
            // called. An offer that comes while a call is placed or active leaves it alone.
            logMessage("onCall");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Ignored unless INACTIVE, so an offer that arrives while this instance calls,
                    // talks or is closed leaves it alone.
                    if (!isVideoChatNotActive()) {
                        return;
                    }
                    currentConfig = (CallConfig) connectionConfig;
                    opponentPlatform = currentConfig.getDevicePlatform();
                    remoteSdp = buildRemoteDescription(currentConfig.getSessionDescription());
                }
            });
        }

        @Override
        public void onAccepted(final ConnectionConfig connectionConfig) {
            logMessage("onAccept");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Stops the repeating signal first, then takes the opponent's config and
                    // rewritten answer and applies them.
                    stopCallTimer();
                    currentConfig = (CallConfig) connectionConfig;
                    opponentPlatform = currentConfig.getDevicePlatform();

                    setRemoteSessionDescription(currentConfig.getSessionDescription());
                    acceptReceived(remoteSdp);
                }
            });
        }

        @Override
        public void onRejected(ConnectionConfig connectionConfig) {
            // Only stops the repeating signal; state and the peer connection stay as they were.
            stopCallTimer();
            logMessage("rejected call from" + connectionConfig.getToUser());
        }

        @Override
        public void onParametersChanged(final ConnectionConfig connectionConfig) {
            logMessage("onParametersChanged");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PlatformConfig platformConfig = (PlatformConfig) connectionConfig;
                }
            });
        }

        @Override
        public void onIceCandidate(final ConnectionConfig connectionConfig) {
            logMessage("onIceCandidate remote");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Remote candidates apply only while ESTABLISHING or ACTIVE; any that arrive
                    // earlier are dropped, not cached.
                    if (peerConnection != null && isVideoChatActive()) {
                        peerConnection.addIceCandidate(((CandidateConfig) connectionConfig).getIceCandidate());
                    }
                }
            });
        }

        @Override
        public void onStop(ConnectionConfig connectionConfig) {
            // Only stops the timer; the peer connection stays until disposeConnection is called.
            stopCallTimer();
            logMessage("onStop remote");
        }

        @Override
        public void onClosed(String error) {
        }
    }

    /**
     * checkInitVideo and checkInitAudio notify it once per requested media kind during peer
     * connection setup, after a setMediaCaptureCallback call.
     */
    public interface MediaCaptureCallback {
        void onCaptureFail(WebRTC.MEDIA_STREAM mediaStream, String errorMessage);

        void onCaptureSuccess(WebRTC.MEDIA_STREAM mediaStream);
    }
}
