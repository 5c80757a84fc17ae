/*
 * Runs one WebRTC audio or video call between two users, exchanging offers, answers, ICE
 * candidates, orientation changes and stop or reject messages over a QBSignalingChannel. The
 * caller uses call, which builds the peer connection and starts an initiator observer. The callee
 * passes the received CallConfig to accept, which builds the connection and answers the stored
 * remote description. Both paths go through initPeerConnection, which fills currentConfig, the
 * media constraints, the factory and the local stream. Local ICE candidates are cached until the
 * state is ACTIVE, and disposeConnection ends the instance for good.
 */
package com.quickblox.module.videochat_webrtc;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.AudioManager;

import com.quickblox.internal.core.helper.Lo;
import com.quickblox.module.chat.exceptions.QBChatException;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.videochat_webrtc.model.CallConfig;
import com.quickblox.module.videochat_webrtc.model.CandidateConfig;
import com.quickblox.module.videochat_webrtc.model.ConnectionConfig;
import com.quickblox.module.videochat_webrtc.model.PlatformConfig;
import com.quickblox.module.videochat_webrtc.model.StopConfig;
import com.quickblox.module.videochat_webrtc.render.VideoCallBacks;
import com.quickblox.module.videochat_webrtc.render.VideoStreamsView;
import com.quickblox.module.videochat_webrtc.signaling.PeerInitiatorObserver;
import com.quickblox.module.videochat_webrtc.signaling.PeerOpponentObserver;
import com.quickblox.module.videochat_webrtc.signaling.PeerResponderObserver;
import com.quickblox.module.videochat_webrtc.signaling.SIGNAL_STATE;
import com.quickblox.module.videochat_webrtc.utils.ISessionDescriptionParser;
import com.quickblox.module.videochat_webrtc.utils.IceServersUtility;
import com.quickblox.module.videochat_webrtc.utils.ScreenUtils;
import com.quickblox.module.videochat_webrtc.utils.SessionDescrpitionBuilder;
import com.quickblox.module.videochat_webrtc.utils.SessionOperationHandler;
import com.quickblox.module.videochat_webrtc.utils.UnhandledExceptionHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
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
 * Lifecycle is INACTIVE, then ESTABLISHING for a placed call or ACTIVE once accepted, then CLOSED
 * after disposeConnection. Since CLOSED is not INACTIVE, a disposed instance rejects every further
 * call or accept.
 */
public class QBVideoChat {

    private static final String TAG = QBVideoChat.class.getSimpleName();
    /**
     * Receives local peer connection events and moves most of them onto the activity's UI thread.
     */
    private final PCObserver pcObserver = new PCObserver();
    private final Lo lo = new Lo(new WebRTC());
    private Activity activity;
    private QBSignalingChannel signalingChannel;
    /**
     * Added to the channel in the constructor and removed in disposeConnection, so remote messages
     * reach this object only between those two points.
     */
    private QBSignalingChannel.SignalingListener signalingListener = new VideoChatSignalingListener();
    private PeerConnection peerConnection;
    private PeerOpponentObserver sdpObserver;
    private MediaConstraints mediaConstraints;
    private VideoSource videoSource;
    /**
     * True while the capturer is stopped for any reason, whether a pause or the user turning the
     * camera off.
     */
    private boolean videoSourceStopped;
    /**
     * Set only by disableCamera, so onActivityResume can tell a user's choice apart from a pause
     * and keep the camera off.
     */
    private boolean cameraDisabled;
    private boolean soundMuted;
    private VideoStreamsView vsv;
    /**
     * Always holds the rewritten form produced by buildRemoteDescription, never the SDP exactly as
     * received.
     */
    private SessionDescription remoteSdp;
    private CallConfig currentConfig;
    private QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION opponentOrientation;
    private QBSignalingChannel.PLATFORM opponentPlatform;
    private MediaStream remoteStream;
    private MediaCaptureCallback mediaCaptureCallback;
    private VIDEO_CHAT_STATE state = VIDEO_CHAT_STATE.INACTIVE;
    /**
     * Synchronized set in insertion order, so cached candidates are sent in the order they were
     * gathered. sendCacheCandidates locks it explicitly while iterating.
     */
    private Set<IceCandidate> cacheCandidates = Collections.synchronizedSet(new LinkedHashSet<IceCandidate>());
    private WebRTC.MEDIA_STREAM callStreamType = WebRTC.MEDIA_STREAM.VIDEO;
    /**
     * Becomes true only in disposeConnection. The stats logger checks it on each run, and a second
     * dispose returns early because of it.
     */
    private Boolean quit = false;
    private PeerConnectionFactory peerConnectionFactory;

    private boolean logEnabled;

    void setLoggerEnabled() {
        logEnabled = true;
    }

    public QBVideoChat(Activity activity, QBSignalingChannel signalingChannel, VideoStreamsView vsv) {
        // A false result from the global WebRTC setup is only logged, and construction carries on.
        showAbortMessage(PeerConnectionFactory.initializeAndroidGlobals(activity), "Failed to initializeAndroidGlobals");
        this.activity = activity;
        logMessage("init video chat");
        this.signalingChannel = signalingChannel;
        this.vsv = vsv;
        // Without a view, only audio is set up. getUserMedia skips video and no stats logger is
        // started.
        if (this.vsv != null) {
            int degrees = defineRotation();
            this.vsv.setLocalOrientation(degrees);
            this.vsv.setRemoteOrientation(0);
        }

        registerOnSignaling();
        // This replaces the default handler for every thread in the process, not just the threads
        // of this call.
        Thread.setDefaultUncaughtExceptionHandler(new UnhandledExceptionHandler(activity, this));
    }

    public QBVideoChat(Activity activity, QBSignalingChannel signalingChannel) {
        this(activity, signalingChannel, null);
    }

    /**
     * Used when the offer is already in hand. The SDP goes through the same codec rewrite as one
     * received by onCall.
     */
    public QBVideoChat(Activity activity, QBSignalingChannel signalingChannel, VideoStreamsView vsv,
            SessionDescription remoteSdp) {
        this(activity, signalingChannel, vsv);
        this.remoteSdp = buildRemoteDescription(remoteSdp);
    }

    public void setVideoView(VideoStreamsView vsv) {
        boolean statsLogged = this.vsv != null;
        this.vsv = vsv;
        // Outside INACTIVE, the first view set after none starts the stats logger on it; a logger
        // already running posts to whichever view is set, and a view set before a call waits until
        // the peer connection is built.
        if (!VIDEO_CHAT_STATE.INACTIVE.equals(state) && !statsLogged && vsv != null) {
            enableVideoView();
        }
    }

    public void setMediaCaptureCallback(MediaCaptureCallback mediaCaptureCallback) {
        this.mediaCaptureCallback = mediaCaptureCallback;
    }

    /**
     * Clears whatever callback is set, whichever object is passed in.
     */
    public void removeMediaCaptureCallback(MediaCaptureCallback mediaCaptureCallback) {
        this.mediaCaptureCallback = null;
    }

    public VIDEO_CHAT_STATE getState() {
        return state;
    }

    public void call(QBUser toUser, QBUser fromUser, WebRTC.MEDIA_STREAM callStreamType) {
        // Throws for ESTABLISHING, ACTIVE and CLOSED, so one instance can place a call only while
        // INACTIVE and never after disposal.
        if (isVideoChatPreparingOrActive()) {
            throw new IllegalStateException("State is wrong for perform call");
        }
        QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION rotation = convertToIosRotation(activity.getResources().getConfiguration());
        // The current time in milliseconds becomes the connection session id that ties every later
        // signaling message to this call.
        initPeerConnection(toUser, fromUser, rotation, String.valueOf(System.currentTimeMillis()), callStreamType);
        sdpObserver = new PeerInitiatorObserver(this.activity, peerConnection, mediaConstraints,
                this.signalingChannel, currentConfig);
        sdpObserver.setSessionStatusHandler(new SessionOperationHandler());
        ((PeerInitiatorObserver) sdpObserver).initiate();
        // The state stays ESTABLISHING until onAccepted moves it to ACTIVE, and local candidates
        // are cached until then.
        state = VIDEO_CHAT_STATE.ESTABLISHING;
    }

    public void accept(CallConfig callConfig) {
        if (isVideoChatPreparingOrActive()) {
            throw new IllegalStateException("State is wrong for perform call");
        }
        initPeerConnection(callConfig.getToUser(), callConfig.getFromUser(),
                callConfig.getDeviceOrientation(), callConfig.getConnectionSession(), callConfig.getCallStreamType());
        // opponentPlatform must be set before onRemoteConfigurationChanged, which uses it to
        // choose Android or iOS degrees for the remote view.
        opponentPlatform = callConfig.getDevicePlatform();
        onRemoteConfigurationChanged(callConfig.getDeviceOrientation());
        setRemoteSessionDescription(callConfig.getSessionDescription());

        QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION rotation = convertToIosRotation(activity.getResources().getConfiguration());
        currentConfig.setDeviceOrientation(rotation);
        sdpObserver = new PeerResponderObserver(peerConnection, this.activity, mediaConstraints, signalingChannel, currentConfig);
        sdpObserver.setSessionStatusHandler(new SessionOperationHandler());
        sdpObserver.setRemoteDescription(remoteSdp);
        // The state is set to ACTIVE before the cache is flushed. Candidates gathered from now on
        // are sent at once by PCObserver.onIceCandidate.
        state = VIDEO_CHAT_STATE.ACTIVE;
        sendCacheCandidates();
    }

    public void setRemoteSessionDescription(SessionDescription remoteSdp) {
        this.remoteSdp = buildRemoteDescription(remoteSdp);
    }

    /**
     * Only sends the reject and resets the state. No peer connection is built or torn down here.
     */
    public void reject(QBUser toUser, String connectionSession) {
        ConnectionConfig config = new ConnectionConfig(toUser, connectionSession);
        signalingChannel.sendReject(config);
        state = VIDEO_CHAT_STATE.INACTIVE;
    }

    public void stopCall() {
        // After disposal the state is CLOSED, so this branch runs again. currentConfig is null by
        // then, so no stop is sent, and disposeConnection returns at once.
        if (!isVideoChatNotActive()) {
            if (currentConfig != null) {
                StopConfig config = new StopConfig(currentConfig.getToUser()
                        , currentConfig.getConnectionSession(), QBSignalingChannel.STOP_REASON.kStopVideoChatCallStatus_Manually);
                signalingChannel.sendStop(config);
            }
            disposeConnection();
        }
    }

    private void stop() {
        peerConnection.close();
        if (remoteStream != null && remoteStream.videoTracks.size() > 0) {
            remoteStream.videoTracks.remove(0);
        }
        remoteStream = null;
        state = VIDEO_CHAT_STATE.INACTIVE;
    }

    private void unregisterFromSignaling() {
        if (signalingChannel != null) {
            signalingChannel.removeSignalingListener(signalingListener);
            signalingChannel = null;
        }
    }

    /**
     * Changes the device-wide microphone mute through AudioManager. isMicrophoneMute reads the
     * same system setting back.
     */
    public void muteMicrophone(boolean mute) {
        AudioManager audioManager =
                ((AudioManager) this.activity.getSystemService(activity.AUDIO_SERVICE));
        audioManager.setMicrophoneMute(mute);
    }

    /**
     * Mutes STREAM_MUSIC, the stream that initAudio binds to the volume keys. soundMuted only
     * reflects the last value passed here.
     */
    public void muteSound(boolean mute) {
        soundMuted = mute;
        AudioManager audioManager =
                ((AudioManager) this.activity.getSystemService(activity.AUDIO_SERVICE));
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
    }

    /**
     * Does nothing without a view or before a video source exists, for example in an audio-only
     * call.
     */
    public void disableCamera() {
        if (vsv == null) {
            return;
        }
        if (videoSource != null) {
            videoSource.stop();
            videoSourceStopped = true;
            cameraDisabled = true;
            vsv.setVideoMode(VideoStreamsView.VIDEO_MODE.NOT_ACTIVE);
        }
    }

    public void enableCamera() {
        if (vsv == null) {
            return;
        }
        // Restarts only a source that is stopped, so a second call with the camera already running
        // changes nothing.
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
        // Video Streams View onResume.
        if (vsv != null) {
            vsv.onResume();
        }
        // Video source onResume: a camera the user disabled stays off.
        if (videoSource != null && videoSourceStopped && !cameraDisabled) {
            videoSource.restart();
            videoSourceStopped = false;
        }
    }

    /**
     * Updates the local orientation in currentConfig, rotates the local preview and tells the
     * opponent through sendNewParameters, but only while a call config exists.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        logMessage("onConfigurationChanged");
        QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION orientation = convertToIosRotation(newConfig);
        if (currentConfig != null) {
            currentConfig.setDeviceOrientation(orientation);
        }
        int degrees = defineRotation();
        if (vsv != null) {
            vsv.setLocalOrientation(degrees);
        }

        if (currentConfig != null) {
            PlatformConfig platformConfig = new PlatformConfig(currentConfig.getToUser(),
                    currentConfig.getConnectionSession(),
                    orientation);
            signalingChannel.sendNewParameters(platformConfig);
        }
    }

    public boolean isMicrophoneMute() {
        AudioManager audioManager =
                ((AudioManager) this.activity.getSystemService(activity.AUDIO_SERVICE));
        return audioManager.isMicrophoneMute();
    }

    public void onActivityPause() {
        // Video Stream View onPause.
        if (vsv != null) {
            vsv.onPause();
        }
        // Video source onPause.
        if (videoSource != null) {
            videoSource.stop();
            videoSourceStopped = true;
        }
    }

    private void registerOnSignaling() {
        if (signalingChannel != null) {
            signalingChannel.addSignalingListener(signalingListener);
        }
    }


    /**
     * Returns 0 when there is no activity. Otherwise it hands the display rotation and
     * configuration to ScreenUtils for the local preview angle.
     */
    private int defineRotation() {
        if (activity == null) {
            return 0;
        }
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        return ScreenUtils.defineAndroidRotation(rotation, activity.getResources().getConfiguration());
    }

    /**
     * Gives the orientation in the form sent to the opponent. Unlike defineRotation, it needs a
     * non-null activity.
     */
    private QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION convertToIosRotation(Configuration newConfig) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        return ScreenUtils.defineRotation(rotation, newConfig);
    }

    private void addCandidateToCache(IceCandidate iceCandidate) {
        logMessage("addCandidateToCache");
        cacheCandidates.add(iceCandidate);
    }

    /**
     * Makes the volume keys control STREAM_MUSIC, the same stream muteSound mutes.
     */
    private void initAudio() {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * The order matters: constraints must exist before createPeerConnection, which passes them to
     * the factory and reads them in checkInitVideo and checkInitAudio.
     */
    private void initPeerConnection(QBUser toUser, QBUser fromUser,
            QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION rotation, String connSession, WebRTC.MEDIA_STREAM callStreamType) {
        logMessage("initPeerConnection calltype=" + callStreamType);
        currentConfig = new CallConfig(toUser, connSession, rotation);
        currentConfig.setCallStreamType(callStreamType);
        currentConfig.setFromUser(fromUser);
        List<PeerConnection.IceServer> iceServers = loadIceServers();
        initConstraints(currentConfig.getCallStreamType());
        initAudio();
        createPeerConnection(iceServers);
    }

    /**
     * Audio is always requested. Video is requested only for a VIDEO call, and this is the only
     * switch checkInitVideo looks at, so an audio call never opens the camera even with a view
     * set.
     */
    private void initConstraints(WebRTC.MEDIA_STREAM callStreamType) {
        mediaConstraints = new MediaConstraints();
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        if (WebRTC.MEDIA_STREAM.VIDEO.equals(callStreamType)) {
            mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        }
    }

    /**
     * A read failure or a null result both give an empty list, so the connection is still created,
     * just without configured ICE servers.
     */
    private List<PeerConnection.IceServer> loadIceServers() {
        List<PeerConnection.IceServer> iceServers = null;
        try {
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
     * Runs on the caller's side when the answer arrives. The state becomes ACTIVE even when
     * peerConnection is null, and in that case only an error is logged.
     */
    private void acceptReceived(SessionDescription remoteSdp) {
        state = VIDEO_CHAT_STATE.ACTIVE;
        logMessage("acceptReceived:" + remoteSdp.description + " observer" + sdpObserver.toString());
        if (peerConnection != null) {
            peerConnection.setRemoteDescription(sdpObserver, remoteSdp);
            sendCacheCandidates();
        } else {
            lo.ge("peerConnection is null");
        }
    }

    /**
     * Keeps the SDP type and passes only the description text, together with the ISAC_16000 codec
     * choice, to the builder's parse.
     */
    private SessionDescription buildRemoteDescription(SessionDescription remoteSdp) {
        SessionDescrpitionBuilder builder = new SessionDescrpitionBuilder();
        String sdp = builder.parse(remoteSdp.description, ISessionDescriptionParser.AUDIO_CODEC.ISAC_16000);
        return new SessionDescription(remoteSdp.type, sdp);
    }

    /**
     * Requires currentConfig to be set. One CandidateConfig is updated with each cached candidate
     * in turn and sent. An empty cache sends nothing.
     */
    private void sendCacheCandidates() {
        synchronized (cacheCandidates) {
            CandidateConfig config = new CandidateConfig(currentConfig.getToUser(), currentConfig.getConnectionSession(), null);
            for (IceCandidate candidate : cacheCandidates) {
                config.setIceCandidate(candidate);
                signalingChannel.sendCandidate(config);
            }
        }

    }

    /**
     * Builds the local stream: video only when a view exists, then audio. Any track that fails is
     * reported to the MediaCaptureCallback, and the stream is added either way.
     */
    private void getUserMedia() {
        MediaStream lMS = peerConnectionFactory.createLocalMediaStream("ARDAMS");

        if (vsv != null) {
            checkInitVideo(lMS);
        }
        checkInitAudio(lMS);

        peerConnection.addStream(lMS, new MediaConstraints());
    }

    private void checkInitVideo(MediaStream lMS) {
        // The loop only looks for the video key. The break stops it after the first match, so
        // capture is tried at most once.
        for (MediaConstraints.KeyValuePair mediaConstraint : mediaConstraints.mandatory) {
            if (!"OfferToReceiveVideo".equals(mediaConstraint.getKey())) {
                continue;
            }

            VideoCapturer capturer = getVideoCapturer();
            if (capturer != null) {
                MediaConstraints videoConstraints = new MediaConstraints();

                // The video source is kept in a field so pause, resume, the camera toggles and
                // disposeConnection can stop, restart or release it.
                videoSource = peerConnectionFactory.createVideoSource(capturer, videoConstraints);
                VideoTrack videoTrack = peerConnectionFactory.createVideoTrack("ARDAMSv0", videoSource);
                videoTrack.addRenderer(new VideoRenderer(new VideoCallBacks(vsv, VideoStreamsView.Endpoint.LOCAL)));
                lMS.addTrack(videoTrack);
                notifyCaptureSuccess(WebRTC.MEDIA_STREAM.VIDEO);
            } else {
                notifyCaptureError(WebRTC.MEDIA_STREAM.VIDEO, "Can not connect to camera");
            }
            break;
        }
    }

    private void notifyCaptureError(WebRTC.MEDIA_STREAM errorStream, String error) {
        if (mediaCaptureCallback != null) {
            mediaCaptureCallback.onCaptureFail(errorStream, error);
        }
    }

    private void notifyCaptureSuccess(WebRTC.MEDIA_STREAM stream) {
        if (mediaCaptureCallback != null) {
            mediaCaptureCallback.onCaptureSuccess(stream);
        }
    }

    private void checkInitAudio(MediaStream lMS) {
        for (MediaConstraints.KeyValuePair mediaConstraint : mediaConstraints.mandatory) {
            if (!"OfferToReceiveAudio".equals(mediaConstraint.getKey())) {
                continue;
            }
            // A null track is reported through onCaptureFail, and the stream is added without
            // audio.
            AudioTrack audio = peerConnectionFactory.createAudioTrack("ARDAMSa0");
            if (audio != null) {
                lMS.addTrack(audio);
                notifyCaptureSuccess(WebRTC.MEDIA_STREAM.AUDIO);
            } else {
                notifyCaptureError(WebRTC.MEDIA_STREAM.AUDIO, "Can not connect to audio manager");
            }
            break;
        }
    }

    private void createPeerConnection(List<PeerConnection.IceServer> iceServers) {
        logMessage("create peerConnection");
        // A new factory is made for each call. disposeConnection releases it after the peer
        // connection that came from it.
        peerConnectionFactory = new PeerConnectionFactory();
        // create peerConnection
        peerConnection = peerConnectionFactory.createPeerConnection(iceServers, mediaConstraints, pcObserver);
        // With a view already present, the stats logger starts here. setVideoView starts it later
        // for a view set during a call.
        if (vsv != null) {
            enableVideoView();
        }
        getUserMedia();
    }

    // Logs peer connection stats every 10 seconds until the connection is disposed.
    private void enableVideoView() {
        final Runnable repeatedStatsLogger = new Runnable() {
            public void run() {
                logMessage("enable video thread");
                synchronized (quit) {
                    if (quit) {
                        return;
                    }
                    // Keeps a reference to this runnable so the stats callback can post the same
                    // logger again.
                    final Runnable runnableThis = this;
                    boolean success = peerConnection.getStats(new StatsObserver() {
                        public void onComplete(StatsReport[] reports) {
                            for (StatsReport report : reports) {
                                logMessage("Stats: " + report.toString());
                            }
                            // The next run is scheduled only from the stats callback. If getStats
                            // returns false, or the view is gone, logging stops for this connection.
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
        vsv.postDelayed(repeatedStatsLogger, 10000);
    }

    /**
     * Tries 16 names in a fixed order: front before back, index 0 before 1, and orientation 270,
     * 180, 90, then 0. The first name tried is "Camera 0, Facing front, Orientation 270". The
     * first capturer created wins, and null means none matched.
     */
    private VideoCapturer getVideoCapturer() {
        String[] cameraFacing = {"front", "back"};
        int[] cameraIndex = {0, 1};
        int[] cameraOrientation = {270, 180, 90, 0};
        for (String facing : cameraFacing) {
            for (int index : cameraIndex) {
                for (int orientation : cameraOrientation) {
                    String name = "Camera " + index + ", Facing " +
                            facing + ", Orientation " + orientation;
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

    /**
     * Drops the action, logging only, when there is no activity or it is finishing. Callbacks that
     * arrive during teardown are lost rather than run.
     */
    private void runOnUiThread(Runnable runnable) {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(runnable);
        } else {
            lo.ge("Context was lost. Cannot perform action");
        }
    }

    /**
     * Logs the message when the condition is false, and never stops the flow.
     */
    private void showAbortMessage(final boolean condition, final String msg) {
        if (!condition) {
            lo.ge(msg);
        }
    }

    private void logMessage(final String msg) {
        lo.g(msg);
    }

    /**
     * A peer on the android platform gets Android degrees. Any other value, including an unset
     * platform, gets iOS degrees.
     */
    private void onRemoteConfigurationChanged(QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION rotation) {
        opponentOrientation = rotation;
        if (QBSignalingChannel.PLATFORM.android.equals(opponentPlatform)) {
            if (vsv != null) {
                vsv.setRemoteOrientation(opponentOrientation.getDegreeAndroidRotation());
            }
        } else {
            if (vsv != null) {
                vsv.setRemoteOrientation(opponentOrientation.getDegreeIosRotation());
            }
        }
    }
    private boolean isVideoChatNotActive() {
        return VIDEO_CHAT_STATE.INACTIVE.equals(state);
    }

    private boolean isVideoChatActive() {
        return VIDEO_CHAT_STATE.ACTIVE.equals(state);
    }

    /**
     * True for ESTABLISHING, ACTIVE and CLOSED alike, which is why call, accept and onCall all
     * refuse work after disposal.
     */
    private boolean isVideoChatPreparingOrActive() {
        return !VIDEO_CHAT_STATE.INACTIVE.equals(state);
    }

    // -----Implementation of PCObserver------ //
    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            logMessage("onIceCandidate");
            // Local candidates found before the state is ACTIVE are only cached; sendCacheCandidates
            // sends them once the call is accepted.
            if (!isVideoChatActive()) {
                addCandidateToCache(candidate);
                return;
            }
            // The send and the caching both run on the UI thread. A candidate sent here also joins
            // the cache, so a later sendCacheCandidates sends it again.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Send to opponent.
                    if (currentConfig != null) {
                        logMessage("send Candidate");
                        CandidateConfig config = new CandidateConfig(currentConfig.getToUser(), currentConfig.getConnectionSession(), candidate);
                        signalingChannel.sendCandidate(config);
                    }
                    // Cache.
                    addCandidateToCache(candidate);
                }
            });
        }

        @Override
        public void onError() {
            logMessage("Peer connection error");
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        }

        /**
         * A remote stream with exactly one video track is drawn in the view's REMOTE area. A
         * stream with more tracks is only logged and gets no renderer.
         */
        @Override
        public void onAddStream(final MediaStream stream) {
            logMessage("onAddStream remote");
            runOnUiThread(new Runnable() {
                public void run() {
                    remoteStream = stream;
                    showAbortMessage(stream.audioTracks.size() <= 1 && stream.videoTracks.size() <= 1,
                            "Weird-looking stream: " + stream);
                    if (stream.videoTracks.size() == 1 && vsv != null) {
                        stream.videoTracks.get(0).addRenderer(
                                new VideoRenderer(new VideoCallBacks(vsv, VideoStreamsView.Endpoint.REMOTE)));
                    }
                }
            });
        }

        @Override
        public void onRemoveStream(final MediaStream stream) {
            logMessage("onRemoveStream");
            runOnUiThread(new Runnable() {
                public void run() {
                    // Releases the first video track of the removed stream, if it has one. Audio
                    // tracks are left alone.
                    if (stream.videoTracks.size() > 0) {
                        stream.videoTracks.get(0).dispose();
                    }
                }
            });
        }

        @Override
        public void onDataChannel(final DataChannel dc) {
            // Any data channel the peer opens ends in a RuntimeException thrown on the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    throw new RuntimeException(
                            "Qn Chat doesn't use data channels, but got: " + dc.label() + " anyway!");
                }
            });
        }
    }

    // -----Implementation of SignalingListener------ //

    private class VideoChatSignalingListener implements QBSignalingChannel.SignalingListener {
        @Override
        public void onClosed(String s) {
        }

        @Override
        public void onError(SIGNAL_STATE signal_state, QBChatException e) {
        }

        @Override
        public void onCall(final ConnectionConfig config) {
            logMessage("onCall");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // onCall only records the offer. The state stays unchanged until accept is
                    // called. An offer that comes while a call is placed or active leaves it alone.
                    if (isVideoChatPreparingOrActive()) {
                        return;
                    }
                    currentConfig = (CallConfig) config;
                    opponentPlatform = currentConfig.getDevicePlatform();
                    onRemoteConfigurationChanged(currentConfig.getDeviceOrientation());
                    remoteSdp = buildRemoteDescription(currentConfig.getSessionDescription());
                }
            });
        }

        @Override
        public void onAccepted(final ConnectionConfig config) {
            logMessage("onAccept");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentConfig = (CallConfig) config;
                    opponentPlatform = currentConfig.getDevicePlatform();
                    onRemoteConfigurationChanged(currentConfig.getDeviceOrientation());
                    setRemoteSessionDescription(currentConfig.getSessionDescription());
                    acceptReceived(remoteSdp);
                }
            });
        }

        @Override
        public void onRejected(ConnectionConfig config) {
            // Only logs; the state is left as it is.
            logMessage("rejected call from" + config.getToUser());
        }

        @Override
        public void onParametersChanged(final ConnectionConfig config) {
            logMessage("onParametersChanged");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the remote view's rotation changes. currentConfig is not touched.
                    PlatformConfig platformConfig = (PlatformConfig) config;
                    onRemoteConfigurationChanged(platformConfig.getDeviceOrientation());
                }
            });
        }

        @Override
        public void onIceCandidate(final ConnectionConfig config) {
            logMessage("onIceCandidate remote");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Requires a built peer connection. Before call or accept, or after disposal,
                    // peerConnection is null here.
                    peerConnection.addIceCandidate(((CandidateConfig) config).getIceCandidate());
                }
            });
        }

        @Override
        public void onStop(ConnectionConfig config) {
            // A remote stop is only logged. The local connection stays open until stopCall or
            // disposeConnection is called.
            logMessage("onStop remote");
        }
    }

    /**
     * Runs at most once, guarded by quit. The peer connection and video source are released before
     * the factory that created them.
     */
    public void disposeConnection() {
        synchronized (quit) {
            if (quit) {
                return;
            }
            state = VIDEO_CHAT_STATE.CLOSED;
            quit = true;
            currentConfig = null;
            cacheCandidates.clear();

            if (peerConnection != null) {
                peerConnection.dispose();
                peerConnection = null;
            }

            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
            }

            if (peerConnectionFactory != null) {
                peerConnectionFactory.dispose();
                peerConnectionFactory = null;
            }

            // Clearing vsv also stops the stats logger, because its callback reposts only while a
            // view is set.
            if (vsv != null) {
                vsv.setVideoMode(VideoStreamsView.VIDEO_MODE.NOT_ACTIVE);
                vsv = null;
            }
            // After this the instance gets no more signaling messages, and a later
            // onConfigurationChanged sends nothing because currentConfig is already null.
            unregisterFromSignaling();
        }
    }

    // -----Public interfaces------ //
    public enum VIDEO_CHAT_STATE {INACTIVE, ESTABLISHING, ACTIVE, CLOSED}

    /**
     * Each stream type gets at most one callback, either success or failure, while the local
     * stream is built during call or accept.
     */
    public interface MediaCaptureCallback {
        public void onCaptureSuccess(WebRTC.MEDIA_STREAM type);

        public void onCaptureFail(WebRTC.MEDIA_STREAM type, String message);
    }
}
