package com.valteno.android.pushlib;

import unnamed.UserAgentInterceptor;

// Names the app in the User-Agent header of every push request.
class AppNameInterceptor extends UserAgentInterceptor {
    /**
     * Package-private, so only pushlib creates it.
     */
    AppNameInterceptor(String appName) {
        super(appName);
    }
}
