/*
 * Converts a display rotation index (0 to 3) and the current Configuration orientation into either
 * a signaling orientation constant or an angle in degrees. Both public methods use two private
 * predicates that check two things: whether the Configuration orientation matches, and whether the
 * parity of the rotation matches a shift chosen by the DEVICE value. The parity result picks which
 * of two lookup tables, or which ±90 adjustment, applies.
 */
package com.quickblox.module.videochat_webrtc.utils;

import android.content.res.Configuration;

import com.quickblox.internal.core.helper.Lo;
import com.quickblox.module.videochat_webrtc.QBSignalingChannel;

public class ScreenUtils {

    /**
     * Shared static logger used by both public methods for debug output.
     */
    private static Lo log = new Lo(new ScreenUtils());


    private enum DEVICE {

        PHONE,

        TABLET
    }

    /**
     * Indexed directly by the rotation value, so rotation must be 0 to 3 or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    private static QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION[] tabletsOrientations = new QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION[]{
            QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION.landscape_right,
            QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION.portrait,
            QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION.landscape_left,
            QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION.portrait_upside_down
    };

    private static QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION[] phoneOrientations = new QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION[]{
            QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION.portrait,
            QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION.landscape_right,
            QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION.portrait_upside_down,
            QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION.landscape_left
    };


    /**
     * Maps a display rotation to the signaling orientation constant, the same for tablets and phones.
     *
     * @param rotation display rotation index
     * @return signaling orientation for the rotation
     */
    public static QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION defineRotation(int rotation, Configuration configuration) {
        // Stays portrait when configuration.orientation is neither portrait nor landscape, since
        // both branches are skipped.
        QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION deviceOrientation = QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION.portrait;

        // tablet in portrait/landscape or phone in portrait mode
        if (Configuration.ORIENTATION_PORTRAIT == configuration.orientation) {

            // In portrait, an odd rotation selects the tablet table and an even one the phone
            // table. For example, rotation 1 gives tabletsOrientations[1] = portrait, and rotation
            // 2 gives phoneOrientations[2] = portrait_upside_down.
            if (isPortraitValidOnDevice(rotation, configuration, DEVICE.TABLET)) {
                deviceOrientation = tabletsOrientations[rotation];
            } else {
                deviceOrientation = phoneOrientations[rotation];
            }
        }

        // tablet in portrait/landscape or phone in landscape mode
        else if (Configuration.ORIENTATION_LANDSCAPE == configuration.orientation) {

            // In landscape the parity is reversed. Rotation 0 gives tabletsOrientations[0] =
            // landscape_right, and rotation 1 gives phoneOrientations[1] = landscape_right.
            if (isLandscapeValidOnDevice(rotation, configuration, DEVICE.TABLET)) {
                deviceOrientation = tabletsOrientations[rotation];
            } else {
                deviceOrientation = phoneOrientations[rotation];
            }
        }

        log.g("converted orientation=" + rotation);

        return deviceOrientation;
    }


    public static int defineAndroidRotation(int rotation, Configuration configuration) {

        // Index times 90 gives degrees, then shifts by 90. Portrait with rotation 0 gives 0+90 =
        // 90. Landscape with rotation 1 gives 90-90 = 0. Portrait with rotation 1 matches neither
        // branch and stays 90. Results lie in 0 to 270 for inputs 0 to 3.
        int innerRotation = rotation * 90;
        // if phone in portrait mode
        if (isPortraitValidOnDevice(rotation, configuration, DEVICE.PHONE)) {
            innerRotation += 90;
        }
        // if phone in landscape mode
        else if (isLandscapeValidOnDevice(rotation, configuration, DEVICE.PHONE)) {
            innerRotation -= 90;
        }

        log.g("inner rotation=" + innerRotation);

        return innerRotation;
    }


    private static boolean isPortraitValidOnDevice(int rotation, Configuration configuration, DEVICE device) {

        // A shift of 1 means only odd rotations (1, 3) qualify for TABLET, and even rotations (0,
        // 2) for PHONE.
        int rotationShift = DEVICE.TABLET.equals(device) ? 1 : 0;

        return Configuration.ORIENTATION_PORTRAIT == configuration.orientation
                && ((rotation & 1) == rotationShift);
    }

    private static boolean isLandscapeValidOnDevice(int rotation, Configuration configuration, DEVICE device) {

        // The opposite of the portrait rule: even rotations qualify for TABLET, odd for PHONE.
        int rotationShift = DEVICE.TABLET.equals(device) ? 0 : 1;

        return Configuration.ORIENTATION_LANDSCAPE == configuration.orientation
                && ((rotation & 1) == rotationShift);
    }
}
