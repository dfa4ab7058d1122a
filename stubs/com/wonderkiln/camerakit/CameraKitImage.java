/* Stand-in for CameraKit's picture (see CameraView); the stand-in camera takes none. */
package com.wonderkiln.camerakit;

public class CameraKitImage {
}
