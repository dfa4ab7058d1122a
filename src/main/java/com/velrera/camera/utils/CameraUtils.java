package com.velrera.camera.utils;

import android.hardware.Camera;

/**
 * Finds the device's cameras by facing.
 */
public class CameraUtils {

    /**
     * Returns the id of the first back-facing camera, or -1 when there is none.
     */
    public static int findBackFacingCamera() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * Returns the id of the first front-facing camera, or -1 when there is none.
     */
    public static int findFrontFacingCamera() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }
}
