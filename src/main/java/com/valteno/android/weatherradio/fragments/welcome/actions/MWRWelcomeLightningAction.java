/*
 * Welcome step offering an in-app purchase of the first feature name from AppConfig. configure
 * reads the feature list, shows the purchase layout, wraps the shared billing helper in a
 * PurchaseHelper with this object as listener, and binds the purchase button. onComplete fills in
 * that button's label from SKU details: a disabled Purchased label when lightning is already
 * enabled, otherwise the price per year. The get-started button stays visible throughout, so this
 * step does not call complete.
 */
package com.valteno.android.weatherradio.fragments.welcome.actions;

import android.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valteno.android.strike.R;

import java.io.IOException;
import java.util.List;

import unnamed.AppConfig;
import unnamed.BillingHelper;
import unnamed.FragmentFinder;
import unnamed.IabResult;
import com.google.gson.JsonObject;
import unnamed.PurchaseHelper;
import unnamed.SkuDetails;
import unnamed.SubscriptionManager;
import unnamed.ViewUtils;

public class MWRWelcomeLightningAction
        extends MWRWelcomeAction
        implements PurchaseHelper.PurchaseListener {

    private PurchaseHelper billing;
    private List<String> productIds;

    private TextView purchaseButton;

    @Override
    protected View findActionLayout(View parent) {
        return parent.findViewById(R.id.purchaseLayout);
    }

    @Override
    protected void configure() {
        this.productIds = AppConfig.getInstance().getFeatureNames();

        this.actionView.setVisibility(View.VISIBLE);

        // The same SubscriptionManager billing helper is read again in onComplete to look up SKU
        // price details.
        BillingHelper helper = SubscriptionManager.getInstance().getBilling();
        this.billing = new PurchaseHelper(helper, this);

        bindPurchaseButton();
    }

    private void bindPurchaseButton() {
        this.purchaseButton = (TextView)this.actionView.findViewById(R.id.buttonPurchase);
        if (purchaseButton != null) {
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {

                    Fragment fragment = FragmentFinder
                            .findFragmentByTag(v.getContext(), "MWRWelcomeFragment");
                    // The purchase flow needs an activity, taken from the fragment found under
                    // this tag rather than from the stored fragment field; if no such fragment is
                    // found the click does nothing.
                    if (fragment != null) {
                        // Purchase the first configured feature.
                        final List<String> features = AppConfig.getInstance().getFeatureNames();
                        if (features != null && features.size() > 0) {
                            billing.purchase(fragment.getActivity(), features.get(0));
                        }
                    }
                }
            });
        }

        // Sets the button label right after binding, so it shows the current price or purchased
        // state as soon as the step is configured.
        onComplete();
    }

    /**
     * On this action the get started button is always visible.
     */
    @Override
    protected void bindButton() {
        super.bindButton();
        // The purchase layout must contain the get-started button, since it is made visible here
        // without a null check.
        this.getStartedButton.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean handleTouch(MotionEvent ev) {
        boolean touchHandled = false;

        // With no purchase button the touch is reported as unhandled, even over the get-started
        // button.
        if (this.purchaseButton != null) {
            touchHandled = ViewUtils.isTouchInside(ev, this.purchaseButton);
            if (touchHandled) {
                this.purchaseButton.performClick();
            }
            else {
                touchHandled = super.handleTouch(ev);
            }
        }

        return touchHandled;
    }

    @Override
    public void onComplete() {
        // Leaves the label untouched when the feature list or the button is missing, when the
        // billing helper is unavailable, or when it has no details for the SKU. For example a
        // price of $4.99 becomes the label $4.99/year and the description Price: $4.99/year.
        if (this.productIds != null && this.purchaseButton != null) {
            final String sku = productIds.get(0);
            final BillingHelper billingHelper = SubscriptionManager.getInstance().getBilling();
            if (billingHelper != null && sku != null) {

                SkuDetails details = billingHelper.getSkuDetails2(sku);
                if (details != null) {
                    String price = details.getPrice();

                    if (SubscriptionManager.getInstance().isLightningEnabled()) {
                        this.purchaseButton.setText("Purchased");
                        this.purchaseButton.setEnabled(false);
                        this.purchaseButton.setContentDescription("Purchased");
                    }
                    else {
                        String priceString = price.concat("/year");
                        this.purchaseButton.setText(priceString);
                        this.purchaseButton.setEnabled(true);
                        this.purchaseButton.setContentDescription("Price: " + priceString);
                    }
                }
            }
        }
    }

    @Override
    public void onResult(JsonObject result, IOException error) {

    }

    @Override
    public void onIabError(IabResult result) {
        // Only a non-null error message is shown to the user as a toast.
        final String msg = result.getMessage();
        if (msg != null) {
            ViewUtils.showToast(msg);
        }
    }
}
