// Stand-in for the WebRTC engine's org.webrtc.VideoCapturer (native library, not loadable on a
// desktop JVM): the members the SDK calls.
package org.webrtc;

import android.hardware.Camera;

/** A camera named "Camera <index>, Facing <front|back>, Orientation <degrees>". */
public class VideoCapturer {

    final String deviceName;

    private VideoCapturer(String deviceName) {
        this.deviceName = deviceName;
    }

    /** The capturer of the device's camera of that name, or null when the device has none such. */
    public static VideoCapturer create(String deviceName) {
        for (int index = 0; index < Camera.getNumberOfCameras(); index++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(index, info);
            String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
            if (deviceName.equals("Camera " + index + ", Facing " + facing + ", Orientation " + info.orientation)) {
                return new VideoCapturer(deviceName);
            }
        }
        return null;
    }
}
