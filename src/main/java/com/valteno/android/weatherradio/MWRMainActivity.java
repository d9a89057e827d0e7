/*
 * Main screen that hosts the location list and a set of detail fragments declared in the layout,
 * switching between them with hide and show transactions. Push alerts, from the launch intent or
 * from the dialog callback, are routed after a delay to the alert or lightning detail screen for
 * the alert's location. Activation links pass their data to the billing helper for redemption. The
 * activity also manages the welcome overlay, a sliding opener view, a double-press exit rule and
 * the hand-off of purchase results. One Handler carries the delayed work posted through it and is
 * emptied on pause.
 */
package com.valteno.android.weatherradio;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.valteno.android.common.activity.ActivityLifecycleDelegate;
import com.valteno.android.common.application.StateServiceConnection;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.dates.DateFormatter;
import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.feeds.datamodel.locationalert.WDTAlert;
import com.valteno.android.common.location.LocationManager2;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.common.push.PushAlertDialog;
import com.valteno.android.common.push.PushAlertHelper;
import com.valteno.android.common.push.WDTGooglePushService;
import com.valteno.android.common.push.WDTPushAlertBroadcastReceiver;
import com.valteno.android.pushlib.WDTPushAlert;
import com.valteno.android.weatherradio.fragments.location.MWRLocationListFragment;
import com.valteno.android.weatherradio.fragments.location.weather.MWRAlertDetailsFragment;
import com.valteno.android.weatherradio.fragments.location.weather.MWRAlertListFragment;
import com.valteno.android.weatherradio.fragments.location.weather.MWRDailyForecastFragment;
import com.valteno.android.weatherradio.fragments.location.weather.MWRHourlyForecastFragment;
import com.valteno.android.weatherradio.fragments.location.weather.MWRLightningDetailsFragment;
import com.valteno.android.weatherradio.fragments.settings.SettingsFragment;
import com.valteno.android.weatherradio.fragments.welcome.WelcomeFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.AlertUtils;
import unnamed.AppConfig;
import unnamed.AudioPlayerFragment;
import unnamed.BillingHelper;
import unnamed.BroadcastUtils;
import unnamed.DateUtils;
import unnamed.FragmentTransitions;
import unnamed.PopupInfoView;
import unnamed.PrefsHelper;
import unnamed.PurchaseHelper;
import unnamed.ResourceUtils;
import com.google.gson.JsonObject;
import unnamed.SubscriptionManager;
import unnamed.SubscriptionSync;
import unnamed.ThreadUtils;
import unnamed.ViewUtils;

public class MWRMainActivity extends Activity implements PushAlertDialog.OnAlertActionListener {

	/**
	 * Only stored by setDisplayMode and returned by getDisplayMode; nothing in this class reads
	 * it.
	 */
	public static enum DisplayMode {
		FULLSCREEN,
		LOCATION_LIST,
		DAILY_FORECAST
	}

	private PopupInfoView mPopupInfo;

	private WDTPushAlertBroadcastReceiver mPushReceiver;
	private StateServiceConnection mPushLifecycle;
	private MWRLocationListFragment locationListFragment;
	private MWRAlertDetailsFragment alertDetailsFragment;
	private MWRLightningDetailsFragment lightningDetailsFragment;

	private DisplayMode displayMode;
	/**
	 * True while a redeem confirmation is outstanding, so further activation links are ignored
	 * until its callback runs.
	 */
	private boolean activating;
	private View largeScreenOpener;
	/**
	 * Main-thread handler for the delayed launch-alert dispatch, the delayed watch/warning lookup
	 * and the back-press reset; onPause removes everything queued on it.
	 */
	private Handler handler = new Handler();
	/**
	 * Set by the first back press at the root and cleared by backPressResetTask after
	 * DateUtils.millisPerSecond milliseconds; the app only exits when back is pressed while it is
	 * still true.
	 */
	private boolean backPressedOnce = false;
	private Runnable backPressResetTask = new Runnable() {
		@Override
		public void run() {
			backPressedOnce = false;
		}
	};
	/**
	 * Fragment registered as the current navigation target; initFragments sets it to the location
	 * list, which must therefore be an AudioPlayerFragment.
	 */
	private AudioPlayerFragment navState = null;


	public void setNavState(AudioPlayerFragment fragment){
		navState = fragment;
	}

	public AudioPlayerFragment getNavState() {
		return navState;
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(com.valteno.android.strike.R.layout.activity_main);

		WDTBaseApplication.getInstance().setCurrentActivity(this, MWRMainActivity.class);

		lockPortraitIfNeeded();

		// Wraps the layout's popup view; it shows the loading and error messages for alerts below.
		mPopupInfo = new PopupInfoView(findViewById(com.valteno.android.strike.R.id.popup_info_view));
		largeScreenOpener = findViewById(com.valteno.android.strike.R.id.viewLargeScreenOnClickMapOpenerView);

		// Service handling
		mPushLifecycle = new StateServiceConnection();

		// Fragments must be resolved before handleLaunchAlert, because its delayed dispatch uses
		// the detail and list fragment fields.
		initFragments();

		handleLaunchAlert();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Billing belongs to the process-wide SubscriptionManager, which sets it up once, so it is
		// not disposed with the activity.
	}

	private void lockPortraitIfNeeded() {
		boolean portraitOnly = ResourceUtils.getBoolean(com.valteno.android.strike.R.bool.portrait_only);
		if (portraitOnly) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Every fragment comes from the layout by id. All except the location list are hidden in one
	 * transaction, so the list is the only screen visible at start. The fields kept here are later
	 * swapped in and out by showAlertDetails and showLightningDetails.
	 */
	private void initFragments() {
		FragmentManager fragmentManager = getFragmentManager();
		locationListFragment = (MWRLocationListFragment) fragmentManager.findFragmentById(com.valteno.android.strike.R
				.id.locationListFragment);
		MWRDailyForecastFragment dailyForecastFragment = (MWRDailyForecastFragment) fragmentManager
				.findFragmentById(com.valteno.android.strike.R.id.dailyForecastFragment);
		MWRHourlyForecastFragment hourlyForecastFragment = (MWRHourlyForecastFragment) fragmentManager
				.findFragmentById(com.valteno.android.strike.R.id.hourlyForecastFragment);
		MWRAlertListFragment alertListFragment = (MWRAlertListFragment) fragmentManager
				.findFragmentById(com.valteno.android.strike.R.id.alertListFragment);
		alertDetailsFragment = (MWRAlertDetailsFragment) fragmentManager
				.findFragmentById(com.valteno.android.strike.R.id.alertDetailsFragment);
		lightningDetailsFragment = (MWRLightningDetailsFragment) fragmentManager
				.findFragmentById(com.valteno.android.strike.R.id.lightningDetailsFragment);

		getFragmentManager().beginTransaction()
				.hide(dailyForecastFragment)
				.hide(hourlyForecastFragment)
				.hide(alertListFragment)
				.hide(alertDetailsFragment)
				.hide(lightningDetailsFragment)
				.commit();
		setNavState(locationListFragment);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Without setIntent, getIntent() keeps returning the first launch intent, so
		// handleLaunchAlert and the activation check in onResume would never see the new one.
		setIntent(intent);
		handleLaunchAlert();
	}

	public PopupInfoView getPopupInfo() {
		return mPopupInfo;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Bound in onStart and unbound in onStop, so the state-service connection follows the
		// activity's visible lifetime.
		mPushLifecycle.bindStateService(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// A fresh receiver is made on each resume because onPause unregisters it and sets the
		// field to null.
		if (mPushReceiver == null) {
			mPushReceiver = new WDTPushAlertBroadcastReceiver(this, this);
		}
		ActivityLifecycleDelegate.checkPlayServices(this);
		// Activation links and the welcome overlay are checked on every resume, so they also cover
		// intents delivered through onNewIntent, which is followed by onResume.
		handleActivationIntent();
		showWelcomeFragment();
	}

	@Override
	public void onPause() {
		super.onPause();

		BroadcastUtils.unregisterReceiver(mPushReceiver);
		mPushReceiver = null;
		// Clears every pending runnable on this handler, including delayed alert dispatches and the
		// back-press reset.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onStop() {
		super.onStop();

		mPushLifecycle.unbindStateService(this);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		SubscriptionManager subscriptions = SubscriptionManager.getInstance();
		BillingHelper billing = subscriptions.getBilling();
		// The billing helper gets the first chance at the result; only results it reports as
		// unhandled go to the default implementation.
		boolean handled = PurchaseHelper.onActivityResult(billing, requestCode, resultCode, data);

		if (!handled) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Reads a push alert from the current intent. When its location is found, dispatch waits 3000
	 * ms while "Loading Alert" shows, then applies that location's subscription settings and
	 * resets the alert count. An alert whose location is not found is ignored here.
	 */
	private void handleLaunchAlert() {

		final WDTPushAlert alert = PushAlertHelper.getAlertFromIntent(getIntent());
		if (alert != null) {
			final WDTLocation location = PushAlertHelper.findLocation(alert);

			if (location != null) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						dispatchPushAlert(location, alert);
						if (location != null) {
							SubscriptionSync.getInstance().applyLocationSettings(location);
						}
						WDTGooglePushService.resetAlertCount();
					}
				}, 3000);
				mPopupInfo.showMessage("Loading Alert");
			}
		}

	}

	public void setLargeScreenClickListener(View.OnClickListener listener) {
		if (largeScreenOpener != null) {
			largeScreenOpener.setOnClickListener(listener);
		}
	}

	/**
	 * Moves the view to y -2000 and animates its translation back to 0. It becomes visible only
	 * when the animation starts, so it never appears in its off-screen position.
	 */
	public void showLargeScreenOpener() {
		if (largeScreenOpener != null) {
			largeScreenOpener.setY(-2000f);
			largeScreenOpener.animate()
					.translationY(0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationStart(Animator animation) {
							super.onAnimationStart(animation);
							largeScreenOpener.setVisibility(View.VISIBLE);
						}
					});
		}

	}

	/**
	 * The reverse slide to -2000; the view becomes GONE only when the animation ends, so it stays
	 * drawn while moving out.
	 */
	public void hideLargeScreenOpener() {
		if (largeScreenOpener != null) {
			largeScreenOpener.animate()
					.translationY(-2000f)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							largeScreenOpener.setVisibility(View.GONE);
						}
					});
		}
	}

	@Override
	public void onViewAlert(final WDTLocation location, final WDTPushAlert alert) {
		ThreadUtils.runOnMainThreadDelayed(new Runnable() {
			@Override
			public void run() {
				dispatchPushAlert(location, alert);
			}
		}, 3000);
	}

	/**
	 * The whole back stack is popped first, so the target screen opens from the root. The screen
	 * is then chosen by alert type: CUSTOM shows a closable popup with the alert body, TEST goes
	 * to handleTestAlert, and types not listed do nothing.
	 */
	private void dispatchPushAlert(WDTLocation location, WDTPushAlert alert) {
		getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		switch (alert.getType()) {
			case WWA:
				showWwaAlert(location, alert);
				break;
			case CUSTOM:
				showTestAlertMessage(location, alert);
				break;
			case LIGHTNING:
				showLightningAlert(location, alert);
				break;
			case TEST:
				handleTestAlert(location, alert);
				break;
			default:
				break;
		}
	}

	private void handleTestAlert(WDTLocation location, WDTPushAlert alert) {
	}

	private void showTestAlertMessage(WDTLocation location, WDTPushAlert alert) {
		mPopupInfo.showClosableMessage("Test Alert Received: " + alert.getBody());
	}


	private void showLightningAlert(WDTLocation location, WDTPushAlert alert) {
		// A missing location replaces any loading popup with the closable not-found message.
		if (location == null) {
			mPopupInfo.hide();
			String message = ResourceUtils.getString(com.valteno.android.strike.R.string.pushAlertLocationNotFound);
			mPopupInfo.showClosableMessage(message);
		} else {
			mPopupInfo.showMessage("Loading Lightning Alert for " + location.getName());
			getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			showLightningDetails(location, alert);
		}
	}

	/**
	 * For a found location, the alert is looked up by id among that location's alerts after a
	 * further 2000 ms. From a launch intent, the details therefore open about 5000 ms after the
	 * intent is handled: 3000 ms in handleLaunchAlert plus 2000 ms here. If the alert is still
	 * absent, a closable message says it will appear later.
	 */
	private void showWwaAlert(final WDTLocation location, final WDTPushAlert alert) {
		if (location == null) {
			mPopupInfo.hide();
			String message = ResourceUtils.getString(com.valteno.android.strike.R.string.pushAlertLocationNotFound);
			mPopupInfo.showClosableMessage(message);
		} else {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mPopupInfo.hide();
					WDTAlert selected = AlertUtils.findAlertById(location, alert.getAlertId());
					if (selected != null) {
						showAlertDetails(location, selected);
					} else {
						String message = "Could not load the alert for the location, network may be slow, please wait a while for the alert to download. It will show in the location list or the alert badge count.";
						mPopupInfo.showClosableMessage(message);
					}
				}
			}, 2000);
			mPopupInfo.showMessage("Loading Alert for " + location.getName());
		}
	}

	/**
	 * Selects the location in LocationManager2, pops the back stack, refreshes the lightning
	 * fragment's radar locations, then shows that fragment in place of the location list through
	 * FragmentTransitions.
	 */
	protected void showLightningDetails(WDTLocation location, WDTPushAlert alert) {
		if (location != null && alert != null) {
			LocationManager2.getInstance().selectLocation(location);
			getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

			ArrayList<Fragment> showList = new ArrayList<Fragment>();
			ArrayList<Fragment> hideList = new ArrayList<Fragment>();

			lightningDetailsFragment.updateRadarLocations();

			showList.add(lightningDetailsFragment);
			hideList.add(locationListFragment);
			FragmentTransitions.showFragments(getFragmentManager(), showList, hideList);
		}
	}

	/**
	 * Same flow for a watch/warning alert. The detail fragment loads the alert before it is shown,
	 * and the list's radar goes through clearRadarForReload before the list is hidden.
	 */
	protected void showAlertDetails(WDTLocation location, WDTAlert alert) {
		if (location != null && alert != null) {
			LocationManager2.getInstance().selectLocation(location);
			getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

			ArrayList<Fragment> showList = new ArrayList<Fragment>();
			ArrayList<Fragment> hideList = new ArrayList<Fragment>();

			alertDetailsFragment.loadAlert(alert);
			alertDetailsFragment.updateRadarLocations();

			showList.add(alertDetailsFragment);
			locationListFragment.clearRadarForReload();
			hideList.add(locationListFragment);
			FragmentTransitions.showFragments(getFragmentManager(), showList, hideList);
		}
	}


	/**
	 * Back does nothing while the welcome overlay is attached. At the root, with an empty back
	 * stack, the first press only shows a hint and arms backPressedOnce, and a second press within
	 * the reset delay exits through the default handling. With back-stack entries, the list is
	 * refreshed and the default handling pops one entry.
	 */
	@Override
	public void onBackPressed() {
		if (findWelcomeFragment() == null) {
			if (getFragmentManager().getBackStackEntryCount() == 0) {
				if (backPressedOnce) {
					handler.removeCallbacks(backPressResetTask);
					super.onBackPressed();
				} else {
					backPressedOnce = true;
					Toast.makeText(this, "Double tap on the back button to quit.", Toast.LENGTH_SHORT).show();
					handler.postDelayed(backPressResetTask, DateUtils.millisPerSecond);
				}
			} else {
				if (locationListFragment != null) {
					locationListFragment.refreshIfNotFullscreen();
				}
				super.onBackPressed();
			}
		}
	}

	public void showSettingsFragment(String pageTag) {
		SettingsFragment settingsFragment = SettingsFragment.newInstance(pageTag);
		locationListFragment.showSettings(settingsFragment);
	}

	private Fragment findWelcomeFragment() {
		return getFragmentManager().findFragmentByTag("MWRWelcomeFragment");
	}

	/**
	 * Adds the overlay only when none is attached under the tag and WelcomeFragment.needsWelcome()
	 * is true, so repeated resumes never stack copies. The outer container gets the launch
	 * background and is made non-clickable.
	 */
	public void showWelcomeFragment() {
		if (findWelcomeFragment() == null && WelcomeFragment.needsWelcome()) {
			View outerView = findViewById(com.valteno.android.strike.R.id.fragmentContainer2OuterView);
			if (outerView != null) {
				outerView.setBackgroundResource(R.drawable.launch_background);
				outerView.setClickable(false);
			}
			WelcomeFragment welcomeFragment = new WelcomeFragment();
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.add(com.valteno.android.strike.R.id.fragmentContainer2, welcomeFragment, "MWRWelcomeFragment");
			transaction.commit();
		}
	}

	/**
	 * Clears the background and removes the overlay. executePendingTransactions runs the removal
	 * now, because commit alone is asynchronous and findWelcomeFragment would still find the
	 * fragment, leaving back presses ignored. The tutorial version is then stored as 1.
	 */
	public void hideWelcomeFragment() {
		Fragment welcomeFragment = findWelcomeFragment();
		if (welcomeFragment != null) {
			View outerView = findViewById(com.valteno.android.strike.R.id.fragmentContainer2OuterView);
			if (outerView != null) {
				outerView.setBackgroundResource(0);
			}

			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.remove(welcomeFragment);
			transaction.commit();
			getFragmentManager().executePendingTransactions();

			// Update tutorial version
			PrefsHelper.setLastTutorialVersion(1);
		}
	}

	/**
	 * Acts only on a data URI whose scheme is among the configured URL schemes and whose path is
	 * exactly "/activate". The query string becomes the activation data.
	 */
	private void handleActivationIntent() {
		Uri data = getIntent().getData();
		if (data != null) {
			String scheme = data.getScheme();

			AppConfig config = AppConfig.getInstance();
			List<String> schemes = config.getUrlSchemes();

			if (schemes.contains(scheme)) {
				String path = data.getPath();
				if (path.equals("/activate")) {
					String activationData = data.getQuery();
					// Handled once: later resumes with the same intent must not confirm it again.
					getIntent().setData(null);
					activateProduct(activationData);
				}
			}
		}
	}

	/**
	 * Sends the activation data to the billing helper for redemption. On error, an alert shows the
	 * exception message. On success, if the configured product now counts as purchased, an alert
	 * shows its expiry as full month name, day, year and 12-hour time. In any other case nothing
	 * is shown.
	 */
	private void activateProduct(String activationData) {
		if (!activating) {
			SubscriptionManager subscription = SubscriptionManager.getInstance();
			final BillingHelper billing = subscription.getBilling();
			AppConfig config = AppConfig.getInstance();
			final String productId = config.getString("activatedProduct");

			// Set before the call and cleared at the end of the callback in every outcome, so a
			// link that arrives meanwhile is ignored rather than redeemed twice.
			activating = true;
			billing.confirmRedeem(activationData, new BillingHelper.BillingCallback() {
				@Override
				public void onResult(JsonObject data, IOException ex) {
					if (ex != null) {
						String errorMessage = ex.getLocalizedMessage();
						ViewUtils.showAlertDialog(MWRMainActivity.this, "Activation Error", errorMessage);
					} else if (billing.isPurchased(productId)) {
						WDTDate expiry = billing.getSubscriptionExpiry(productId);
						String format = "LLLL d, yyyy h:mm a";
						String expiryDate = new DateFormatter(format).format(expiry);
						String message = String.format("Subscription restored, expires %s", expiryDate);
						ViewUtils.showAlertDialog(MWRMainActivity.this, "Product Activation", message);
					}
					activating = false;
				}
			});
		}
	}

	public void setDisplayMode(MWRMainActivity.DisplayMode mode) {
		this.displayMode = mode;
	}

	public DisplayMode getDisplayMode() {
		return displayMode;
	}


}
