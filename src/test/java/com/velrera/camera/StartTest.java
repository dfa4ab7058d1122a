package com.velrera.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the manifest's launcher on the phone, with the stand-in API server, follows
 * the app to the capture screen and writes a screenshot of each screen to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startsOnTheSplashAndOpensTheCamera() throws Exception {
        Application app = Phone.setUp();
        HttpServer server = api.ApiServer.start(18080, new File("stubs/api"));
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            ActivityController<WelcomeActivity> splash =
                    Robolectric.buildActivity(WelcomeActivity.class, launch).setup();
            Phone.screenshot(splash.get(), "splash");

            Phone.waitFor(() -> splash.get().isFinishing());
            Intent next = shadowOf(splash.get()).getNextStartedActivity();
            assertEquals(CaptureActivity.class.getName(), next.getComponent().getClassName());

            CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, next).setup().get();
            Phone.waitFor(() -> true);
            Phone.screenshot(capture, "capture");
        } finally {
            server.stop(0);
        }
    }
}
