/*
 * Handles incoming cloud messages delivered through the wakeful receiver. Each data message
 * carrying a "payload" extra is parsed into an alert. The alert is broadcast locally for the
 * foreground activity, or posted as a status-bar notification when the app is in the background.
 * Background notifications share one notification id and a static counter, so a second alert
 * replaces the first with a count summary until resetAlertCount is called. The broadcast intent
 * and the notification's content intent carry the alert in the same action and extra that
 * PushAlertHelper.getAlertFromIntent reads.
 */
package com.valteno.android.common.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.pushlib.WDTPushAlert;

import java.util.Locale;

import unnamed.BroadcastUtils;
import unnamed.Logger;
import unnamed.ResourceUtils;

/**
 * This IntentService responds to notifications received from Google Push and handles them by
 * creating the appropriate Notification or broadcasting the alert.
 */
public class WDTGooglePushService extends IntentService {

    /**
     * Number of background notifications posted since the last resetAlertCount; drives the summary
     * text and the badge number.
     */
    private static int alertCount = 0;

    /**
     * Written by PushAlertDialog as its dialogs open and close.
     */
    private static boolean dialogShowing = false;

    public WDTGooglePushService() {
        super("WDTGooglePushService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The getMessageType() intent parameter must be the intent you received with your BroadcastReceiver
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        Logger.debug("push: " + messageType);
        Logger.debug("push: " + gcm.toString());

        // Other message types, and intents without a payload, are ignored but still release the
        // wake lock below.
        if (messageType != null && messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE)) {
            Logger.debug("push: " + intent.toString());
            Logger.debug("push: extras=" + intent.getExtras().toString());
            if (intent.hasExtra("payload")) {
                String payload = intent.getStringExtra("payload");
                Logger.debug("push: " + payload);
                handlePayload(payload, WDTBaseApplication.getInstance().isInForeground());
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        WDTGooglePushReceiver.completeWakefulIntent(intent);
    }

    private void handlePayload(String payload, boolean inForeground) {
        // If parse returns null, nothing is broadcast or shown.
        WDTPushAlert alert = WDTPushAlert.parse(payload);
        if (alert != null) {
            Context context = WDTBaseApplication.getInstance().getApplicationContext();

            // If the app is not in the foreground, create a Notification. If it is in the foreground, then
            // broadcast the message so the Activity can handle it.
            if (inForeground) {
                Intent broadcastIntent = createAlertIntent(alert);
                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
            } else {
                showNotification(context, alert);
            }
        }
    }

    public static void resetAlertCount() {
        alertCount = 0;
    }

    public static void setDialogShowing(boolean showing) {
        dialogShowing = showing;
    }

    public static void showNotification(Context context, WDTPushAlert alert) {
        // Create a notification for the push
        int iconId = ResourceUtils.getDrawableId("appicon_statusbar");
        PendingIntent contentIntent = createContentIntent(context, alert);
        String title = alert.getLocalizedText();
        // Android vibration pattern of off/on durations in milliseconds: start at once, vibrate
        // 100, pause 200, vibrate 300.
        long[] vibrationPattern = {0, 100, 200, 300};
        ++alertCount;
        String body = alert.getBody();
        // For example, the third background alert before a reset shows "Multiple weather alerts
        // (3)" instead of its body, with the badge number also 3.
        if (alertCount > 1) {
            body = String.format(Locale.US, "Multiple weather alerts (%d)", alertCount);
        }

        Notification notification = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(iconId)
                .setContentIntent(contentIntent)
                .setNumber(alertCount)
                .setSound(PushAlertHelper.getSoundUri(alert))
                .setVibrate(vibrationPattern)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .build();

        // Tapping the notification removes it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Post this notification in place of any existing one
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed id 0 makes each new alert replace the previous notification rather than stack.
        notificationManager.notify(0, notification);
    }

    private static Intent createAlertIntent(WDTPushAlert alert) {
        Intent intent = new Intent(BroadcastUtils.qualifyName("gcmAction"));
        intent.putExtra(BroadcastUtils.qualifyActionName("pushAlert"), alert.toString());
        return intent;
    }

    private static PendingIntent createContentIntent(Context context, WDTPushAlert alert) {
        Class cls = WDTBaseApplication.getInstance().getMainActivityClass();
        Intent notificationIntent = createAlertIntent(alert);
        notificationIntent.setClass(context, cls);
        // CLEAR_TOP brings an existing main activity to the front instead of stacking another;
        // NEW_TASK is needed when starting from a non-activity context.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites its
        // extras, so tapping opens the main activity with the latest alert.
        return PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
