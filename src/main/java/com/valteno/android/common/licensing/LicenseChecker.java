package com.valteno.android.common.licensing;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.valteno.android.common.R;
import com.valteno.android.common.application.WDTBaseApplication;

import java.lang.ref.WeakReference;
import java.util.UUID;

import unnamed.AppConfig;
import unnamed.BuildFlags;
import unnamed.DateUtils;
import unnamed.DeviceObfuscator;
import unnamed.LicenseCheckCallback;
import unnamed.LicenseCheckerWrapper;
import unnamed.UtilServerManagedPolicy;

/**
 * Wrapper around the Google Play license checker. The result of a check is
 * handled by {@link LicenseCallback}, which shows
 * {@link WDTLicenseDialogActivity} when the check fails.
 */
public final class LicenseChecker {
	/**
	 * Weak reference, so a pending check does not keep the activity alive.
	 */
	private static WeakReference<Activity> activityRef;
	private static LicenseCallback callback = null;
	/**
	 * Non-null while a check is running, and checkLicense does nothing then. Every callback
	 * outcome and release() set it back to null.
	 */
	private static LicenseCheckerWrapper checker = null;

	private static final String publicKey = AppConfig.getInstance().getString("googlePlayPublicKey");
	/**
	 * Starts at 0, so the first call passes the delay test.
	 */
	private static long lastCheckTime = 0;

	private static boolean licensed = true;
	/**
	 * After any outcome, the next check waits a day: a result at time T blocks checks until T +
	 * 86,400,000 ms.
	 */
	private static final long retryDelay = DateUtils.millisPerDay;

	/**
	 * Starts a license check when no check is running, the build flag is set
	 * and the retry delay has passed since the last check.
	 * 
	 * @param activity
	 *            A reference to the activity that needs to have its license
	 *            checked.
	 */
	public static void checkLicense(Activity activity) {
		if (checker == null) {
			if (BuildFlags.testMode && (lastCheckTime + retryDelay) < System.currentTimeMillis()) {
				performCheck(activity);
			}
		}
	}

	/**
	 * Performs a new license check.
	 * 
	 * @param activity
	 *            Reference to the activity is needed.
	 */
	private static void performCheck(Activity activity) {
		// Must be set before the callback is created, because LicenseCallback reads activityRef in
		// its field initializer.
		activityRef = new WeakReference<Activity>(activity);

		// Salt for the obfuscator
		byte[] key = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

		// Get Android ID, if this is null, we'll use a random UUID
		String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

		if (androidId == null) {
			androidId = UUID.randomUUID().toString();
		}

		/* Mix the device id into the salt and create the obfuscator for the license data */
		key[0] = (byte) (androidId.charAt(0) & 0xFF);
		// Each of the first eight ID characters goes into a fixed salt position. The & 0xFF keeps
		// only the low byte of each char.
		key[2] = (byte) (androidId.charAt(1) & 0xFF);
		key[5] = (byte) (androidId.charAt(2) & 0xFF);
		key[9] = (byte) (androidId.charAt(3) & 0xFF);
		key[11] = (byte) (androidId.charAt(4) & 0xFF);
		key[14] = (byte) (androidId.charAt(5) & 0xFF);
		key[16] = (byte) (androidId.charAt(6) & 0xFF);
		key[18] = (byte) (androidId.charAt(7) & 0xFF);

		DeviceObfuscator obfuscator = new DeviceObfuscator(key, activity.getPackageName(), androidId);

		/* Create the license checker */
		checker = new LicenseCheckerWrapper(activity, new UtilServerManagedPolicy(activity, obfuscator), publicKey);

		callback = new LicenseCallback();
		checker.checkAccess(callback);
	}

	/**
	 * Releases the license checker.
	 */
	public static void release() {
		if (checker != null) {
			checker.destroy();
			checker = null;
		}
	}

	/**
	 * Receives the result of the license check and shows the license dialog
	 * when the application is not licensed or the check failed.
	 */
	private static class LicenseCallback implements LicenseCheckCallback {
		/**
		 * Captured once, when the callback is created, from the reference set in performCheck.
		 */
		Activity activity = activityRef.get();

		/**
		 * Triggered when the application is licensed; records the check time
		 * and clears the checker.
		 */
		@Override
		public void onLicensed(int reason) {
			lastCheckTime = System.currentTimeMillis();
			licensed = true;
			checker = null;
		}

		/**
		 * Triggered when the application is not licensed; shows the
		 * unlicensed dialog and finishes the activity.
		 */
		@Override
		public void onNotLicensed(int reason) {
			lastCheckTime = System.currentTimeMillis();
			licensed = false;
			checker = null;

			// Only redirects an activity that is still alive. The result is recorded either way.
			if (activity != null && !activity.isFinishing()) {
				Intent intent = new Intent(activity.getBaseContext(), WDTLicenseDialogActivity.class);
				intent.putExtra(WDTBaseApplication.getInstance().getPackageName() + ".licenseDialogId", 0);

				activity.startActivity(intent);
				activity.finish();
			}
		}

		/**
		 * Triggered when the license check fails; shows a dialog with the
		 * error code and finishes the activity.
		 */
		@Override
		public void onError(int errorCode) {
			lastCheckTime = System.currentTimeMillis();
			licensed = false;
			checker = null;

			if (activity != null && !activity.isFinishing()) {
				// The numeric error code is formatted into the localized message shown by dialog
				// id 1.
				String msg = String.format(activity.getString(R.string.licensingErrorMsg), errorCode);
				Intent intent = new Intent(activity.getBaseContext(), WDTLicenseDialogActivity.class);

				String appPackage = WDTBaseApplication.getInstance().getPackageName();
				intent.putExtra(appPackage + ".licenseDialogId", 1);
				intent.putExtra(appPackage + ".licenseDialogErrMsg", msg);

				activity.startActivity(intent);
				activity.finish();
			}
		}
	}
}
