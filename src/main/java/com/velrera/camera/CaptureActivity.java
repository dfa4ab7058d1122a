/*
 * Runs a video-recording screen on a CameraKit CameraView that records in parts and passes the
 * part files to AppendUtils to join when a recording ends. onCreate binds the views and then walks
 * a chain of runtime permission requests (camera, microphone, storage). The last grant calls
 * initialize and initPreview, which start the preview and pick a quality from the profiles both
 * cameras support. Pausing, switching cameras mid-recording and leaving the screen each end the
 * current part with stopVideo. Resuming starts a new part file, and onVideo collects each finished
 * file in videoList. A 30-minute countdown caps total recorded time across parts and also drives
 * the elapsed-time label.
 */
package com.velrera.camera;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.velrera.camera.utils.AppendUtils;
import com.velrera.camera.utils.CameraUtils;
import com.velrera.camera.utils.FFUtils;
import com.velrera.camera.utils.Modes;
import com.wonderkiln.camerakit.CameraKit;
import com.wonderkiln.camerakit.CameraKitError;
import com.wonderkiln.camerakit.CameraKitEvent;
import com.wonderkiln.camerakit.CameraKitEventListener;
import com.wonderkiln.camerakit.CameraKitImage;
import com.wonderkiln.camerakit.CameraKitVideo;
import com.wonderkiln.camerakit.CameraView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CaptureActivity extends AppCompatActivity
{
    /**
     * Order matters here. initialize runs before the permission chain, so the views, listeners and
     * timers exist while permissions are still pending. The chain calls initialize again once
     * storage access is granted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        ButterKnife.bind(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        myContext = this;

        prefs = this.getSharedPreferences("local_settings", MODE_PRIVATE);

        loadAd();
        FFUtils.getInstance(this);
        initialize();
        checkCameraPermission();
    }


    /**
     * Requests one interstitial ad up front. If the load fails, isLoaded stays false and
     * openVideoList falls back to starting the list directly.
     */
    private void loadAd()
    {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.e("reali", "loaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.e("reali", "failed load " + errorCode);
            }

            @Override
            public void onAdClosed() {
                // When an ad was shown, navigation to the list happens here, once the ad is
                // dismissed.
                startVideoList();
            }
        });
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    @BindView(R.id.info_quality)
    TextView info_quality;
    @BindView(R.id.button_video_list)
    ImageButton button_video_list;
    @BindView(R.id.timer)
    TextView timer;
    @BindView(R.id.timer_l)
    View timer_layout;
    @BindView(R.id.imageView)
    ImageView img_status;
    @BindView(R.id.button_pause)
    ImageButton button_pause;
    @BindView(R.id.buttons)
    View buttons_layout;
    @BindView(R.id.button_ChangeCamera)
    ImageButton switchCamera;
    @BindView(R.id.flash)
    ImageButton flash;
    /**
     * Not bound by ButterKnife; initialize looks it up. A null value there means the event
     * listener has not been added yet.
     */
    private CameraView cameraView;
    @BindView(R.id.button_capture)
    ImageButton capture;

    /**
     * The facing the user chose. setCameraFace reapplies it in onResume, and chooseResolution
     * offers the back-only mode only while it is false.
     */
    private boolean cameraFront = false;
    /**
     * Set while a camera switch waits for camera events during an unpaused recording. The listener
     * clears it when the new part starts, and so do both stop methods.
     */
    private boolean doAction = false;
    /**
     * Becomes true in initPreview, so onResume restarts the camera only once the permission chain
     * has completed.
     */
    private boolean cameraPermission = false;
    /**
     * True from startRecord until a stop. While paused is true, no part is being written.
     */
    private boolean recording = false;
    private boolean paused = false;
    /**
     * Gates switchCameras. initPreview sets it from whether a front camera exists, then setQuality
     * overrides it from whether the front camera has a profile for the current quality.
     */
    private boolean isSwitchFuncAvailable = false;

    /**
     * Remaining time of the 30-minute budget, written on every tick so that a resumed part's timer
     * continues from where the paused one stopped.
     */
    private long millisUntilFinished;
    /**
     * The timer counting now: countDownTimerNew for the first part, and a fresh timer after each
     * resume.
     */
    private CountDownTimer countDownTimer;
    private CountDownTimer countDownTimerNew;
    /**
     * 30 × 60 × 1000 milliseconds, the cap on total recorded time across all parts of one
     * recording.
     */
    private final long maxDur = 1800000L;

    private Context myContext;

    /**
     * Paths of finished parts in recording order, handed to AppendUtils; startRecord clears it.
     */
    private List<String> videoList;
    /**
     * Path of the part being written, set by resumeRecord just before capture starts.
     */
    public static String lastFilename;
    public static String resFolderName;
    private SharedPreferences prefs;
    /**
     * The quality in use. maxMode is the highest quality both cameras share, and maxBackCameraMode
     * is the highest the back camera has alone; check_resolutions sets all three.
     */
    private Modes modeCurrent;
    private Modes maxMode;
    private Modes maxBackCameraMode;
    private final String KEY_LAST_QUALITY = "last_quality";

    /**
     * Undoes what onPause did by restarting the camera and showing the buttons. Until the
     * permission chain completes, cameraPermission is false, and initPreview starts the camera
     * itself.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (!hasCamera(myContext))
        {
            Toast.makeText(myContext, R.string.no_camera_message, Toast.LENGTH_LONG).show();
            finish();
        }
        setCameraFace();
        buttons_layout.setVisibility(View.VISIBLE);

        if (cameraPermission) {
            cameraView.start();
        }
    }

    /**
     * Called when the permission chain completes and again by resumeRecord before every part. Each
     * part therefore re-runs check_resolutions, which resets modeCurrent to maxMode and then
     * restores the saved quality. The switch button visibility set here is provisional, because
     * setQuality, reached through check_resolutions, sets it again.
     */
    private void initPreview() {
        if (CameraUtils.findFrontFacingCamera() < 0) {
            Toast.makeText(this, R.string.no_front_camera, Toast.LENGTH_LONG).show();
            switchCamera.setVisibility(View.GONE);
            isSwitchFuncAvailable = false;
        } else {
            switchCamera.setVisibility(View.VISIBLE);
            isSwitchFuncAvailable = true;
        }
        cameraPermission = true;

        cameraView.start();
        buttons_layout.setVisibility(View.VISIBLE);

        check_resolutions();
    }


    /**
     * First link of the permission chain. Each check either requests one permission with request
     * code 1, whose grant in onRequestPermissionsResult calls the next check, or calls the next
     * check directly when already granted. Below API 23 permissions come from the manifest, so the
     * chain goes straight through.
     */
    private void checkCameraPermission() {
        //check camera permission for API >= 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
                }
            } else {
                checkMicrophonePermission();
            }

        } else {
            checkMicrophonePermission();
        }

    }
    private void checkMicrophonePermission() {
        //check microphone permission for API >= 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                }
            } else {
                //we got microphone permission, now check if we have write storage permission (for saving video)
                checkWriteStoragePermission();
            }
        } else {
            checkWriteStoragePermission();
        }
    }

    private void checkWriteStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            } else {
                //we got write storage permission, we can start initializing stuff
                initialize();
                initPreview();
            }
        } else {
            initialize();
            initPreview();
        }
    }

    /**
     * Each request in the chain asks for a single permission, so only index 0 is inspected, and
     * permissions[0] tells which link to continue from. A denial or an empty result falls to the
     * last branch, which closes this activity and, on API 16 and up, the rest of its task.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && permissions[0].equals(Manifest.permission.CAMERA)) {
                    //camera permission granted, now get microphone permission
                    checkMicrophonePermission();

                } else if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && permissions[0].equals(Manifest.permission.RECORD_AUDIO)) {
                    //microphone permission granted, now get write storage permission
                    checkWriteStoragePermission();

                //all permissions granted, initialize and preview
                } else if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    initialize();
                    initPreview();

                } else {
                    // permission denied - quit all activities
                    finish();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        finishAffinity();
                    }
                }
                return;
            }
        }
    }

    /**
     * Runs twice, from onCreate and at the end of the permission chain. The second run replaces
     * videoList and countDownTimerNew with fresh objects and sets the same click listeners again.
     */
    public void initialize()
    {
        // resFolderName ends in a slash so that resumeRecord can append the file name directly.
        resFolderName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/snapcam/";
        new File(resFolderName).mkdirs();
        videoList = new ArrayList<>();

        // initialize runs twice (see onCreate), but the camera gets one listener: a second one would
        // take both steps of a deferred switch on the same event.
        boolean listening = cameraView != null;
        cameraView = findViewById(R.id.camera);
        if (!listening) cameraView.addCameraKitListener(new CameraKitEventListener() {
            @Override
            public void onEvent(CameraKitEvent event)
            {
                // Handles a camera switch requested while recording. pauseRecord has already ended
                // the current part, and the switch then takes two camera-opened events: the first
                // changes facing, the second starts the next part on the new camera. Other event
                // types are ignored at either step.
                if(doAction)
                {
                    if(step == 0)
                    {
                        if(event.getType().equals("CKCameraOpenedEvent"))
                        {
                            // Facing changes only once a camera-opened event arrives after the
                            // pause; step 1 then waits for the next opened event.
                            switchCamera();
                            showFaceStatus();
                            step = 1;
                        }
                    }
                    else if(step == 1)
                    {
                        if(event.getType().equals("CKCameraOpenedEvent"))
                        {
                            // A failed start closes the activity. doAction and step are reset
                            // either way, so later events are ignored.
                            if (!resumeRecord()) {
                                Toast.makeText(CaptureActivity.this, "System camera error", Toast.LENGTH_LONG).show();
                                finish();
                            }
                            doAction = false;
                            step = 0;
                        }
                    }
                }
            }

            @Override
            public void onError(CameraKitError error) {
                Log.e("reali", "CameraKitError " + error.toString());
            }

            @Override
            public void onImage(CameraKitImage image) {
                Log.e("reali", "CameraKitImage " + image.toString());
            }


            @Override
            public void onVideo(CameraKitVideo video) {
                // Adds the finished part only once; a callback whose path already ends the list is
                // just logged. Example: with list [a, b], lastFilename b is skipped, while
                // lastFilename c gives [a, b, c].
                if(videoList.isEmpty() || (!videoList.isEmpty() && !videoList.get(videoList.size() - 1).equals(lastFilename))) {
                    Log.v("reali", "super CameraKitVideo my " + lastFilename);
                    videoList.add(lastFilename);

                    // Joins only when recording is already false as this callback is handled, as
                    // after stopRecord. After a pause or a switch the flag is still true, and the
                    // part waits in the list. stopRecordPaused covers stops that come after the
                    // last part is already in.
                    if (!recording) {
                        Log.e("reali", "super 11111111");
                        try {
                            new AppendUtils(videoList, CaptureActivity.this, resFolderName).appendVideos();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(CaptureActivity.this, "Appending error", Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Log.e("reali", "super ERROR");
                }
            }
        });

        cameraView.setMethod(CameraKit.Constants.METHOD_STANDARD);
        cameraView.setFocus(1);
        cameraView.setFocus(2);
        cameraView.setCropOutput(false);
        cameraView.setPinchToZoom(true);
        // A starting value; setQuality replaces it from modeCurrent once check_resolutions runs.
        cameraView.setVideoQuality(CameraKit.Constants.VIDEO_QUALITY_HIGHEST);

        capture.setOnClickListener(captureListener);
        switchCamera.setOnClickListener(switchCameraListener);
        button_pause.setOnClickListener(pausePlayListener);
        // Shown by startRecord and hidden again by both stop methods.
        button_pause.setVisibility(View.GONE);

        flash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFlash();
                showFlashStatus();
            }
        });

        button_video_list.setOnClickListener(videoListListener);
        button_video_list.setVisibility(View.VISIBLE);

        // Hidden until initPreview shows the controls.
        buttons_layout.setVisibility(View.GONE);

        // Ticks once a second for at most maxDur. startRecord reuses this same object for each
        // recording, and CountDownTimer.start restarts from the full duration. onFinish stops the
        // recording at the 30-minute mark.
        countDownTimerNew = new CountDownTimer(maxDur, 1000) {
            public void onTick(long millisUntilFinished) {
                CaptureActivity.this.millisUntilFinished = millisUntilFinished;

                // Elapsed time is the budget minus what remains, so the label counts up. Example:
                // 1,200,000 ms left gives 1800 − 1200 = 600 s, which is min 10 and sec 0, shown as
                // "10:00". Elapsed time stays within 30 minutes, so min % 60 does not wrap.
                long sec = (maxDur / 1000) - millisUntilFinished / 1000;
                long min = sec / 60;

                sec = sec % 60;
                min = min % 60;
                String time = String.format("%02d:%02d", min, sec);
                timer.setText(time);
            }

            public void onFinish() {
                stopRecord();
                timer.setText("");
            }
        };
    }

    private void check_resolutions()
    {
        // The checks run from lowest to highest quality, so the last match wins. maxMode ends as
        // the highest profile both cameras support, or the back camera alone has when there is no
        // front camera. It stays null if none match, and setQuality then closes the activity.
        if (CamcorderProfile.hasProfile(CameraUtils.findBackFacingCamera(), CamcorderProfile.QUALITY_QVGA) && CamcorderProfile.hasProfile(CameraUtils.findFrontFacingCamera(), CamcorderProfile.QUALITY_QVGA))
        {
            maxMode = Modes.BOTH_QVGA;
        }

        if (CamcorderProfile.hasProfile(CameraUtils.findBackFacingCamera(), CamcorderProfile.QUALITY_480P) && CamcorderProfile.hasProfile(CameraUtils.findFrontFacingCamera(), CamcorderProfile.QUALITY_480P))
        {
            maxMode = Modes.BOTH_480;
        }

        if (CamcorderProfile.hasProfile(CameraUtils.findBackFacingCamera(), CamcorderProfile.QUALITY_720P) && CamcorderProfile.hasProfile(CameraUtils.findFrontFacingCamera(), CamcorderProfile.QUALITY_720P))
        {
            maxMode = Modes.BOTH_720;
        }

        if (CamcorderProfile.hasProfile(CameraUtils.findBackFacingCamera(), CamcorderProfile.QUALITY_1080P) && CamcorderProfile.hasProfile(CameraUtils.findFrontFacingCamera(), CamcorderProfile.QUALITY_1080P))
        {
            maxMode = Modes.BOTH_1080;
        }

        if (CamcorderProfile.hasProfile(CameraUtils.findBackFacingCamera(), CamcorderProfile.QUALITY_2160P) && CamcorderProfile.hasProfile(CameraUtils.findFrontFacingCamera(), CamcorderProfile.QUALITY_2160P))
        {
            maxMode = Modes.BOTH_2160;
        }

        {
            if (CamcorderProfile.hasProfile(CameraUtils.findBackFacingCamera(), CamcorderProfile.QUALITY_QVGA))
            {
                maxBackCameraMode = Modes.BOTH_QVGA;
            }

            if (CamcorderProfile.hasProfile(CameraUtils.findBackFacingCamera(), CamcorderProfile.QUALITY_480P))
            {
                maxBackCameraMode = Modes.BOTH_480;
            }

            if (CamcorderProfile.hasProfile(CameraUtils.findBackFacingCamera(), CamcorderProfile.QUALITY_720P))
            {
                maxBackCameraMode = Modes.BOTH_720;
            }

            if (CamcorderProfile.hasProfile(CameraUtils.findBackFacingCamera(), CamcorderProfile.QUALITY_1080P))
            {
                maxBackCameraMode = Modes.BOTH_1080;
            }

            if (CamcorderProfile.hasProfile(CameraUtils.findBackFacingCamera(), CamcorderProfile.QUALITY_2160P))
            {
                maxBackCameraMode = Modes.BOTH_2160;
            }
        }

        // Without a front camera, the back camera's modes are the ones to record in.
        if (CameraUtils.findFrontFacingCamera() < 0)
            maxMode = maxBackCameraMode;

        modeCurrent = maxMode;

        // Picking a quality is refused during a recording or a pause.
        info_quality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!recording && !paused)
                    chooseResolution();
            }
        });

        // A stored quality overrides maxMode; setQuality then applies modeCurrent to the view and
        // the label.
        tryGetSavedQuality();
        setQuality();
    }

    /**
     * Replaces modeCurrent with the last quality the user picked. An empty entry keeps maxMode. A
     * stored name that Modes lacks makes valueOf throw IllegalArgumentException, which is caught
     * and also keeps maxMode.
     */
    private void tryGetSavedQuality()
    {
        String quality = prefs.getString(KEY_LAST_QUALITY, "");

        if (!quality.isEmpty())
        {
            try {
                Modes mode = Modes.valueOf(quality);
                if (mode != null)
                {
                    modeCurrent = mode;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void saveCurrentQuality()
    {
        // Stores the constant's name, the form that valueOf reads back. commit writes
        // synchronously.
        prefs.edit().putString(KEY_LAST_QUALITY, modeCurrent.name()).commit();
    }

    View.OnClickListener videoListListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openVideoList();
        }
    };

    /**
     * Shows the interstitial on launch counts above 3 that are multiples of 3, such as 6, 9 and 12
     * (3 itself fails the first test), but only when ads are enabled and one is loaded. Otherwise
     * it goes straight to the list.
     */
    private void openVideoList()
    {
        SharedPreferences appRaterPreferences = getSharedPreferences("app_rater", Context.MODE_PRIVATE);
        long launch_count = appRaterPreferences.getLong("launch_count", 0);

        if (WelcomeActivity.showAds && launch_count > 3 && launch_count % 3 == 0 && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            startVideoList();
        }
    }

    /**
     * Finishes this screen after starting the list, so this screen is not left behind it in the
     * back stack.
     */
    private void startVideoList()
    {
        Intent intent = new Intent(CaptureActivity.this, VideoListActivity.class);
        startActivity(intent);
        finish();
    }

    View.OnClickListener pausePlayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks are ignored while the camera is stopped.
            if (cameraView.isStarted()) {
                if (paused) {
                    // Resuming writes a new part file through resumeRecord.
                    if (!resumeRecord()) {
                        Toast.makeText(CaptureActivity.this, "System camera error", Toast.LENGTH_LONG).show();
                        finish();
                    }

                    paused = false;
                    button_pause.setBackgroundResource(R.drawable.pause);
                    img_status.setImageResource(R.drawable.recording);
                    // A new timer over only the remaining time, so the label picks up where it
                    // stopped. Example: paused with 1,500,000 ms left ("05:00"), the new timer
                    // starts at 1,500,000 and still measures against maxDur, so it continues from
                    // "05:00".
                    countDownTimer = new CountDownTimer(millisUntilFinished, 1000) {
                        public void onTick(long millisUntilFinished) {
                            CaptureActivity.this.millisUntilFinished = millisUntilFinished;

                            long sec = (maxDur / 1000) - millisUntilFinished / 1000;
                            long min = sec / 60;

                            sec = sec % 60;
                            min = min % 60;
                            String time = String.format("%02d:%02d", min, sec);
                            timer.setText(time);
                        }

                        public void onFinish() {
                            stopRecord();
                            timer.setText("");
                        }
                    }.start();
                } else {
                    // Pausing ends the current part. Its onVideo adds it to videoList but does not
                    // join, since recording stays true.
                    pauseRecord();
                    countDownTimer.cancel();
                    img_status.setImageResource(R.drawable.onpause);
                    button_pause.setBackgroundResource(R.drawable.pause_rec);
                    paused = true;
                }
            }
        }
    };

    View.OnClickListener switchCameraListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switchCameras();
        }
    };

    /**
     * Switches at once when idle or paused, since no part is being written then. During an
     * unpaused recording it ends the current part and leaves the switch to the camera listener
     * through doAction and step. In that deferred case showFaceStatus below still sees the old
     * facing, and the listener updates the icon again after switching.
     */
    private void switchCameras() {
        if (!isSwitchFuncAvailable)
            return;

        if (Camera.getNumberOfCameras() > 1) {
            if (cameraView.isStarted()) {
                if (recording) {
                    if (paused) {
                        switchCamera();
                    } else {
                        pauseRecord();
                        doAction = true;
                        step = 0;
                    }
                } else {
                    switchCamera();
                }

                showFaceStatus();
                // Reapplies the flash mode the view reports, after the facing change.
                setFlash();
                showFlashStatus();
            }
        } else {
            Toast.makeText(myContext, R.string.only_one_cam_message, Toast.LENGTH_LONG).show();
        }
    }

    View.OnClickListener captureListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startStopButton();
        }
    };

    // hardware keys handling
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Volume up acts as the shutter and volume down as the switch button. Returning true for
        // both down and up events consumes them, so they do not reach the default volume handling.
        // Acting only on ACTION_DOWN makes one press act once.
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    startStopButton();
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    switchCameras();
                }
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Static, needing only a Context. It first scans the file into the media store; the content
     * Uri delivered to the scan callback is what goes into EXTRA_STREAM of the share chooser.
     */
    public static void shareVideo(final Context ctx, final String title, final String filePath) {
        MediaScannerConnection.scanFile(ctx,
                new String[]{filePath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        final Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("video/*");
                        intent.putExtra(Intent.EXTRA_SUBJECT, title);
                        intent.putExtra(Intent.EXTRA_TITLE, title);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        ctx.startActivity(Intent.createChooser(intent, ctx.getString(R.string.str_share_this_video)));
                    }
                });
    }

    /**
     * Toggles facing from what the view reports and mirrors it in cameraFront, so onResume
     * restores the same camera.
     */
    private void switchCamera() {
        if (cameraView.isFacingFront()) {
            cameraView.setFacing(CameraKit.Constants.FACING_BACK);
            cameraFront = false;
        } else {
            cameraView.setFacing(CameraKit.Constants.FACING_FRONT);
            cameraFront = true;
        }
    }

    public void setCameraFace() {
        if (cameraFront) {
            cameraView.setFacing(CameraKit.Constants.FACING_FRONT);
        } else {
            cameraView.setFacing(CameraKit.Constants.FACING_BACK);
        }
    }

    /**
     * The icon shows the camera a tap would switch to: the back icon while facing front.
     */
    private void showFaceStatus() {
        if (cameraView.isFacingFront()) {
            switchCamera.setBackgroundResource(R.drawable.switch_back);
        } else {
            switchCamera.setBackgroundResource(R.drawable.switch_front);
        }
    }

    private void switchFlash() {
        if (cameraView.getFlash() == CameraKit.Constants.FLASH_TORCH) {
            cameraView.setFlash(CameraKit.Constants.FLASH_OFF);
        } else {
            cameraView.setFlash(CameraKit.Constants.FLASH_TORCH);
        }
    }

    /**
     * Same inversion for flash: the off icon shows while the torch is on.
     */
    private void showFlashStatus() {
        if (cameraView.getFlash() == CameraKit.Constants.FLASH_TORCH) {
            flash.setBackgroundResource(R.drawable.flash_off);
        } else {
            flash.setBackgroundResource(R.drawable.flash_on);
        }
    }

    /**
     * Torch stays torch, and any other mode becomes off.
     */
    private void setFlash() {
        if (cameraView.getFlash() == CameraKit.Constants.FLASH_TORCH) {
            cameraView.setFlash(CameraKit.Constants.FLASH_TORCH);
        } else {
            cameraView.setFlash(CameraKit.Constants.FLASH_OFF);
        }
    }

    @Override
    protected void onPause() {
        // The camera is stopped before the activity pauses, releasing it for other apps. onResume
        // restarts it. That ends the part, so a recording is paused first, as its button does.
        if (recording && !paused)
            button_pause.performClick();
        cameraView.stop();
        super.onPause();
        buttons_layout.setVisibility(View.GONE);
    }

    private boolean hasCamera(Context context) {
        if (context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)) {
            return true;
        }
        return false;
    }

    /**
     * Start/stop toggle shared by the capture button and volume up; it is ignored while the camera
     * is stopped.
     */
    private void startStopButton() {
        if (cameraView.isStarted()) {
            if (!recording) {
                startRecord();
            } else {
                // During a deferred switch the last part may have ended already, as when paused.
                if (paused || doAction && videoList.contains(lastFilename)) {
                    // && binds tighter than ||, so the direct join runs when paused, or mid-switch
                    // once the interrupted part is already in videoList.
                    stopRecordPaused();
                } else {
                    stopRecord();
                }
            }
        }
    }

    private void startRecord() {
        // Clearing first keeps parts of an earlier recording out of this one's join.
        videoList.clear();

        if (!resumeRecord()) {
            Toast.makeText(CaptureActivity.this, "System camera error", Toast.LENGTH_LONG).show();
            finish();
        }

        capture.setBackgroundResource(R.drawable.stop);
        img_status.setImageResource(R.drawable.recording);
        button_pause.setBackgroundResource(R.drawable.pause);
        button_pause.setVisibility(View.VISIBLE);
        button_video_list.setVisibility(View.GONE);

        // The first part's timer is the one built in initialize, started from the full 30 minutes.
        countDownTimer = countDownTimerNew;
        timer_layout.setVisibility(View.VISIBLE);
        countDownTimer.start();
        recording = true;
        paused = false;
    }

    private void pauseRecord() {
        cameraView.stopVideo(); // ends the current part; also used before switching cameras
    }

    /**
     * The onVideo for this final part is what triggers the join, provided recording is false when
     * it is handled.
     */
    private void stopRecord() {
        cameraView.stopVideo();
        countDownTimer.cancel();
        timer.setText("");
        timer_layout.setVisibility(View.GONE);
        capture.setBackgroundResource(R.drawable.record);
        button_pause.setVisibility(View.GONE);
        button_video_list.setVisibility(View.VISIBLE);
        paused = false;
        recording = false;
        // Clearing doAction drops a pending switch, so the listener does not start another part
        // after the stop.
        doAction = false;
    }

    /**
     * When paused, or mid-switch once the last part is in, the last part has already been stopped
     * and its onVideo came while recording was still true. So nothing triggers the join, and it is
     * done here directly without calling stopVideo.
     */
    private void stopRecordPaused() {
        countDownTimer.cancel();
        timer.setText("");
        timer_layout.setVisibility(View.GONE);
        capture.setBackgroundResource(R.drawable.record);
        button_pause.setVisibility(View.GONE);
        button_video_list.setVisibility(View.VISIBLE);

        // Flags are cleared before joining, matching the state stopRecord leaves.
        paused = false;
        recording = false;
        doAction = false;

        try {
            // Joins the parts already in videoList; an IOException is reported with a toast.
            new AppendUtils(videoList, CaptureActivity.this, resFolderName).appendVideos();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(CaptureActivity.this, "Appending error", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Progress of a deferred camera switch: 0 waits for the first camera-opened event and 1 for
     * the second. It returns to 0 when the new part starts.
     */
    private int step = 0;
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Starts one part. initPreview restarts the preview and re-derives the quality, setQuality
     * applies it, and capture goes to a new file in resFolderName named part_, then the current
     * time in milliseconds, then .mp4. Returns false when any exception is thrown in the capture
     * block, and each caller then shows a toast and finishes.
     */
    private boolean resumeRecord() {
        initPreview();

        boolean result = true;

        try {
            setQuality();

            lastFilename = resFolderName + "part_" + System.currentTimeMillis() + ".mp4";
            cameraView.captureVideo(new File(lastFilename));
        } catch (Exception ex) {
            result = false;
        }

        return result;
    }

    /**
     * A null modeCurrent means check_resolutions found no quality, so the activity closes.
     * Otherwise the mode maps to a CamcorderProfile constant, used only for the front-camera
     * check, and to the matching CameraKit quality. Example: a back camera up to 2160P and a front
     * camera up to 1080P give maxMode BOTH_1080 and maxBackCameraMode BOTH_2160. Picking 2160 then
     * hides the switch button, because the front camera has no 2160P profile.
     */
    private void setQuality() {
        if (modeCurrent == null) {
            Toast.makeText(myContext, R.string.no_camera_message, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        int quality = 0;

        switch (modeCurrent) {// Both
            case BOTH_2160:
                quality = CamcorderProfile.QUALITY_2160P;
                break;
            case BOTH_1080:
                quality = CamcorderProfile.QUALITY_1080P;
                break;
            case BOTH_720:
                quality = CamcorderProfile.QUALITY_720P;
                break;
            case BOTH_480:
                quality = CamcorderProfile.QUALITY_480P;
                break;
            case BOTH_QVGA:
                quality = CamcorderProfile.QUALITY_QVGA;
                break;

        }

        {
            switch (modeCurrent) {// Both
                case BOTH_2160:
                    cameraView.setVideoQuality(CameraKit.Constants.VIDEO_QUALITY_2160P);
                    break;
                case BOTH_1080:
                    cameraView.setVideoQuality(CameraKit.Constants.VIDEO_QUALITY_1080P);
                    break;
                case BOTH_720:
                    cameraView.setVideoQuality(CameraKit.Constants.VIDEO_QUALITY_720P);
                    break;
                case BOTH_480:
                    cameraView.setVideoQuality(CameraKit.Constants.VIDEO_QUALITY_480P);
                    break;
                case BOTH_QVGA:
                    cameraView.setVideoQuality(CameraKit.Constants.VIDEO_QUALITY_QVGA);
                    break;

            }

            if( !CamcorderProfile.hasProfile(CameraUtils.findFrontFacingCamera(), quality))
            {
                switchCamera.setVisibility(View.GONE);
                isSwitchFuncAvailable = false;
                Log.e("reali", "!hasProfile ");
            }
            else
            {
                switchCamera.setVisibility(View.VISIBLE);
                isSwitchFuncAvailable = true;
                Log.e("reali", "hasProfile ");
            }

            // The label uses the same strings that chooseResolution lists.
            info_quality.setText(modeCurrent.getValue());
        }
    }

    /**
     * Created by loadAd in onCreate, before any click can reach openVideoList.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * Lists the modes with ordinal 0 through maxMode's. On the back camera only, it adds the back
     * camera's own maximum when that differs. Example: a maxMode with ordinal 2 gives items 0, 1
     * and 2, and the back-only mode becomes item 3. Tapping it gives which = 3, beyond 2, so
     * modeCurrent becomes maxBackCameraMode.
     */
    private void chooseResolution() {
        // setup the alert builder
        List<String> modes = new ArrayList<>();

        for (int i = 0; i <= maxMode.ordinal(); i++)
            modes.add(Modes.values()[i].getValue());

        if (!cameraFront && maxMode != maxBackCameraMode)
            modes.add(maxBackCameraMode.getValue());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pick_res);

        // add a list
        builder.setItems(modes.toArray(new String[modes.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // the item past the common modes is the back camera's own maximum
                if (which > maxMode.ordinal()) {
                    modeCurrent = maxBackCameraMode;
                } else {
                    modeCurrent = Modes.values()[which];
                }
                // Saved before being applied, so the next check_resolutions run restores the same
                // choice.
                saveCurrentQuality();
                setQuality();
            }
        });

        // create and show the alert dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
