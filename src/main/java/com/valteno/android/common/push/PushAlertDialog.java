/*
 * Shows an in-app dialog for a push alert that reaches the running activity, then plays the
 * alert's sound and vibrates. One static builder is shared across calls: the first alert sets its
 * message, title and buttons. While that builder is still set, later alerts only change its title
 * before show() builds another dialog from it. Every way a dialog closes clears the builder and
 * resets the push service's dialog-showing flag, so the next alert starts fresh.
 */
package com.valteno.android.common.push;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;

import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.pushlib.WDTPushAlert;

/**
 * Keeps at most one alert dialog builder alive; later alerts arriving before the dialog goes away
 * only retitle it.
 */
public class PushAlertDialog {

    /**
     * Null means no dialog is pending; it is set on the first alert and cleared by either button
     * or by dismissal.
     */
    private static AlertDialog.Builder dialogBuilder;

    public interface OnAlertActionListener {
        public void onViewAlert(WDTLocation location, WDTPushAlert alert);
    }

    public static void showAlertDialog(final WDTPushAlert alert, final OnAlertActionListener listener) {
        Context context = WDTBaseApplication.getInstance().getCurrentActivity();
        final WDTLocation location = PushAlertHelper.findLocation(alert);
        // For example, a location named Denver gives the title "Alert for Denver"; an alert with
        // no matching location is titled just "Alert".
        String title = location != null ? String.format("Alert for %s", location.getName()) : "Alert";
        if (dialogBuilder == null) {
            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setMessage(alert.getBody());
            dialogBuilder.setTitle(title);
            // The View button is offered only when there is something to open: a resolved location
            // or media content.
            if (location != null || alert.isMedia()) {
                dialogBuilder.setPositiveButton("View", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WDTGooglePushService.setDialogShowing(false);
                        dialog.dismiss();
                        dialogBuilder = null;
                        if (listener != null) {
                            listener.onViewAlert(location, alert);
                        }
                    }
                });
            }
            dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    WDTGooglePushService.setDialogShowing(false);
                    dialog.dismiss();
                    dialogBuilder = null;
                }
            });
            // Back or a touch outside also ends the dialog: the next alert starts a fresh one.
            dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    WDTGooglePushService.setDialogShowing(false);
                    dialogBuilder = null;
                }
            });
        } else {
            // Keeps the first alert's message and buttons, and the View handler still holds the
            // first call's alert and location.
            dialogBuilder.setTitle("Multiple Alerts");
        }
        WDTGooglePushService.setDialogShowing(true);
        dialogBuilder.show();

        // Play sound
        PushAlertHelper.playSound(alert);

        // Vibrate
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(300);
    }
}
