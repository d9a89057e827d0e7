package com.valteno.android.common.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.view.WindowManager;

import com.squareup.okhttp.OkHttpClient;
import com.valteno.android.common.location.LocationManager2;
import com.valteno.android.common.prefs.WDTPrefs;

import unnamed.AndroidVersionUtils;
import unnamed.AppConfig;
import unnamed.ResourceUtils;
import unnamed.ScreenUtils;
import unnamed.UserAgentInterceptor;

/**
 * Abstract base application which handles application state changes and the shared app setup
 * (preferences, screen and resource helpers, HTTP client).
 *
 */
public abstract class WDTBaseApplication extends Application implements AppStateListener {

    protected static WDTBaseApplication instance;
    
    private OkHttpClient httpClient;
    private String appName;
    private String appVersion;
    private boolean inForeground;
    private Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first so getInstance works for helpers initialised below.
        instance = this;
        inForeground = false;

        // Name and version must be loaded before initHttpClient, which builds the user agent from
        // them.
        appName = loadAppName();
        appVersion = loadAppVersion();

        initHttpClient();

        AndroidVersionUtils.preloadAsyncTask();

        // Initialize SharedPreferences
        WDTPrefs.init(this);

        // Initialize ScreenUtils
        ScreenUtils.init(this, (WindowManager) getSystemService(WINDOW_SERVICE));

        // Initialize ResourceUtils
        ResourceUtils.initAssets(this);
        
        //Initialize AppConfig
        AppConfig.getInstance();

        // Listen to application state changes
        WDTApplicationStateService.addListener(this);
    }

    public static WDTBaseApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run in attachBaseContext, before onCreate loads classes from secondary dex files.
        MultiDex.install(this);
    }


    /*
        User Agent contains: APP_NAME APP_VERSION (DEVICE_MODEL ANDROID_VERSION ANDROID_API_LEVEL)
     */
    private String buildUserAgent() {
        // Example: "Weather Android 2.1 (Pixel - Android 9, SDK 28)". appVersion may be null,
        // giving "null" in the string.
        String build = String.format("%s Android %s (%s - Android %s, SDK %d)",
                appName,
                appVersion,
                Build.MODEL,
                Build.VERSION.RELEASE,
                Build.VERSION.SDK_INT);
        return build;
    }

    private void initHttpClient() {
        String userAgent = buildUserAgent();
        httpClient = new OkHttpClient();
        httpClient.networkInterceptors().add(new UserAgentInterceptor(userAgent));
    }

    private String loadAppVersion() {
        // Stays null if the package lookup fails.
        String version = null;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    private String loadAppName() {
        ApplicationInfo applicationInfo = getApplicationInfo();
        return getPackageManager().getApplicationLabel(applicationInfo).toString();
    }

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public boolean isInForeground() {
        return inForeground;
    }

    @Override
    public void onAppForeground() {
        inForeground = true;

        // Re-instate the last location mode...
        LocationManager2.getInstance();
        LocationManager2.refreshCurrentLocation();
    }

    @Override
    public void onAppBackground() {
        inForeground = false;

        // Revert to background location mode
        LocationManager2.getInstance();
        LocationManager2.updateTrackingMode();
    }

    /**
     * activityClass is accepted but not stored.
     */
    public void setCurrentActivity(Activity activity, Class<?> activityClass) {
        this.currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return this.currentActivity;
    }

    public abstract Class<?> getMainActivityClass();
}
