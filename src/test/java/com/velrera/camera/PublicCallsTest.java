package com.velrera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velrera.camera.camera2.AutoFitTextureView;
import com.velrera.camera.camera2.Capture2Activity;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.velrera.camera.utils.AlertDialogUtils;
import com.velrera.camera.utils.FFUtils;
import com.velrera.camera.utils.StorageUtils;

import java.io.File;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

/** The camera2 screen, and AutoFitTextureView, StorageUtils and AlertDialogUtils as a caller uses them. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    private Activity activity;

    @Before
    public void setUp() {
        Phone.setUp();
        activity = Robolectric.buildActivity(Capture2Activity.class).setup().get();
    }

    private static String measure(AutoFitTextureView view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void textureViewKeepsItsRatio() {
        AutoFitTextureView view = new AutoFitTextureView(activity);
        view.setAspectRatio(4, 3);
        assertEquals("1000x750", measure(view, 1000, 1000));
        view.setAspectRatio(3, 4);
        assertEquals("750x1000", measure(view, 1000, 1000));
        view.setAspectRatio(0, 3);
        assertEquals("1000x1000", measure(view, 1000, 1000));
        assertThrows(IllegalArgumentException.class, () -> view.setAspectRatio(-4, 3));
    }

    @Test
    public void externalMountsAreTheSecondaryRoots() {
        String files = "/Android/data/com.velrera.camera/files";
        Context device = new ContextWrapper(activity) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                // the primary volume, a card, and a card that is not mounted
                return new File[]{new File(Environment.getExternalStorageDirectory() + files),
                        new File("/storage/1234-5678" + files), null};
            }
        };
        assertEquals(Collections.singletonList("/storage/1234-5678"), StorageUtils.getExternalMounts(device));
    }

    @Test
    public void aCardIsAskedForAccess() {
        File card = new File("/storage/1234-5678");
        shadowOf(activity.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "card", card, "SD card", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).setIsPrimary(false).build());
        StorageUtils.takeCardUriPermission(card.getPath() + "/DCIM", activity);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1213, request.requestCode);
        assertEquals("android.os.storage.action.OPEN_EXTERNAL_DIRECTORY", request.intent.getAction());
    }

    @Test
    public void camera2ScreenShowsTheTextureViewAndLoadsFfmpeg() throws Exception {
        ReflectionHelpers.setStaticField(FFUtils.class, "instance", null);
        ReflectionHelpers.setStaticField(FFmpeg.class, "instance", null);
        Activity screen = Robolectric.buildActivity(Capture2Activity.class).setup().get();
        assertTrue(((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0) instanceof AutoFitTextureView);
        Phone.waitFor(() -> FFUtils.getInstance(screen).ff_ready);
    }

    /** The latest dialog: not cancelable, with this message and one button that closes it. */
    private AlertDialog alert(String message, String button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(button, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        return dialog;
    }

    @Test
    public void alertsHaveOneButtonThatCloses() {
        AlertDialogUtils.sendAlert(activity, "Saved", "OK");
        alert("Saved", "OK");
        AlertDialogUtils.sendAlert(activity, R.string.no_front_camera, R.string.later);
        alert("No front camera", "Later");
        AlertDialogUtils.sendAlert(activity, R.string.app_name, R.string.update_available, R.string.update);
        AlertDialog titled = alert("A new version is available.", "Update");
        assertEquals("SnapCam", ((TextView) titled.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }
}
