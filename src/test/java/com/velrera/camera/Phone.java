package com.velrera.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** The host's part: the phone that the app runs on in Robolectric. */
public class Phone {

    /** A back camera 0 (QVGA to 1080p) and a front camera 1 (QVGA to 720p), all granted. */
    public static Application setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // FFmpegAndroid loads its binary only on an x86 or ARM ABI it has a library for.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, CamcorderProfile.QUALITY_1080P);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, CamcorderProfile.QUALITY_720P);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return app;
    }

    /** Adds a camera with each profile from QVGA up to maxQuality. */
    public static void addCamera(int id, int facing, int maxQuality) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
        int[] qualities = {CamcorderProfile.QUALITY_QVGA, CamcorderProfile.QUALITY_480P,
                CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_2160P};
        for (int quality : qualities) {
            ShadowCamcorderProfile.addProfile(id, quality, ShadowCamcorderProfile.createProfile(30, quality,
                    MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 5_000_000, 30,
                    1280, 720, MediaRecorder.AudioEncoder.AAC, 96_000, 44_100, 2));
            if (quality == maxQuality) {
                return;
            }
        }
    }

    /** Runs the main looper until the condition holds, for work on other threads; 20 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Writes what the activity shows to target/screens/NAME.png. */
    public static void screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (OutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
