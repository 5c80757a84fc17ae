/*
 * Receives the supported preview sizes and frame rates on the main thread after a default camera
 * setup.
 */
package com.quickblox.module.videochat.model.listeners;

import android.hardware.Camera;

import java.util.List;

public interface OnCameraViewListener {

    public void onCameraInit(List<Camera.Size> previewSizes, List<Integer> previewFrameRates);
}
