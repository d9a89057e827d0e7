package com.valteno.android.common.application;

import android.app.Activity;

/**
 * The base application alone (no MWRApplication start), for tests of the common library.
 */
public class TestApplication extends WDTBaseApplication {
    @Override
    public Class<?> getMainActivityClass() {
        // The base application asks for this class. A plain Activity needs no layout or app code.
        return Activity.class;
    }
}
