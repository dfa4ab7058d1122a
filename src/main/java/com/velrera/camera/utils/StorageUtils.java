/*
 * Lists root paths of external storage volumes other than the primary one, derived from the app's
 * external files directories. On Android N and later it can also ask the user for access to the
 * whole volume containing a given path. The result of that request comes back to the activity with
 * request code 1213.
 */
package com.velrera.camera.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils {

    public static List<String> getExternalMounts(Context context) {
        final List<String> out = new ArrayList<>();
        // One entry per mounted volume; an entry is null when that volume is unavailable, hence
        // the check.
        for (File file : ContextCompat.getExternalFilesDirs(context, null)) {
            if (file != null) {
                // Example: "/storage/sdcard1/Android/data/<package>/files" is cut to
                // "/storage/sdcard1".
                final int index = file.getAbsolutePath().lastIndexOf("/Android/data");
                String path = file.getAbsolutePath();
                // Paths without "/Android/data" (index -1), or starting with it, are skipped.
                if (index > 0) {
                    path = path.substring(0, index);
                    // The primary shared storage root is excluded, so only secondary volumes such
                    // as SD cards remain.
                    if (!path.equals(Environment.getExternalStorageDirectory().getPath())) {
                        Log.e("reali", "path - " + path);

                        out.add(path);
                    }
                }
            }
        }
        return out;
    }

    public static void takeCardUriPermission(String path, Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final File file = new File(path);
            final StorageManager sm = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);

            // createAccessIntent(null) requests the entire volume rather than one of its
            // directories.
            Intent intent = sm.getStorageVolume(file).createAccessIntent(null);
            try {
                if (intent != null) {
                    activity.startActivityForResult(intent, 1213);
                } else {

                    Log.e("reali", "intent null ");
                }
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
