/*
 * Shows a modal alert with a single button, either from literal strings or from string resource
 * IDs; one overload also sets a title. Each dialog is built and shown at once, in the given
 * context. It closes only through its button, whose listener does nothing beyond the default
 * dismissal.
 */
package com.velrera.camera.utils;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class AlertDialogUtils {

    public static void sendAlert(Context context, String logMessage, String buttonText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(logMessage);
        // The empty listener still adds the button; AlertDialog closes itself when the button is
        // tapped.
        builder.setPositiveButton(
                buttonText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        // Back presses and taps outside the dialog are ignored, so the button is the only way to
        // close it.
        builder.setCancelable(false);

        builder.create().show();
    }

    public static void sendAlert(Context context, int logMessageInt, int buttonTextInt) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(logMessageInt);
        builder.setPositiveButton(
                buttonTextInt,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.setCancelable(false);

        builder.create().show();
    }

    /**
     * The int parameters are string resource IDs, so an ID that does not resolve fails when the
     * builder looks it up.
     */
    public static void sendAlert(Context context, int titleInt, int logMessageInt, int buttonTextInt) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(logMessageInt)
                .setTitle(titleInt);
        builder.setPositiveButton(
                buttonTextInt,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.setCancelable(false);

        builder.create().show();
    }

}
