package com.valteno.android.common.application;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * State Service used for determining when the application goes in to and out of the foreground.
 *
 */
public class WDTApplicationStateService extends Service {

    /**
     * Weak references so registered listeners are never kept alive by this static list; collected
     * ones are pruned during notification.
     */
    private static ArrayList<WeakReference<AppStateListener>> listeners = new ArrayList<WeakReference<AppStateListener>>();
    private static WeakReference<AppStateListener> baseApplicationRef;

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder { }

    public static void addListener(AppStateListener listener) {
        synchronized (listeners) {
            WeakReference<AppStateListener> ref = new WeakReference<AppStateListener>(listener);

            // Put WDTBaseApplication in a separate ref so we don't accidentally erase it
            if (listener instanceof WDTBaseApplication) {
                // A second application registration replaces the first.
                baseApplicationRef = ref;
            } else {
                listeners.add(ref);
            }
        }
    }

    /**
     * Guarded by the listeners lock because registration and notification share the static state.
     */
    private static void notifyListeners(boolean inForeground) {
        synchronized (listeners) {
            ArrayList<WeakReference<AppStateListener>> remRefs = new ArrayList<WeakReference<AppStateListener>>();

            if (inForeground) {
                // Notify base application first
                notifyBaseApplication(true);
            }

            for (WeakReference<AppStateListener> ref : listeners) {
                AppStateListener listener = ref.get();
                if (listener != null) {
                    if (inForeground) {
                        listener.onAppForeground();
                    } else {
                        listener.onAppBackground();
                    }
                } else {
                    remRefs.add(ref);
                }
            }

            if (!inForeground) {
                // Notify base application last
                notifyBaseApplication(false);
            }

            // Dead refs are collected first and removed after iteration to avoid modifying the
            // list while it is being traversed.
            for (WeakReference<AppStateListener> ref : remRefs) {
                listeners.remove(ref);
            }
        }
    }

    private static void notifyBaseApplication(boolean inForeground) {
        if (baseApplicationRef != null) {
            AppStateListener listener = baseApplicationRef.get();
            if (listener != null) {
                if (inForeground) {
                    listener.onAppForeground();
                } else {
                    listener.onAppBackground();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // With BIND_AUTO_CREATE the service is created when the first activity binds, meaning the
        // app entered the foreground.
        notifyListeners(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Destroyed once the last binding is released, meaning no started activity remains.
        notifyListeners(false);
    }

}
