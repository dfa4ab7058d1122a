/*
 * Robolectric tests that run the app's API clients against a local HTTP server on port 18080 and
 * check what reached it. Each test starts api.ApiServer with the test's TemporaryFolder as its
 * storage root and triggers a client, either the messaging service's token registration or
 * ContactDevTask. It then reads the text file the server stored there. The last test uses a server
 * that answers status 0, then no server at all. Each test stops its server in a finally block so
 * that the fixed port is free for the next one.
 */
package com.velrera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;
import com.velrera.camera.api.ContactDevTask;
import com.velrera.camera.fcm.MyFirebaseMessagingService;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's calls to its API, against the stand-in server (stubs/api). */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    /**
     * Each test gets a fresh folder, so a file written during one test can never satisfy another
     * test's wait.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aNewTokenIsRegistered() throws Exception {
        HttpServer server = api.ApiServer.start(18080, folder.getRoot());
        try {
            MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
            // Setting ANDROID_ID gives the registration a known id that the assertion can match.
            Settings.Secure.putString(service.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
            service.onNewToken("token-1");
            File data = new File(folder.getRoot(), "fcm_reg.txt");
            // The registration is sent off the test thread, so the test polls until the file has
            // content rather than reading it at once.
            Phone.waitFor(() -> data.length() > 0);
            String stored = Files.readString(data.toPath());
            // Substring checks allow other lines in the file, but fcm_token must still come
            // directly before android_id.
            assertTrue(stored, stored.contains("fcm_token: token-1\nandroid_id: a1b2c3\n"));
            assertTrue(stored, stored.contains("device_name: " + Build.MODEL + "\n"));
            assertTrue(stored, stored.contains("version: 1.3.9_m21\nversion_code: 24\n"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aMessageToTheDeveloperIsSent() throws Exception {
        HttpServer server = api.ApiServer.start(18080, folder.getRoot());
        try {
            // execute().get() blocks until the task ends and returns its Boolean, which is true
            // only for an accepted message.
            assertTrue(new ContactDevTask("Ann", "ann@example.org", "Hello", "id-9").execute().get());
            String stored = Files.readString(folder.getRoot().toPath().resolve("contact_me.txt"));
            // The exact text shows how the client shapes the fields: " _app" is added to the name,
            // the message is prefixed with the id and "] ", and an "app: true" line is appended.
            assertEquals("name: Ann _app\nemail: ann@example.org\nmessage: id-9] Hello\napp: true\n\n", stored);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aMessageFailsOnStatusZeroAndWithNoServer() throws Exception {
        // Binds the same loopback port the clients use and answers every path with HTTP 200 and a
        // JSON body whose status is 0.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18080), 0);
        refusing.createContext("/", exchange -> {
            byte[] answer = "{\"status\":0}".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        refusing.start();
        try {
            // An HTTP 200 alone does not count as success; status 0 in the body makes the task
            // return false.
            assertFalse(new ContactDevTask("Ann", "ann@example.org", "Hello", "id-9").execute().get());
        } finally {
            refusing.stop(0);
        }
        // After stop(0) nothing listens on the port, so the connection fails, and the task is
        // expected to return false rather than throw.
        assertFalse(new ContactDevTask("Ann", "ann@example.org", "Hello", "id-9").execute().get());
    }
}
