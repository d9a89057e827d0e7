// Stand-in for the Facebook SDK's AppEventsLogger (com.facebook.appevents): an outside analytics
// service, so activating the app logs nothing.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
    public static void activateApp(Context context, String applicationId) {
    }
}
