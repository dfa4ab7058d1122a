/* Stand-in for CameraKit's constants (see CameraView). */
package com.wonderkiln.camerakit;

public class CameraKit {

    public static class Constants {
        public static final int FACING_BACK = 0;
        public static final int FACING_FRONT = 1;

        public static final int FLASH_OFF = 0;
        public static final int FLASH_TORCH = 3;

        public static final int METHOD_STANDARD = 0;

        public static final int VIDEO_QUALITY_480P = 0;
        public static final int VIDEO_QUALITY_720P = 1;
        public static final int VIDEO_QUALITY_1080P = 2;
        public static final int VIDEO_QUALITY_2160P = 3;
        public static final int VIDEO_QUALITY_HIGHEST = 4;
        public static final int VIDEO_QUALITY_QVGA = 7;
    }
}
