/*
 * Lightning alerts settings screen that shows one of two layouts, depending on whether the
 * lightning subscription is active. With a subscription, a switch mirrors SubscriptionSync's
 * state. Each change disables the switch, shows a progress bar and asks SubscriptionSync to
 * subscribe or unsubscribe, and billingCallback re-enables the switch with the result. Without
 * one, purchase and restore buttons drive a PurchaseHelper, whose onComplete callback labels the
 * purchase button with a price or "Purchased". That helper is created in onActivityCreated, and
 * onResume and onPause, which mark it ready or disposed, depend on that having run first.
 */
package com.valteno.android.weatherradio.fragments.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;

import com.valteno.android.pushlib.PushManager2;
import com.valteno.android.strike.R;

import java.io.IOException;
import java.util.List;

import unnamed.AppConfig;
import unnamed.BaseHeaderFragment;
import unnamed.BillingHelper;
import unnamed.IabResult;
import unnamed.PurchaseHelper;
import unnamed.SkuDetails;
import com.google.gson.JsonObject;
import unnamed.SubscriptionManager;
import unnamed.SubscriptionSync;
import unnamed.ViewUtils;

public class MWRSettingsLightningAlertsFragment extends BaseHeaderFragment implements PurchaseHelper.PurchaseListener {

    /**
     * Product ids from the app config; only the first one is offered for purchase and priced.
     */
    private List<String> productIds;
    /**
     * Captured once in onCreateView. It picks both the layout and the setup branch, so a purchase
     * made on this screen does not swap layouts until the view is created again.
     */
    private boolean purchased;

    private Switch lightningAlertsToggle;
    private View lightningAlertsLayout;
    private Button purchaseButton;
    private ProgressBar progressBar;

    private PurchaseHelper billing;

    /*---------------------------------------------------------------------------
  ; public methods
  ;---------------------------------------------------------------------------*/

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        purchased = SubscriptionManager.getInstance().isLightningEnabled();

        View view = inflater.inflate(purchased ?
                        R.layout.fragment_settings_lightningalerts_enabled :
                        R.layout.fragment_settings_lightningalerts_disabled,
                container, false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        super.setHeaderTitle("Lightning Alerts");

        productIds = AppConfig.getInstance().getFeatureNames();
        BillingHelper b = SubscriptionManager.getInstance().getBilling();
        billing = new PurchaseHelper(b, this);
        setupContent();
    }

    private void setupContent() {
        if (purchased) {
            setupToggle();
            // The switch starts disabled behind a spinner until syncAlerts reports back through
            // billingCallback, so a user toggle cannot overlap the initial sync.
            progressBar.setVisibility(View.VISIBLE);
            lightningAlertsToggle.setEnabled(false);
            SubscriptionSync.getInstance().syncAlerts(billingCallback);
        } else {
            setupPurchaseButtons();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        billing.onReady();
    }

    @Override
    public void onPause() {
        super.onPause();
        billing.onDisposed();
    }


    /**
     * Each user toggle locks the switch and shows the spinner until billingCallback runs. Checked
     * calls updateLimits and unchecked calls unsubscribe.
     */
    final CompoundButton.OnCheckedChangeListener toggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            progressBar.setVisibility(View.VISIBLE);
            lightningAlertsToggle.setEnabled(false);

            if (isChecked) {
                SubscriptionSync.getInstance().updateLimits(billingCallback);
            } else {
                SubscriptionSync.getInstance().unsubscribe(billingCallback);
            }
            lightningAlertsToggle.setContentDescription("Lightning Alerts");
            lightningAlertsLayout.setContentDescription("Lightning Alerts " + (isChecked ? "checked" : "not checked"));
        }
    };

    final PushManager2.ResultCallback billingCallback = new PushManager2.ResultCallback() {
        @Override
        public void onResult(JsonObject response, IOException e) {
            // The switch follows SubscriptionSync's isSucceeded state, not the value the user
            // picked.
            boolean alertsOn = SubscriptionSync.getInstance().isSucceeded();
            // The listener is detached while the switch is set from the result; otherwise
            // setChecked would fire toggleListener and start another request.
            lightningAlertsToggle.setOnCheckedChangeListener(null);
            lightningAlertsToggle.setChecked(alertsOn);
            lightningAlertsToggle.setOnCheckedChangeListener(toggleListener);
            progressBar.setVisibility(View.INVISIBLE);
            lightningAlertsToggle.setEnabled(true);
        }
    };

    /*----------------------------------------------------------------------------
      ; private methods
      ;---------------------------------------------------------------------------*/
    private void setupToggle() {
        View v = getView();

        boolean alertsOn = SubscriptionSync.getInstance().isSucceeded();
        lightningAlertsLayout = v.findViewById(R.id.lightningAlertsLayout);
        lightningAlertsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row acts as the switch, so it too waits while the switch is disabled.
                if (lightningAlertsToggle.isEnabled()) {
                    lightningAlertsToggle.performClick();
                }
            }
        });
        lightningAlertsLayout.setContentDescription("Lightning Alerts " + (alertsOn ? "checked" : "not checked"));

        // setupContent uses progressBar right after this method returns, so these lookups must
        // happen here.
        lightningAlertsToggle = (Switch) v.findViewById(R.id.lightningAlertsToggle);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

        lightningAlertsToggle.setChecked(alertsOn);
        // When alerts are off, the switch is forced disabled; when they are on, it keeps its
        // current enabled flag. setupContent then disables it anyway while the first sync runs.
        boolean enabled = alertsOn ? lightningAlertsToggle.isEnabled() : false;
        lightningAlertsToggle.setEnabled(enabled);

        // The listener is attached after setChecked, so the initial state is not treated as a user
        // change.
        lightningAlertsToggle.setOnCheckedChangeListener(toggleListener);
        lightningAlertsToggle.setContentDescription("Lightning Alerts");
    }

    private void setupPurchaseButtons() {
        View v = getView();
        purchaseButton = (Button) v.findViewById(R.id.purchaseButton);
        Button restoreButton = (Button) v.findViewById(R.id.restoreButton);

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing on a missing or empty product list; only the first product is
                // subscribed to.
                if (productIds != null && productIds.size() > 0) {
                    billing.subscribe(getActivity(), productIds.get(0));
                }
            }
        });

        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billing.restorePurchases(getActivity());
            }
        });

        // Called directly so the button is labelled from whatever SKU details the billing helper
        // already holds, without waiting for a purchase callback.
        onComplete();
    }

    /**
     * When lightning is enabled, shows "Purchased" and disables the button. Otherwise shows the
     * SKU price with "/year" appended, so a price of 4.99 becomes "4.99/year". Nothing changes if
     * billing, the SKU details or the button is missing, as in the subscribed layout where
     * purchaseButton is never looked up.
     */
    @Override
    public void onComplete() {
        String sku = productIds.get(0);
        BillingHelper b = SubscriptionManager.getInstance().getBilling();
        if (b != null && sku != null) {
            SkuDetails details = b.getSkuDetails2(sku);
            if (details != null && purchaseButton != null) {
                if (SubscriptionManager.getInstance().isLightningEnabled()) {
                    purchaseButton.setText("Purchased");
                    purchaseButton.setEnabled(false);
                    purchaseButton.setContentDescription("Purchased");
                } else {
                    String price = details.getPrice().concat("/year");
                    purchaseButton.setText(price);
                    purchaseButton.setEnabled(true);
                    purchaseButton.setContentDescription("Price: " + price);
                }
            }
        }
    }

    /**
     * Shows the billing error message as a toast; a null message shows nothing.
     */
    @Override
    public void onIabError(IabResult result) {
        String message = result.getMessage();
        if (message != null) {
            // when an error occurs deliver it to the user.
            ViewUtils.showToast(message);
        }
    }


    @Override
    public void onResult(JsonObject response, IOException e) {
    }

    @Override
    protected void setupViews() {
    }
}
