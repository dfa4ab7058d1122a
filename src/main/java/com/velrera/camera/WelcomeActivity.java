/*
 * Runs at launch as the splash screen. It adds one to a launch counter in SharedPreferences, reads
 * the installed version code and starts a CheckVersionTask with it. The task's answer comes back
 * through onPostExecute into onVersionChecked. That method either continues to CaptureActivity
 * through startCapture or shows a dialog that cannot be cancelled and sends the user to the update
 * link. versionCode is the state that onCreate and the callback share, so it is read before the
 * task is created.
 */
package com.velrera.camera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velrera.camera.api.CheckVersionTask;
import com.velrera.camera.data.versionResp;

/**
 * The splash: counts the launch, checks the app's version while it shows, then opens the camera.
 */
public class WelcomeActivity extends AppCompatActivity
{
    /**
     * Starts true for the process; this class never changes it.
     */
    public static boolean showAds = true;

    /**
     * Stays 0 if the package lookup fails, and then any positive minimum sends onVersionChecked
     * into the update-required branch.
     */
    private int versionCode;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // CaptureActivity reads this count to decide when to show an ad.
        SharedPreferences appRaterPreferences = getSharedPreferences("app_rater", MODE_PRIVATE);
        // The new count is written with apply, so the first launch stores 1 (default 0 plus 1).
        appRaterPreferences.edit().putLong("launch_count", appRaterPreferences.getLong("launch_count", 0) + 1).apply();

        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The task takes at least 2.5 s, which is the splash's time.
        new CheckVersionTask(versionCode) {
            @Override
            protected void onPostExecute(versionResp resp) {
                // The anonymous subclass only forwards the answer, and the decision logic stays in
                // onVersionChecked.
                onVersionChecked(resp);
            }
        }.execute();
    }

    private void onVersionChecked(versionResp resp)
    {
        // No answer from the server lets the app go on.
        if (resp == null) {
            startCapture();
            return;
        }

        // Final so that the listener below can capture it; both dialogs share this one listener.
        final String link = resp.getLink();
        DialogInterface.OnClickListener openLink = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                // On this path the splash closes without starting CaptureActivity, so the user
                // leaves for the link instead of reaching the camera.
                finish();
            }
        };

        // For example, installed 24 with min 25 takes this branch; min 20 with latest 26 takes the
        // next one; latest 24 or lower opens the camera directly.
        if (versionCode < resp.getMin()) {
            // With no cancel and no other button, Update is the only way out, so a version below
            // min never reaches the camera.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.update_required)
                    .setPositiveButton(R.string.update, openLink)
                    .setCancelable(false)
                    .show();
        } else if (versionCode < resp.getLatest()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.update_available)
                    .setPositiveButton(R.string.update, openLink)
                    .setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Later goes on to the camera as if the version were current.
                            startCapture();
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            startCapture();
        }
    }

    private void startCapture()
    {
        startActivity(new Intent(WelcomeActivity.this, CaptureActivity.class));
        // Finishing takes the splash off the back stack, so Back from the camera does not return
        // to it.
        finish();
    }
}
