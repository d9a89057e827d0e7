package com.valteno.android.common.activity;

import android.annotation.SuppressLint;

/**
 * Base activity class. Used to wrap the activity lifecycle delegate implementations.
 * */
@SuppressLint("Registered")
public class WDTBaseWebActivity extends WDTBaseActivity {

    /**
     * Defaults to enabled for every instance.
     */
    private boolean loadEnabled = true;

}
