/*
 * Robolectric tests of CaptureActivity on the phone that Phone.setUp builds. They cover
 * permissions, recording into part files and joining them into one Vlog_Snapcam clip, pause,
 * camera switching, flash, quality choice and failure paths. Each test calls start() to build a
 * fresh activity and then drives it with click, press and wait, which advance the main looper so
 * timers tick without real waiting. Joins finish off the main thread, so joined() polls the clip
 * folder until only finished clips remain, and seconds() reads a clip's length from its MP4
 * header. The two ffmpeg tests replace FFmpegAndroid's binary with a script that calls the host's
 * ffmpeg.
 */
package com.velrera.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.velrera.camera.utils.FFUtils;
import com.wonderkiln.camerakit.CameraKit;
import com.wonderkiln.camerakit.CameraView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox;
import org.mp4parser.support.Matrix;
import org.mp4parser.tools.Path;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    /**
     * start() overwrites this field and screen, so after a second start() the test acts on the new
     * activity.
     */
    private CaptureActivity capture;
    private ActivityController<CaptureActivity> screen;

    @Before
    public void setUp() {
        // Each test begins with two cameras and every permission granted; tests that need
        // something else change it before start().
        Phone.setUp();
    }

    private CaptureActivity start() {
        // setup() takes the activity through create, start and resume, so it is in the foreground
        // before the looper is idled.
        screen = Robolectric.buildActivity(CaptureActivity.class).setup();
        capture = screen.get();
        // Runs whatever setup posted, such as opening the camera, before the test reads any view.
        ShadowLooper.idleMainLooper();
        return capture;
    }

    private void click(int id) {
        capture.findViewById(id).performClick();
        // Idles so that handlers posted by the click have run before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    private static void wait(int seconds) {
        // Advances the main looper's clock and runs each delayed task that falls due in that span;
        // the on-screen timer follows this clock, so wait(5) makes it read 00:05.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String timer() {
        return ((TextView) capture.findViewById(R.id.timer)).getText().toString();
    }

    private File[] files(String prefix) {
        return new File(CaptureActivity.resFolderName).listFiles((dir, name) -> name.startsWith(prefix));
    }

    /** Waits for the join; returns the one Vlog_Snapcam_<yyyyMMddHHmmss>.mp4 that it wrote. */
    private File joined() throws Exception {
        return joined(1)[0];
    }

    /** Waits until the joins have left this many clips and no part; returns the clips. */
    private File[] joined(int count) throws Exception {
        // Both conditions are needed: the clip count alone could already match while a finished
        // join is still removing its parts.
        Phone.waitFor(() -> files("Vlog_Snapcam_").length == count && files("part_").length == 0);
        File[] clips = files("Vlog_Snapcam_");
        for (File clip : clips) {
            // Each name is checked, not just the count, so a file that merely shares the prefix
            // fails the test.
            assertTrue(clip.getName(), clip.getName().matches("Vlog_Snapcam_\\d{14}\\.mp4"));
        }
        return clips;
    }

    private static double seconds(File clip) throws Exception {
        try (IsoFile iso = new IsoFile(clip.getPath())) {
            // Duration divided by timescale gives seconds; for example, 90000 units at a timescale
            // of 90000 is 1.0.
            return (double) iso.getMovieBox().getMovieHeaderBox().getDuration()
                    / iso.getMovieBox().getMovieHeaderBox().getTimescale();
        }
    }

    private int background(int id) {
        // Compares the resource id the background was inflated from, because a new drawable object
        // is created each time.
        return shadowOf(capture.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private void press(int keyCode) {
        // A down and up pair goes through dispatchKeyEvent, the way a hardware volume key arrives.
        capture.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        capture.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        ShadowLooper.idleMainLooper();
    }

    private String quality() {
        return ((TextView) capture.findViewById(R.id.info_quality)).getText().toString();
    }

    /** Answers the permission request as the system does. */
    private void answer(String permission, int result) {
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // Calls Activity's hidden dispatchRequestPermissionsResult with request code 1, so the
        // answer reaches the activity as the system's reply would.
        ReflectionHelpers.callInstanceMethod(Activity.class, capture, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, 1), ClassParameter.from(Intent.class, data));
    }

    @Test
    public void permissionsAreAskedOneByOneAndADenialCloses() {
        Application app = Phone.setUp();
        // The array order is the order the activity must ask in; each pass checks that the latest
        // request is exactly that one permission.
        String[] chain = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app).denyPermissions(chain);
        start();
        CameraView camera = capture.findViewById(R.id.camera);
        for (String permission : chain) {
            assertEquals(permission, shadowOf(capture).getLastRequestedPermission().requestedPermissions[0]);
            // The camera stays closed until the whole chain is granted.
            assertFalse(camera.isStarted());
            shadowOf(app).grantPermissions(permission);
            answer(permission, PackageManager.PERMISSION_GRANTED);
        }
        // After the last grant the looper runs once more so the camera can start.
        ShadowLooper.idleMainLooper();
        assertTrue(camera.isStarted());
        assertFalse(capture.isFinishing());

        // A second screen where only audio is denied; answering DENIED for it must finish the
        // activity.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        start();
        answer(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_DENIED);
        assertTrue(capture.isFinishing());
    }

    @Test
    public void recordsAndJoinsTheParts() throws Exception {
        start();
        click(R.id.button_capture);
        assertEquals(View.VISIBLE, capture.findViewById(R.id.timer_l).getVisibility());
        assertEquals(R.drawable.stop, background(R.id.button_capture));
        wait(5);
        assertEquals("00:05", timer());
        click(R.id.button_capture);
        assertEquals(View.GONE, capture.findViewById(R.id.timer_l).getVisibility());
        assertEquals(R.drawable.record, background(R.id.button_capture));
        File clip = joined();
        // The timer read 00:05, yet the test expects a clip of about 1.0 s (within 0.1); the pause
        // and switch tests likewise expect 2.0 s where two parts were recorded.
        assertEquals(1.0, seconds(clip), 0.1);
        try (IsoFile iso = new IsoFile(clip.getPath())) {
            // Two tracks must survive the join.
            assertEquals(2, iso.getMovieBox().getBoxes(TrackBox.class).size());
        }

        Thread.sleep(1000); // the name has the system clock's seconds
        // Volume up starts and then stops a second recording, just as the capture button does.
        press(KeyEvent.KEYCODE_VOLUME_UP);
        wait(1);
        press(KeyEvent.KEYCODE_VOLUME_UP);
        // Waits for the second clip next to the first; the earlier sleep keeps their names,
        // stamped to the second, from clashing.
        for (File each : joined(2)) {
            assertEquals(1.0, seconds(each), 0.1);
        }
    }

    @Test
    public void volumeUpRecordsUntilTheThirtyMinuteCap() throws Exception {
        start();
        press(KeyEvent.KEYCODE_VOLUME_UP);
        // 30 × 60 − 1 = 1799 s reads 29:59 with no clip yet; one more second reaches the 30-minute
        // cap, which stops and joins without any key press.
        wait(30 * 60 - 1);
        assertEquals("29:59", timer());
        assertEquals(0, files("Vlog_Snapcam_").length);
        wait(1);
        joined();
        assertEquals(View.GONE, capture.findViewById(R.id.timer_l).getVisibility());
    }

    @Test
    public void pausedAndResumedPartsAreJoined() throws Exception {
        start();
        click(R.id.button_capture);
        wait(2);
        click(R.id.button_pause);
        // The pause button shows pause_rec while paused and pause while recording.
        assertEquals(R.drawable.pause_rec, background(R.id.button_pause));
        wait(3);
        // The timer stays at 00:02 through the three paused seconds and reads 00:03 one second
        // after resuming.
        assertEquals("00:02", timer());
        click(R.id.button_pause);
        assertEquals(R.drawable.pause, background(R.id.button_pause));
        wait(1);
        assertEquals("00:03", timer());
        click(R.id.button_capture);
        assertEquals(2.0, seconds(joined()), 0.1);
    }

    @Test
    public void stopWhilePausedJoins() throws Exception {
        start();
        click(R.id.button_capture);
        wait(2);
        click(R.id.button_pause);
        wait(1);
        click(R.id.button_capture);
        // Stopping while paused still joins the part recorded before the pause.
        assertEquals(1.0, seconds(joined()), 0.1);
    }

    @Test
    public void leavingWhileRecordingPausesIt() throws Exception {
        start();
        click(R.id.button_capture);
        wait(2);
        // Pausing the activity mid-recording is expected to pause the recording; after resume the
        // capture button still stops and joins.
        screen.pause();
        wait(1);
        screen.resume();
        click(R.id.button_capture);
        assertEquals(1.0, seconds(joined()), 0.1);
    }

    @Test
    public void switchesCameraIdleAndWhileRecording() throws Exception {
        start();
        CameraView camera = capture.findViewById(R.id.camera);
        click(R.id.button_ChangeCamera);
        assertTrue(camera.isFacingFront());
        assertEquals(R.drawable.switch_back, background(R.id.button_ChangeCamera));
        press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertFalse(camera.isFacingFront());
        assertEquals(R.drawable.switch_front, background(R.id.button_ChangeCamera));

        click(R.id.button_capture);
        wait(2);
        click(R.id.button_ChangeCamera);
        assertTrue(camera.isFacingFront());
        assertEquals(R.drawable.switch_back, background(R.id.button_ChangeCamera));
        // Right after the switch exactly one part file exists.
        assertEquals(1, files("part_").length);
        wait(2);
        // The timer keeps counting across the switch: 2 + 2 seconds reads 00:04.
        assertEquals("00:04", timer());
        click(R.id.button_capture);
        assertEquals(2.0, seconds(joined()), 0.1);
    }

    @Test
    public void stopDuringASwitchJoinsAndStartsNoPart() throws Exception {
        start();
        click(R.id.button_capture);
        wait(1);
        // lastFilename names the current part; a stop during the switch must not start another, so
        // the name stays the same.
        String part = CaptureActivity.lastFilename;
        capture.findViewById(R.id.button_ChangeCamera).performClick();
        // Running single tasks instead of idling leaves the switch half done, so the stop that
        // follows lands in the middle of it.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask(); // the camera reopens, then turns
        assertEquals(part, CaptureActivity.lastFilename);
        click(R.id.button_capture);
        assertEquals(part, CaptureActivity.lastFilename);
        assertEquals(1.0, seconds(joined()), 0.1);
    }

    @Test
    public void oneCameraHasNoSwitch() {
        // Clears both default cameras and adds only a back one, so the activity finds no front
        // camera.
        ShadowCamera.clearCameraInfo();
        Phone.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, CamcorderProfile.QUALITY_1080P);
        start();
        // The missing front camera is reported with a toast and the switch button is hidden;
        // volume down, which switches otherwise, leaves the back camera in use.
        assertTrue(ShadowToast.showedToast(capture.getString(R.string.no_front_camera)));
        assertEquals(View.GONE, capture.findViewById(R.id.button_ChangeCamera).getVisibility());
        assertEquals("1080p", quality());
        press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertFalse(((CameraView) capture.findViewById(R.id.camera)).isFacingFront());
    }

    @Test
    public void flashTogglesTheTorchAndItsIcon() {
        start();
        CameraView camera = capture.findViewById(R.id.camera);
        click(R.id.flash);
        assertEquals(CameraKit.Constants.FLASH_TORCH, camera.getFlash());
        assertEquals(R.drawable.flash_off, background(R.id.flash));
        click(R.id.flash);
        assertEquals(CameraKit.Constants.FLASH_OFF, camera.getFlash());
        assertEquals(R.drawable.flash_on, background(R.id.flash));
    }

    @Test
    public void qualityIsPickedSavedAndRestored() {
        start();
        // 720p is the default when no choice is saved.
        assertEquals("720p", quality());
        click(R.id.info_quality);
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The picker lists qualities up to the highest profile the current camera has, 1080p on
        // the back, so index 3 picks 1080p.
        assertArrayEquals(new CharSequence[]{"QVGA", "480p", "720p", "1080p"}, picker.getItems());
        picker.clickOnItem(3);
        assertEquals("1080p", quality());
        // the front camera has no 1080p
        assertEquals(View.GONE, capture.findViewById(R.id.button_ChangeCamera).getVisibility());

        // A new activity reads last_quality from local_settings and restores 1080p.
        start();
        assertEquals("1080p", quality());
        click(R.id.info_quality);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Dropping to 480p brings the switch back, and on the front camera the picker stops at
        // 720p.
        assertEquals(View.VISIBLE, capture.findViewById(R.id.button_ChangeCamera).getVisibility());
        click(R.id.button_ChangeCamera);
        click(R.id.info_quality);
        assertArrayEquals(new CharSequence[]{"QVGA", "480p", "720p"},
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());

        start();
        assertEquals("480p", quality());
        // A saved name that matches no Modes constant falls back to the 720p default instead of
        // failing.
        capture.getSharedPreferences("local_settings", 0).edit().putString("last_quality", "BOTH_999").commit();
        start();
        assertEquals("720p", quality());
    }

    @Test
    public void noProfileClosesTheScreen() {
        // With every camcorder profile removed there is no quality to record in, so the activity
        // shows a toast and finishes.
        ShadowCamcorderProfile.reset();
        start();
        assertEquals(capture.getString(R.string.no_camera_message), ShadowToast.getTextOfLatestToast());
        assertTrue(capture.isFinishing());
    }

    @Test
    public void aFailedJoinAfterTheScreenClosesKeepsThePart() throws Exception {
        start();
        long now = System.currentTimeMillis();
        // Directories named like the clips for the next ten seconds take every name the join could
        // choose, so the join fails.
        for (int s = 0; s < 10; s++) { // the clip names are taken
            new File(CaptureActivity.resFolderName,
                    String.format("Vlog_Snapcam_%tY%<tm%<td%<tH%<tM%<tS.mp4", now + s * 1000)).mkdir();
        }
        click(R.id.button_capture);
        wait(1);
        // Clicking stop without idling and finishing at once makes the join end after the screen
        // is gone; the part must remain and the error toast must still appear.
        capture.findViewById(R.id.button_capture).performClick();
        capture.finish();
        Phone.waitFor(() -> ShadowToast.showedToast("Appending error"));
        assertEquals(1, files("part_").length);
    }

    /** Starts with FFmpegAndroid's binary loaded; in its place runs Debian's ffmpeg. */
    private void startWithFfmpeg() throws Exception {
        // Clearing both singletons makes FFUtils load the binary anew for this activity.
        ReflectionHelpers.setStaticField(FFUtils.class, "instance", null);
        ReflectionHelpers.setStaticField(FFmpeg.class, "instance", null);
        start();
        // ff_ready becomes true once loading finishes on another thread.
        Phone.waitFor(() -> FFUtils.getInstance(capture).ff_ready);
        // Overwrites the loaded binary with a shell script that passes the same arguments on to
        // the host's ffmpeg.
        Files.writeString(new File(capture.getFilesDir(), "ffmpeg").toPath(),
                "#!/bin/sh\nexec ffmpeg -nostdin -v error \"$@\"\n");
    }

    /** Records a portrait part, then a landscape one. */
    private void recordPortraitThenLandscape() throws Exception {
        File portrait = new File(capture.getCacheDir(), "portrait.mp4");
        // Copies the feed without re-encoding and adds rotate=90 metadata to its video stream.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-i", "stubs/camera-feed.mp4", "-c", "copy",
                "-metadata:s:v", "rotate=90", portrait.getPath()).inheritIO().start().waitFor());
        // The property points the camera at the rotated file for the first part; clearing it while
        // paused makes the second part use the default feed.
        System.setProperty("camerakit.feed", portrait.getPath());
        click(R.id.button_capture);
        wait(1);
        click(R.id.button_pause);
        System.clearProperty("camerakit.feed");
        click(R.id.button_pause);
        wait(1);
        click(R.id.button_capture);
    }

    @Test
    public void mixedRotationsAreJoinedByFfmpeg() throws Exception {
        startWithFfmpeg();
        recordPortraitThenLandscape();
        File clip = joined();
        assertEquals(2.0, seconds(clip), 0.1);
        try (IsoFile iso = new IsoFile(clip.getPath())) {
            // ffmpeg's tag rotate=90 is the matrix that mp4parser names ROTATE_270
            assertEquals(Matrix.ROTATE_270, ((TrackHeaderBox) Path.getPath(iso, "moov/trak/tkhd")).getMatrix());
        }
        // ffmpeg's work files, the vid_ files and the temp folder's contents, must be gone after
        // the join.
        assertEquals(0, files("vid_").length);
        assertEquals(0, new File(CaptureActivity.resFolderName, "temp").list().length);
    }

    @Test
    public void mixedRotationsWithoutFfmpegAreAppended() throws Exception {
        startWithFfmpeg();
        // With ff_ready false ffmpeg is not used, so the parts are appended as they are and no
        // temp folder is created.
        FFUtils.getInstance(capture).ff_ready = false;
        recordPortraitThenLandscape();
        assertEquals(2.0, seconds(joined()), 0.1);
        assertFalse(new File(CaptureActivity.resFolderName, "temp").exists());
    }
}
