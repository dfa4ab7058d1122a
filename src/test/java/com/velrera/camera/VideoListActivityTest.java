package com.velrera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoListActivityTest.MediaScanner.class, VideoListActivityTest.AdService.class},
        instrumentedPackages = "com.google.android.gms.ads")
public class VideoListActivityTest {

    static final Uri CONTENT = Uri.parse("content://media/external/video/media/7");
    static int adsShown;

    /** Plays the media scanner, which Robolectric's own shadow never answers. */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            if (callback != null) {
                callback.onScanCompleted(paths[0], CONTENT);
            }
        }
    }

    /** Plays the ad service: an ad is always loaded, and closes as soon as it shows. */
    @Implements(InterstitialAd.class)
    public static class AdService {
        @RealObject
        InterstitialAd ad;

        @Implementation
        protected boolean isLoaded() {
            return true;
        }

        @Implementation
        protected void show() {
            adsShown++;
            ad.getAdListener().onAdClosed();
        }
    }

    private File folder;

    @Before
    public void setUp() {
        Phone.setUp();
        folder = new File(Environment.getExternalStorageDirectory(), "snapcam");
        folder.mkdirs();
        CaptureActivity.resFolderName = folder.getPath() + "/";
    }

    private File clip(String name, int bytes, String modified) throws Exception {
        File file = new File(folder, name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(bytes);
        }
        file.setLastModified(new SimpleDateFormat("MM/dd/yyyy, hh:mm a").parse(modified).getTime());
        return file;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheClipsOldestFirst() throws Exception {
        clip("Vlog_Snapcam_202602021530.mp4", 3 * 1024, "02/02/2026, 03:30 PM");
        clip("Vlog_Snapcam_202601010900.mp4", 2048 * 1024, "01/01/2026, 09:00 AM");
        clip("notes.txt", 10, "01/01/2026, 09:00 AM");

        VideoListActivity list = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.list);
        assertEquals(2, rows.getChildCount());
        View first = rows.getChildAt(0);
        assertEquals("VS_202601010900.mp4", text(first, R.id.tv_title));
        assertEquals("01/01/2026, 09:00 AM", text(first, R.id.tv_date));
        assertEquals("2.00 MB", text(first, R.id.tv_size));
        assertEquals("VS_202602021530.mp4", text(rows.getChildAt(1), R.id.tv_title));
        assertEquals("3.00 KB", text(rows.getChildAt(1), R.id.tv_size));
    }

    @Test
    public void selectsSharesAndDeletes() throws Exception {
        File a = clip("Vlog_Snapcam_202601010900.mp4", 1024, "01/01/2026, 09:00 AM");
        File b = clip("Vlog_Snapcam_202601011000.mp4", 1024, "01/01/2026, 10:00 AM");
        File c = clip("Vlog_Snapcam_202601011100.mp4", 1024, "01/01/2026, 11:00 AM");
        VideoListActivity list = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.list);
        View actions = list.findViewById(R.id.actions);
        View share = list.findViewById(R.id.button_share);
        assertEquals(View.GONE, actions.getVisibility());

        rows.getChildAt(0).findViewById(R.id.main_view).performLongClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, actions.getVisibility());
        assertEquals(View.VISIBLE, share.getVisibility());

        share.performClick();
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(CONTENT, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(a.getName(), send.getStringExtra(Intent.EXTRA_TITLE));

        rows.getChildAt(1).findViewById(R.id.main_view).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, actions.getVisibility());
        assertEquals(View.GONE, share.getVisibility());

        list.findViewById(R.id.button_delete).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(a.exists());
        assertFalse(b.exists());
        assertTrue(c.exists());
        assertEquals(1, rows.getChildCount());
        assertEquals(View.GONE, actions.getVisibility());
    }

    @Test
    public void aTapPlaysTheClip() throws Exception {
        clip("Vlog_Snapcam_202601010900.mp4", 1024, "01/01/2026, 09:00 AM");
        VideoListActivity list = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        ((RecyclerView) list.findViewById(R.id.list)).getChildAt(0).performClick();

        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(CONTENT, play.getData());
        assertEquals("video/*", play.getType());
    }

    @Test
    public void opensFromTheCaptureScreenThroughTheAdOnEveryThirdLaunch() {
        assertEquals(1, openFromCapture(6));
        assertEquals(0, openFromCapture(5));
    }

    /** Opens the list from the capture screen after that many launches; returns the ads shown. */
    private int openFromCapture(long launches) {
        adsShown = 0;
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        capture.getSharedPreferences("app_rater", 0).edit().putLong("launch_count", launches).commit();
        capture.findViewById(R.id.button_video_list).performClick();
        assertEquals(VideoListActivity.class.getName(),
                shadowOf(capture).getNextStartedActivity().getComponent().getClassName());
        assertTrue(capture.isFinishing());
        return adsShown;
    }

    @Test
    public void backOpensTheCaptureScreen() {
        VideoListActivity list = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        list.onBackPressed();
        assertEquals(CaptureActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }
}
