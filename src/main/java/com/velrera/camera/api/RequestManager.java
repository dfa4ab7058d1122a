/*
 * Builds the server requests used by the background tasks and runs them synchronously with OkHttp.
 * Each call returns the response body as a string, or null if it fails with an IOException. Every
 * endpoint is a path under API_URL, and the three public methods assemble the form posts and the
 * version query. Because execute() blocks, callers must stay off the main thread, as the tasks do
 * in doInBackground.
 */
package com.velrera.camera.api;

import android.util.Log;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RequestManager {

    private final String LOG_TAG = "reali_camera";

    // The system property snapcam.api_url points the app at another server, such as the stand-in.
    private static final String API_URL = System.getProperty("snapcam.api_url", "https://api.example/snapcam");

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");


    OkHttpClient client = new OkHttpClient();

    private String doHttpGet(String url) {
        Log.e(LOG_TAG, "httpGet " + url);

        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            // The body is returned whatever the HTTP status, so an error page reaches the caller
            // as text and fails there at JSON parsing or the status check.
            Response response = client.newCall(request).execute();

            String resp_str = response.body().string();
            Log.e(LOG_TAG, "httpGet resp " + resp_str);
            return resp_str;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    private String doHttpPost(String url, RequestBody body) {
        Log.e(LOG_TAG, "httpPost " + url);
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            Response response = client.newCall(request).execute();

            String resp_str = response.body().string();
            Log.e(LOG_TAG, "httpPost resp " + resp_str);
            return resp_str;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public String reg_fcm_token(String fcm_token, String device_id, String device_name, String lang, String version, int version_code) {
        return doHttpPost(API_URL + "/api/fcm_reg.php", new FormBody.Builder()
                .add("fcm_token", fcm_token)
                .add("android_id", device_id)
                .add("device_name", device_name)
                .add("lang", lang)
                .add("version", version)
                .add("version_code", Integer.toString(version_code))
                .build());
    }

    public String send_dev_msg(String name, String email, String msg, String deviceId) {
        // The device id is put before the message text: id "abc" and message "hi" become "abc]
        // hi".
        return doHttpPost(API_URL + "/mail/contact_me.php", new FormBody.Builder()
                .add("name", name)
                .add("email", email)
                .add("message", deviceId + "] " + msg)
                .add("app", Boolean.toString(true))
                .build());
    }

    public String check_version(int vers) {
        // The version goes in the query string, so code 24 requests check_version.php?version=24.
        return doHttpGet(API_URL + "/api/check_version.php?version=" + vers);
    }
}
