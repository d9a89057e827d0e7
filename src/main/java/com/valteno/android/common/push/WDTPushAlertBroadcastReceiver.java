/*
 * Receives the local broadcasts the push service sends while the app is in the foreground and
 * shows each parsed alert in a dialog, passing the listener through for the View action. It
 * registers itself with the local broadcast manager when constructed.
 */
package com.valteno.android.common.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.valteno.android.pushlib.WDTPushAlert;

import unnamed.BroadcastUtils;

/**
 * Listen for pushes while the app is in the foreground. Display an AlertDialog when a push is received.
 */
public class WDTPushAlertBroadcastReceiver extends BroadcastReceiver {

    private PushAlertDialog.OnAlertActionListener listener;

    public WDTPushAlertBroadcastReceiver(Context context, PushAlertDialog.OnAlertActionListener listener) {
        this.listener = listener;
        IntentFilter filter = new IntentFilter(BroadcastUtils.qualifyName("gcmAction"));
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        WDTPushAlert alert = PushAlertHelper.getAlertFromIntent(intent);
        // Without a listener no dialog is shown at all.
        if (alert != null && listener != null) {
            PushAlertDialog.showAlertDialog(alert, listener);
        }
    }
}
