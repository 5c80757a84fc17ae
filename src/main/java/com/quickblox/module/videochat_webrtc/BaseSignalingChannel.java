/*
 * Base for signaling channels that keeps a list of signaling listeners and passes chat connection
 * closures on to them as onClosed calls. Constructing it stores a signaling manager and registers
 * the object as a connection listener on the chat service.
 */
package com.quickblox.module.videochat_webrtc;

import com.quickblox.internal.core.helper.Lo;
import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.chat.QBSignaling;
import com.quickblox.module.chat.QBSignalingManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.AbstractConnectionListener;

public abstract class BaseSignalingChannel extends AbstractConnectionListener implements QBSignalingChannel {
    protected static final String TAG = WebRTC.TAG;

    protected Lo lo;
    /**
     * Copy-on-write list, so listeners can be added or removed while a closure notification is
     * iterating over it.
     */
    protected final List<SignalingListener> signalingListeners;
    protected QBSignalingManager signalingManager;
    protected QBSignaling signaling;

    /**
     * Uses the chat service's own signaling manager.
     */
    public BaseSignalingChannel() {
        this(QBChatService.getInstance().getSignalingManager());
        QBChatService.getInstance().addConnectionListener(this);
    }

    public BaseSignalingChannel(QBSignalingManager manager) {
        lo = new Lo(new WebRTC());
        signalingListeners = new CopyOnWriteArrayList<SignalingListener>();
        init(manager);
    }

    private void init(QBSignalingManager manager) {
        signalingManager = manager;
        QBChatService.getInstance().addConnectionListener(this);
    }

    @Override
    public void addSignalingListener(SignalingListener signalingListener) {
        // The contains check, based on equals, keeps each listener in the list at most once.
        if (!signalingListeners.contains(signalingListener)) {
            signalingListeners.add(signalingListener);
        }
    }

    @Override
    public void removeSignalingListener(SignalingListener signalingListener) {
        signalingListeners.remove(signalingListener);
    }

    @Override
    public void connectionClosed() {
        for (QBSignalingChannel.SignalingListener listener : getSignalingListeners()) {
            // A normal closure has no reason, so listeners get an empty message.
            listener.onClosed("");
        }
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        for (QBSignalingChannel.SignalingListener listener : getSignalingListeners()) {
            // A null localized message becomes an empty string, so listeners never receive null.
            String msg = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "";
            listener.onClosed(msg);
        }
    }
}
