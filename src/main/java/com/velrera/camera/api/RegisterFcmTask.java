/*
 * Registers the device's push token with the server off the main thread, along with the device id,
 * device name, the default locale's language code and a fixed version. It returns true only when
 * the reply is JSON with status 1, and false for an empty reply or unparsable JSON.
 */
package com.velrera.camera.api;

import android.os.AsyncTask;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFcmTask extends AsyncTask<Void, Void, Boolean> {
    private String fcm_tok;
    private String android_id;
    private String device_name;

    public RegisterFcmTask(String fcm_tok, String android_id, String device_name) {
        this.fcm_tok = fcm_tok;
        this.android_id = android_id;
        this.device_name = device_name;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        String lang = Locale.getDefault().getLanguage();
        // The version name and code are literals, not read from the installed package, so they
        // stay the same whatever build runs.
        String response = new RequestManager().reg_fcm_token(fcm_tok, android_id, device_name, lang, "1.3.9_m21", 24);

        if (response == null||response.isEmpty()) return false;

        JSONObject jsonResponse = null;

        try {
            jsonResponse = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonResponse != null) {

            if (jsonResponse.has("status") && jsonResponse.optInt("status", 0) == 1) {
                return true;
            }

        }

        return false;
    }
}
