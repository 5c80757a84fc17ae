package com.quickblox.module.videochat_webrtc.model;

import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.videochat_webrtc.ISignalingChannel;

/**
 * Adds device orientation and device platform to the connection data.
 */
public class PlatformConfig extends ConnectionConfig {

    private ISignalingChannel.PLATFORM_DEVICE_ORIENTATION deviceOrientation;
    private ISignalingChannel.PLATFORM devicePlatform;

    /**
     * The third argument is stored as the orientation. The device platform stays null until
     * setDevicePlatform is called.
     */
    public PlatformConfig(QBUser qbUser, String sessionId, ISignalingChannel.PLATFORM_DEVICE_ORIENTATION devicePlatform) {
        super(qbUser, sessionId);
        this.deviceOrientation = devicePlatform;
    }

    public ISignalingChannel.PLATFORM_DEVICE_ORIENTATION getDeviceOrientation() {
        return deviceOrientation;
    }

    public void setDeviceOrientation(ISignalingChannel.PLATFORM_DEVICE_ORIENTATION deviceOrientation) {
        this.deviceOrientation = deviceOrientation;
    }

    public ISignalingChannel.PLATFORM getDevicePlatform() {
        return devicePlatform;
    }

    public void setDevicePlatform(ISignalingChannel.PLATFORM devicePlatform) {
        this.devicePlatform = devicePlatform;
    }
}
