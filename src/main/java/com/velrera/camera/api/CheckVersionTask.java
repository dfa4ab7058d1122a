/*
 * Fetches version info for the given version code on a background thread and turns it into a
 * versionResp holding min, latest and link. It returns null for an empty response, unparsable
 * JSON, a status other than 1 or a missing "versions" key. A successful result is held back until
 * at least 2.5 seconds have passed since the task was constructed.
 */
package com.velrera.camera.api;

import android.os.AsyncTask;
import android.util.Log;

import com.velrera.camera.data.versionResp;

import org.json.JSONException;
import org.json.JSONObject;

// Check latest App version
public class CheckVersionTask extends AsyncTask<Void, Void, versionResp> {
    private int versionCode;
    /**
     * Taken at construction, not at execute, so any time before the task starts counts toward the
     * 2.5-second minimum.
     */
    long startMillis = System.currentTimeMillis();

    public CheckVersionTask(int vercode) {
        this.versionCode = vercode;
    }

    @Override
    protected versionResp doInBackground(Void... params) {
        String response = new RequestManager().check_version(this.versionCode);

        if (response == null||response.isEmpty()) {
            return null;
        }

        try {
            JSONObject jsonResponse = new JSONObject(response);

            // optInt defaults to 0, so a missing or non-numeric status counts as failure.
            if (jsonResponse.has("status") && jsonResponse.optInt("status", 0) == 1) {
                Log.e("check_vers", "status ok");

                if (jsonResponse.has("versions")) {
                    JSONObject ver = null;
                    try {
                        ver = jsonResponse.getJSONObject("versions");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // These defaults survive when "versions" is not an object or a field is
                    // missing. Fields read before a failing one keep their values, so a bad "link"
                    // still yields the real min and latest.
                    int min = 0;
                    int latest = 0;
                    String link = "";

                    if (ver != null) {
                        try {
                            min = ver.getInt("min");
                            latest = ver.getInt("latest");
                            link = ver.getString("link");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Check elapsed time
                    long elapsedMillis = System.currentTimeMillis() - startMillis;
                    Log.e("reali", "millis " + elapsedMillis);

                    // Make the task take at least 2.5 seconds
                    if (elapsedMillis < 2500) {
                        try {
                            // Sleeps only for the remainder: a reply after 900 ms waits 1600 ms
                            // more. An interrupted sleep is logged, and the result is returned
                            // anyway.
                            Thread.sleep(2500 - elapsedMillis);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }


                    return new versionResp(min, latest, link);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e("check_vers", "status not ok");
        return null;
    }
}
