package com.valteno.android.common.application;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class StateServiceConnection implements ServiceConnection {

    /**
     * Set as soon as the bind is accepted, so a binding whose connection callback has not arrived
     * yet is still released.
     */
    private boolean bound = false;


    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        bound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        bound = false;
    }


    public void bindStateService(Activity activity) {
        Intent intent = new Intent(activity, WDTApplicationStateService.class);
        // BIND_AUTO_CREATE creates the service if this is the first binding.
        bound = activity.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    public void unbindStateService(Activity activity) {
        // Prevents unbindService on an unbound connection, which throws IllegalArgumentException.
        if (bound) {
            activity.unbindService(this);
            bound = false;
        }
    }

}
