/*
 * Adds the device's screen orientation and platform to the user and session id held by the parent
 * config; CallConfig builds on it.
 */
package com.quickblox.module.videochat_webrtc.model;

import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.videochat_webrtc.QBSignalingChannel;

public class PlatformConfig extends ConnectionConfig {

    private QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION deviceOrientation;
    /**
     * Not set by the constructor, so it stays null until setDevicePlatform is called.
     */
    private QBSignalingChannel.PLATFORM devicePlatform;

    /**
     * Orientation is fixed at construction but can be replaced later through its setter.
     */
    public PlatformConfig(QBUser qbUser, String sessionId, QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION deviceOrientation) {
        super(qbUser, sessionId);
        this.deviceOrientation = deviceOrientation;
    }

    public QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION getDeviceOrientation() {
        return deviceOrientation;
    }

    public void setDeviceOrientation(QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION deviceOrientation) {
        this.deviceOrientation = deviceOrientation;
    }

    public QBSignalingChannel.PLATFORM getDevicePlatform() {
        return devicePlatform;
    }

    public void setDevicePlatform(QBSignalingChannel.PLATFORM devicePlatform) {
        this.devicePlatform = devicePlatform;
    }
}
