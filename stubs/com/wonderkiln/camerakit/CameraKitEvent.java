/* Stand-in for CameraKit's event (see CameraView). */
package com.wonderkiln.camerakit;

public class CameraKitEvent {
    private final String type;

    public CameraKitEvent(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
