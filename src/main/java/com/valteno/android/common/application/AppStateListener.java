package com.valteno.android.common.application;

/**
 * Told by WDTApplicationStateService when the app comes to the foreground or goes to the background.
 */
public interface AppStateListener {
    /**
     * Neither call says which activity caused the transition.
     */
    void onAppForeground();
    void onAppBackground();
}
