/*
 * Fragment that shows registration state once its activity exists: the header gets subscription
 * expiry information and the body gets the registered email. The expiry comes from the shared
 * billing helper for the product id stored in the config under "activatedProduct". The email is
 * the helper's saved value.
 */
package com.valteno.android.strike;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.dates.DateFormatter;

import unnamed.AppConfig;
import unnamed.BaseHeaderFragment;
import unnamed.BillingHelper;
import unnamed.ResourceUtils;
import unnamed.SubscriptionManager;

/**
 * Show strike registration status.
 */
public class MWRRegisterStrikeFragment extends BaseHeaderFragment {

	@Override
	protected void setupViews() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_support_registration, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		showRegistrationStatus();
		showRegistrationInfo();
	}

	private void showRegistrationStatus() {
		SubscriptionManager subManager = SubscriptionManager.getInstance();
		BillingHelper billing = subManager.getBilling();
		String sku = AppConfig.getInstance().getString("activatedProduct");
		WDTDate expiryDate = billing.getSubscriptionExpiry(sku);
		String instructions = ResourceUtils.getString(R.string.registerApp);
		// Without a known expiry date, only the registration instructions appear, as the subtitle;
		// with one, the instructions and the status line are set together.
		if (expiryDate != null) {
			// The pattern gives month/day/year with no zero padding, then 12-hour time with AM/PM
			// and the time-zone abbreviation. Both status strings are built from it even though
			// only one is shown.
			String dateString = new DateFormatter("M/d/yyyy h:mm a z").format(expiryDate);
			String active = String.format("App expires on %s", dateString);
			String expired = String.format("App expired on %s", dateString);

			// A date still to come "expires", a past one "expired".
			String status = expiryDate.isInFuture() ? active : expired;
			super.setHeaderText(instructions, status);
		} else {
			super.setHeaderSubtitle(instructions);
		}
	}

	private void showRegistrationInfo() {
		BillingHelper billing = SubscriptionManager.getInstance().getBilling();
		TextView infoText = (TextView) getView().findViewById(R.id.registrationInfo);

		String email = billing.getSavedEmail();
		String unknown = "unknown";
		// A missing saved email is shown as "unknown"; formatting a null would otherwise print the
		// word null.
		if (email == null) {
			email = unknown;
		}
		String text = String.format("Strike registered to\n%s", email);
		infoText.setText(text);
	}
}
