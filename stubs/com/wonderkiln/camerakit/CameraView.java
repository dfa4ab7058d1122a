/*
 * Stand-in for CameraKit's CameraView, the camera device, which no registry here serves. It opens
 * no camera: it keeps the camera's state, hands its events to every added listener later, on the
 * main looper, and writes each video part as a copy of the camera's feed, the video file named by
 * the system property camerakit.feed (by default stubs/camera-feed.mp4).
 */
package com.wonderkiln.camerakit;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<CameraKitEventListener> listeners = new ArrayList<>();
    private boolean started;
    private int facing = CameraKit.Constants.FACING_BACK;
    private int flash = CameraKit.Constants.FLASH_OFF;
    private File videoFile;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }

    public void addCameraKitListener(CameraKitEventListener listener) {
        listeners.add(listener);
    }

    public void setMethod(int method) {
    }

    public void setFocus(int focus) {
    }

    public void setCropOutput(boolean cropOutput) {
    }

    public void setPinchToZoom(boolean pinchToZoom) {
    }

    public void setVideoQuality(int videoQuality) {
    }

    /** Opens the camera if it is closed. */
    public void start() {
        if (!started) {
            started = true;
            opened();
        }
    }

    /** Closing the camera also ends the part that it records. */
    public void stop() {
        started = false;
        stopVideo();
    }

    public boolean isStarted() {
        return started;
    }

    /** An open camera is reopened on the new facing. */
    public void setFacing(int facing) {
        this.facing = facing;
        if (started) {
            opened();
        }
    }

    public boolean isFacingFront() {
        return facing == CameraKit.Constants.FACING_FRONT;
    }

    public int getFlash() {
        return flash;
    }

    public void setFlash(int flash) {
        this.flash = flash;
    }

    public void captureVideo(File videoFile) {
        this.videoFile = videoFile;
    }

    /** Ends the part: writes it from the feed, hands it on and reopens an open camera. */
    public void stopVideo() {
        if (videoFile == null) {
            return;
        }
        final CameraKitVideo video = new CameraKitVideo(videoFile);
        videoFile = null;
        try {
            Files.copy(Paths.get(System.getProperty("camerakit.feed", "stubs/camera-feed.mp4")),
                    video.getVideoFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CameraKitEventListener listener : listeners) {
                    listener.onVideo(video);
                }
            }
        });
        if (started) {
            opened();
        }
    }

    private void opened() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CameraKitEventListener listener : listeners) {
                    listener.onEvent(new CameraKitEvent("CKCameraOpenedEvent"));
                }
            }
        });
    }
}
