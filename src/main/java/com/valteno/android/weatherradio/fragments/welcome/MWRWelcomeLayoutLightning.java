/*
 * A welcome-screen layout whose purchase button buys the first configured feature SKU and shows
 * either that SKU's yearly price or a purchased state. Each constructor reads the feature names
 * and builds a PurchaseHelper with this view as its listener. After inflation the button is bound
 * and onComplete fills in its label. Touches inside the button are turned into clicks, other
 * touches go to the superclass, and billing errors are shown as a toast.
 */
package com.valteno.android.weatherradio.fragments.welcome;

import android.app.Fragment;
import android.content.Context;
import android.util.AttributeSet;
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

public class MWRWelcomeLayoutLightning extends MWRWelcomeLayout implements PurchaseHelper.PurchaseListener {
    private TextView        purchaseButton;

    private PurchaseHelper purchaseManager;
    private List<String> productIds;

    View.OnClickListener purchaseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Fragment frag = FragmentFinder.findFragmentByTag(v.getContext(), "MWRWelcomeFragment");
            if (frag != null) {
                List<String> skuList = AppConfig.getInstance().getFeatureNames();
                if (skuList != null && skuList.size() > 0) {
                    purchaseManager.purchase(frag.getActivity(), skuList.get(0));
                }
            }
        }
    };

    /**
     * Each constructor calls initialize, so productIds and purchaseManager are set before
     * onFinishInflate binds the button and calls onComplete, which rely on them.
     */
    public MWRWelcomeLayoutLightning(Context context) {
        super(context);

        initialize(context);
    }

    public MWRWelcomeLayoutLightning(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize(context);
    }

    public MWRWelcomeLayoutLightning(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize(context);
    }

    private void initialize(Context context) {
        // productIds is read once here and is used only to price the button; the click handler
        // reads the feature names again at click time.
        productIds = AppConfig.getInstance().getFeatureNames();

        BillingHelper billing = SubscriptionManager.getInstance().getBilling();
        purchaseManager = new PurchaseHelper(billing, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The button is bound only after the superclass has finished inflation, because
        // findViewById needs the inflated children.
        bindPurchaseButton();
    }

    private void bindPurchaseButton() {
        purchaseButton = (TextView)findViewById(R.id.buttonPurchase);
        if (purchaseButton != null) {
            purchaseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The purchase flow needs the Activity of the fragment tagged
                    // "MWRWelcomeFragment"; if that fragment is not found, the click does nothing.
                    Fragment frag = FragmentFinder.findFragmentByTag(v.getContext(), "MWRWelcomeFragment");
                    if (frag != null) {
                        List<String> skuList = AppConfig.getInstance().getFeatureNames();
                        // A null or empty feature list also makes the click do nothing, so only
                        // the first name is ever bought.
                        if (skuList != null && skuList.size() > 0) {
                            purchaseManager.purchase(frag.getActivity(), skuList.get(0));
                        }
                    }
                }
            });
        }
        // onComplete is called here because the price label needs purchaseButton, which exists
        // only from this point; if the button was not found, onComplete does nothing.
        onComplete();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no button there is nothing to forward the touch to, so it is reported as not
        // consumed.
        if (purchaseButton == null) {
            return false;
        }

        // A touch that ViewUtils.isTouchInside places within the button becomes a click and is
        // reported as consumed; all other touches get the superclass's handling.
        boolean eventUsed = ViewUtils.isTouchInside(ev, purchaseButton);
        if (eventUsed) {
            // Send to button here
            purchaseButton.performClick();
        } else {
            eventUsed = super.onTouchEvent(ev);
        }
        return eventUsed;
    }

    @Override
    public void onResult(JsonObject result, IOException ex) {
        // not used at all
    }

    /**
     * As the PurchaseHelper.PurchaseListener callback, purchaseManager can call this, and
     * bindPurchaseButton also calls it directly.
     */
    @Override
    public void onComplete() {
        // update button with price for lightning SKU
        if (productIds != null && purchaseButton != null) {
            // This prices the same first SKU that the click handler buys.
            String productId = productIds.get(0);

            // Get the price of the product
            BillingHelper billing = SubscriptionManager.getInstance().getBilling();
            if (billing != null && productId != null) {
                SkuDetails details = billing.getSkuDetails2(productId);
                // If no SkuDetails are available for the SKU, the button keeps its current label
                // and enabled state.
                if (details != null) {
                    String price = details.getPrice();
                    // Once lightning is enabled, the price is ignored and the button is disabled
                    // so it cannot start a second purchase.
                    if (SubscriptionManager.getInstance().isLightningEnabled()) {
                        purchaseButton.setText("Purchased");
                        purchaseButton.setEnabled(false);
                        purchaseButton.setContentDescription("Purchased");
                    } else {
                        // For example, a price of "$4.99" becomes the label "$4.99/year" and the
                        // content description "Price: $4.99/year".
                        price = price.concat("/year");
                        purchaseButton.setText(price);
                        purchaseButton.setEnabled(true);
                        purchaseButton.setContentDescription("Price: " + price);
                    }
                }
            }
        }
    }

    @Override
    public void onIabError(IabResult result) {
        // Show error message from result
        String msg = result.getMessage();
        // If the result has no message, no toast is shown.
        if (msg != null) {
            ViewUtils.showToast(msg);
        }
    }
}
