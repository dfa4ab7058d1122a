/*
 * Process-wide singleton around the FFmpeg Android library. The first getInstance call stores its
 * Activity and starts loading the ffmpeg binary, and ff_ready becomes true only when the load
 * reports success. runCommand executes one argument array and reports a single boolean to the
 * matching step1, step2 or step3 of a StepCallback. The report is made in onFinish, and it is true
 * only if onSuccess came before it.
 */
package com.velrera.camera.utils;

import android.app.Activity;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

public class FFUtils {

    private Activity context;
    public boolean ff_ready;
    /**
     * Built once; later getInstance calls ignore their Activity argument and reuse the first one.
     */
    private static FFUtils instance;

    private FFUtils(Activity context) {
        this.context = context;
        loadBinary();
    }

    public static FFUtils getInstance(Activity context) {
        if (instance == null) {
            instance = new FFUtils(context);
        }
        return instance;
    }

    private void loadBinary() {
        FFmpeg ffmpeg = FFmpeg.getInstance(context);
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onStart() {
                    Log.e("reali", "binary start");
                }

                @Override
                public void onFailure() {
                    Log.e("reali", "binary fail");
                }

                @Override
                public void onSuccess() {
                    // The only place the flag is set; a load failure or
                    // FFmpegNotSupportedException leaves it false.
                    ff_ready = true;
                    Log.e("reali", "binary ready");
                    getDeviceFFmpegVersion();
                    getLibraryFFmpegVersion();
                }

                @Override
                public void onFinish() {
                    Log.e("reali", "binary finish");
                }
            });
        } catch (FFmpegNotSupportedException e) {
            e.printStackTrace();
        }
    }

    private void getLibraryFFmpegVersion() {
        FFmpeg ffmpeg = FFmpeg.getInstance(context);

        try {
            String lib_vers = ffmpeg.getDeviceFFmpegVersion();
            Log.e("reali", "library lib vers - " + lib_vers);
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }

    private void getDeviceFFmpegVersion() {
        FFmpeg ffmpeg = FFmpeg.getInstance(context);

        try {
            String lib_vers = ffmpeg.getDeviceFFmpegVersion();
            Log.e("reali", "device ff vers - " + lib_vers);
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }

    public void runCommand(String[] cmd, StepCallback call, int step) {
        FFmpeg ffmpeg = FFmpeg.getInstance(context);
        try {
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {

                // Starts false and is set by onSuccess or onFailure, so a command that ends
                // without either reports failure.
                boolean res = false;

                @Override
                public void onStart() {

                }

                @Override
                public void onProgress(String message) {
                    Log.e("reali", "cmd " + step + " onProgress - " + message);
                }

                @Override
                public void onFailure(String message) {
                    Log.e("reali", "cmd " + step + " fail - " + message);
                    res = false;
                }

                @Override
                public void onSuccess(String message) {
                    Log.e("reali", "cmd " + step + " ok");
                    res = true;
                }

                @Override
                public void onFinish() {
                    Log.e("reali", "cmd " + step + " finish");
                    // Reporting only from onFinish gives exactly one callback per command that
                    // reaches the finish stage.
                    sendRes(res);
                }

                private void sendRes(boolean answer) {
                    // A step value other than 1, 2 or 3 produces no callback.
                    if (step == 1) {
                        call.step1(answer);
                    } else if (step == 2) {
                        call.step2(answer);
                    } else if (step == 3) {
                        call.step3(answer);
                    }
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // When another command is still running, the exception is only printed and no step
            // callback is made for this command.
            e.printStackTrace();
        }
    }


    /**
     * Implemented by AppendUtils; each method receives the result of the command started with the
     * matching step number.
     */
    interface StepCallback {
        void step1(boolean result);

        void step2(boolean result);

        void step3(boolean result);
    }
}
