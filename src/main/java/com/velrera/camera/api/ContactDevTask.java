/*
 * Sends the user's name, email, message and device id to the contact endpoint off the main thread.
 * It returns true only when the reply is JSON with status 1; an empty reply or bad JSON yields
 * false.
 */
package com.velrera.camera.api;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

// Sends a message to the developer
public class ContactDevTask extends AsyncTask<Void, Void, Boolean> {
    private String name;
    private String email;
    private String msg;
    private String android_id;

    public ContactDevTask(String name, String email, String msg, String android_id) {
        // Every name gets a " _app" suffix, so "x" is sent as "x _app".
        this.name = (name + " _app");
        this.email = email;
        this.msg = msg;
        this.android_id = android_id;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String response = new RequestManager().send_dev_msg(this.name, this.email, this.msg, this.android_id);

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
