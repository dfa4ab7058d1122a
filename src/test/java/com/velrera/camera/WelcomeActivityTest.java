package com.velrera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        Phone.setUp();
    }

    @Test
    public void countsTheLaunchAndWithNoServerOpensTheCamera() throws Exception {
        WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(1, splash.getSharedPreferences("app_rater", 0).getLong("launch_count", 0));

        Phone.waitFor(splash::isFinishing);
        assertEquals(CaptureActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void belowMinMustUpdate() throws Exception {
        WelcomeActivity splash = launchAgainst("min=25\nlatest=26\nlink=market://details?id=x\n");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dialog.getContext().getString(R.string.update_required), message(dialog));
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE) == null
                || !dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent link = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("market://details?id=x", link.getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void belowLatestMayUpdateOrGoOn() throws Exception {
        WelcomeActivity splash = launchAgainst("min=1\nlatest=25\nlink=market://details?id=x\n");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dialog.getContext().getString(R.string.update_available), message(dialog));

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(CaptureActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /** Launches the splash against the stand-in server with these versions, until its dialog shows. */
    private WelcomeActivity launchAgainst(String versions) throws Exception {
        Files.writeString(folder.getRoot().toPath().resolve("versions.properties"), versions);
        HttpServer server = api.ApiServer.start(18080, folder.getRoot());
        try {
            WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            return splash;
        } finally {
            server.stop(0);
        }
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
