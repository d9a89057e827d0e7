/*
 * Sets the build flags and picks the alert API key, using the staging key unless beta mode is on
 * or that key is missing.
 */
package com.valteno.android.weatherradio.application;

import unnamed.BuildFlags;

public class AppConfig extends BuildFlags
{
	public static String alertApiKey;

	public static void initFlags()
	{
		debugMode = false;

		betaMode = true;

		testMode = true;
	}

	public static void loadAlertApiKey()
	{
		alertApiKey = unnamed.AppConfig.getInstance().getString("alertApiKeyStaging");
		if (betaMode || alertApiKey == null)
			alertApiKey = unnamed.AppConfig.getInstance().getString("alertApiKey");
	}

}
