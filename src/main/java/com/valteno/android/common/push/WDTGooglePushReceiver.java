package com.valteno.android.common.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * This BroadcastReceiver listens for an intent to deliver a WDT Google Push message.  It launches
 * the {@link WDTGooglePushService} if not already running.
 */
public class WDTGooglePushReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicitly specify that WDTGooglePushService will handle the intent
        ComponentName component = new ComponentName(context.getPackageName(), WDTGooglePushService.class.getName());
        // Without an explicit component the wakeful start would not be tied to this app's own
        // service; the original GCM intent is forwarded as-is.
        intent.setComponent(component);

        // Keep the device awake while we deal with the push
        startWakefulService(context, intent);

        // Mark this message as handled by a broadcast receiver
        setResultCode(Activity.RESULT_OK);
    }
}
