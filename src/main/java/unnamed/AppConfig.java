package unnamed;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.prefs.WDTPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * This class holds most of the global values used by the app. It encapsulates
 * the local app settings, the remote config file, free/premium features, the
 * active station ID, etc.
 *
 * NOTE: This is a singleton class.
 */
public final class AppConfig extends Observable implements Runnable
{
    // Private constructor and instance variable prevents instantiating this class directly.
    private static AppConfig instance;
    private String packageName = null;
    private String appName = null;
    private String versionName = null;
    private int    versionCode = 0;
    private Map<String,Object> iosConfig = null;
    private Map<String,Object> androidConfig = null;
    private ConfigMap       config;
    private String          stationId;
    private StationTimer   stationTimer;
    private long           pollIntervalMs;
    private ConfigFetcher            configFetcher;

    private AppConfig()
    {
    }

    /**
     * Synchronized so only one instance is built and initialized.
     */
    public  static synchronized AppConfig getInstance()
    {
        if (instance == null)
        {
            instance = new AppConfig();
            instance.initialize();
        }

        return instance;
    }

    /**
     * Performs initial loading and observer startup
     */
    private void initialize()
    {
        stationTimer = null;
        // Ten minutes between station config polls.
        pollIntervalMs = 10 * DateUtils.millisPerMinute;
        config  = null;

        // The fetcher must exist before setStationId runs below, since that calls into it.
        observeConfigUpdates();

        loadAppInfo();

        // Loads the cached or bundled config so values are there before any network fetch.
        loadCachedConfig();

        // first try to read the currently selected station from prefs,
        // then fall back to the defaultStationId from the config plist file
        String stationId = WDTPrefs.stringForKey("MEDIA_STATION_ID");
        // Only a missing pref falls back; a stored value is used as is.
        if (stationId == null)
            stationId = getString("defaultStationId");

        if (StringUtils.hasValue(stationId))
        {
            // and finally, save it back to the prefs
            setStationId(stationId);
        }
    }

    /**
     * Sets up a listener that gets notified by the ConfigFetcher. If the
     * fetched config differs from the current one, we replace the config,
     * save it to the prefs and notify any observers.
     */
    private void observeConfigUpdates()
    {
        configFetcher = new ConfigFetcher();

        configFetcher.setAutoRetry(true);

        configFetcher.addObserver(new Observer() {

            @Override
            public void update(Observable observable, Object data)
            {
                if (data != null)
                {
                    JsonObject responseJson = (JsonObject) data;
                    HashMap<String, Object> map = JsonUtils.toMap(responseJson);
                    // Replaces the config only when the content differs, so observers are not
                    // notified for identical fetches.
                    if (map != null  &&  !map.equals(config))
                    {
                        config = new ConfigMap(map);

                        // save the config
                        WDTPrefs.setString(responseJson.toString(), "jsonconfig_2");
                        WDTPrefs.apply();

                        // notify any observers that the config has changed
                        setChanged();
                        notifyObservers();
                    }
                }
            }
        });
    }

    public void loadAppInfo()
    {
        Application app = WDTBaseApplication.getInstance();

        this.packageName = app.getPackageName();
        this.appName = readAppName(app);
        this.versionName = readVersionName(app);
        this.versionCode = readVersionCode(app);

        this.iosConfig = AssetFiles.readXmlMap("plist/ios_config.plist");
        this.androidConfig = AssetFiles.readXmlMap("plist/android_config.plist");
    }

    public void loadCachedConfig()
    {
        String json = null;

        // try to load the previously saved config
        json = WDTPrefs.stringForKey("jsonconfig_2");
        if (json == null)
        {
            // fall back with the default config
            byte[] data = AssetFiles.readAssetBytes("plist/default.json");
            // Decoded with the platform default charset.
            json = new String(data);
        }

        if (json != null)
        {
            JsonObject defaultJson = JsonUtils.parseObject(json);
            HashMap<String,Object> val = JsonUtils.toMap(defaultJson);
            if (val != null)
                this.config = new ConfigMap(val);
        }
    }

    public void setStationId(String stationId)
    {
        Logger.debug("setStationIdentifier: + " + stationId);

        // Make sure new station is different from old station.
        if (stationId == null  ||  !stationId.equals(this.stationId))
        {
            this.stationId = stationId;
            configFetcher.setConfigId(this.stationId);

            if (this.stationId == null)
            {
                // No station is tracked anymore: drop the timer
                // and the station specific config.
                stationTimer = null;
                // Clears the loaded config, so getConfigList fails until a new one arrives.
                config = null;

                configFetcher.cancel();
            }
            else
            {
                if (stationTimer == null)
                {
                    // The timer is created only once and kept across station changes.
                    stationTimer = new StationTimer(this, pollIntervalMs, 0, false );
                }
                configFetcher.fetch();
            }

            WDTPrefs.setString(this.stationId, "MEDIA_STATION_ID");
            WDTPrefs.apply();
        }
    }

    public String getPackageName()
    {
        return this.packageName;
    }

    public String getAppName()
    {
        return this.appName;
    }

    public String getVersionName()
    {
        return this.versionName;
    }

    public int getVersionCode()
    {
        return this.versionCode;
    }

    /**
     * get the named property from the AndroidConfig.plist, and if not there,
     * from the iosConfig.plist
     *
     * @param propName the plist property to retrieve
     * @return a String value
     */
    public String getString(String propName)
    {
        String value = (String)androidConfig.get(propName);
        // The literal "null" also falls back. The fallback concatenation turns a missing iOS value
        // into the string "null", never into null.
        if (value == null || value.equals("null"))
            value = "" + iosConfig.get(propName);

        return value;
    }

    /**
     * get the named property as a List object
     *
     * @param propName the plist property to retrieve
     * @return the list object
     */
    public List<Object> getList(String propName)
    {
        List<Object> list = (List<Object>)androidConfig.get(propName);
        if (list == null)
            list = (List<Object>)iosConfig.get(propName);

        return list;
    }

    /**
     * Get the named property as a List object from the loaded config.
     *
     * @param propName the list property to retrieve
     * @return the list object
     */
    public List<Object> getConfigList(String propName)
    {
        // Throws if no config is loaded, for example after the station was cleared.
        return (List<Object>)config.get(propName);
    }

    public Map<String, Object> getMap(String propName)
    {
        Map<String, Object> map = (Map<String, Object>)androidConfig.get(propName);
        if (map == null)
        	map = (Map<String, Object>)iosConfig.get(propName);
        return map;
    }

    public JsonObject getTypedConfig(String propName)
    {
        Map<String,Object> rawSettings = getMap(propName);
        return JsonUtils.toJsonObjectAs(rawSettings, new TypeToken<HashMap<String,Object>>() { }.getType());
    }

    /**
     * This simply kicks off another fetch cycle.
     */
    @Override
    public void run()
    {
        if (configFetcher != null)
            configFetcher.fetch();
    }

    // Convenience methods for common config values.

    public List<String> getUrlSchemes() { return (List<String>)(List)getList("urlSchemes"); }
    public List<String> getDefaultNotifications() { return (List<String>)(List)getList("defaultNotifications"); }

    public ConfigMap getFeatures()
    {
        // Mutates the map held in the plist config, so renamed keys persist and a second call sees
        // them already renamed.
        Map<String,Object> features = getMap("features");

        // Fix up the names to match what the app expects: keys other than
        // subscriptions and products are prefixed with ".prod"
        for (String oldkey : new HashSet<String>(features.keySet()))
        {
            // Keys starting with "." are already renamed, which keeps repeated calls from
            // prefixing twice.
            if (oldkey.equals("free") || oldkey.equals("authenticationRequired") || oldkey.startsWith("."))
                continue;

            Object value = features.get(oldkey);
            features.remove(oldkey);
            boolean isSubscription = (oldkey.startsWith("subscription") || oldkey.startsWith("product"));
            // Example: "radar" becomes ".prod.radar"; "subscriptionYear" stays as is.
            String newkey = isSubscription ? oldkey : String.format(".prod.%s", oldkey);
            features.put(newkey, value);
        }

        return new ConfigMap(features);
    }

    public List<String> getFeatureNames()
    {
        Set featureKeys = getFeatures().keySet2();
        featureKeys.remove("free");
        featureKeys.remove("authenticationRequired");
        return new ArrayList<String>(featureKeys);
    }

   /**
    * Reads the name of this app.
    *
    * @param app the application
    */
   private String readAppName(Application app)
   {
       ApplicationInfo aInfo = app.getApplicationInfo();
       PackageManager pm = app.getPackageManager();
       CharSequence appName = pm.getApplicationLabel(aInfo);
       return appName.toString();
   }

   /**
    * Reads the version name.
    *
    * @param app the application
    * @return version name, or null if not found
    */
   private String readVersionName(Application app)
   {
       String versionName = null;

       try
       {
           PackageInfo packageInfo = app.getPackageManager().getPackageInfo(this.packageName, 0);
           versionName = packageInfo.versionName;
       }
       catch (PackageManager.NameNotFoundException e)
       {
           // keep null versionName
       }

       return versionName;
   }

   /**
    * Reads the version code.
    *
    * @param app the application
    * @return version code, or 0 if not found
    */
   private int readVersionCode(Application app)
   {
       int versionCode = 0;

       try
       {
           PackageInfo packageInfo = app.getPackageManager().getPackageInfo(this.packageName, 0);
           versionCode = packageInfo.versionCode;
       }
       catch (PackageManager.NameNotFoundException e)
       {
           // keep zero versionCode
       }

       return versionCode;
   }

}
