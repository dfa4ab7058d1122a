/* Stand-in for CameraKit's error (see CameraView); the stand-in camera raises none. */
package com.wonderkiln.camerakit;

public class CameraKitError {
}
