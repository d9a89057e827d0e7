/*
 * Purchases screen with a subscribe button and a restore button, both wired to a PurchaseHelper
 * built around the shared billing object from SubscriptionManager. onActivityCreated loads the
 * feature names from AppConfig, creates the helper with this fragment as its listener, and only
 * then attaches the click handlers. Billing errors that carry a message come back through
 * onIabError and are shown as a toast, while onComplete and onResult do nothing here.
 */
package com.valteno.android.weatherradio.fragments.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.gson.JsonObject;
import com.valteno.android.strike.R;

import java.io.IOException;
import java.util.List;

import unnamed.AppConfig;
import unnamed.BaseHeaderFragment;
import unnamed.IabResult;
import unnamed.PurchaseHelper;
import unnamed.SubscriptionManager;
import unnamed.ViewUtils;

public class MWRSettingsPurchasesFragment extends BaseHeaderFragment implements PurchaseHelper.PurchaseListener {

  /**
   * Feature names from AppConfig used as product ids; only the first entry is ever passed to
   * subscribe.
   */
  private List<String> productIds;
  private PurchaseHelper billing;

  public MWRSettingsPurchasesFragment() {
  }


  /**
   * Setup listeners and additional views.
   */
  @Override
  protected void setupViews() {

  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // The lightning alerts layout is reused here, so it must contain the purchaseButton and
    // restoreButton ids that setupButtons looks up.
    View v = inflater.inflate(R.layout.fragment_settings_lightningalerts_disabled, container,
        false);

    return v;
  }


  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    super.setHeaderSubtitle("Purchases");

    productIds = AppConfig.getInstance().getFeatureNames();
    billing = new PurchaseHelper(SubscriptionManager.getInstance().getBilling(), this);

    setupButtons();
  }


  private void setupButtons() {
    View v = getView();
    Button purchaseButton = (Button) v.findViewById(R.id.purchaseButton);
    Button restoreButton = (Button) v.findViewById(R.id.restoreButton);

    // The same purchase and restore flows as the lightning alerts screen
    purchaseButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // A null or empty list makes the tap do nothing; otherwise only index 0 is used, so a list
        // of two names subscribes to the first.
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
  }


  @Override
  public void onComplete() {
  }


  @Override
  public void onIabError(IabResult result) {
    // Results with no message show no toast at all.
    if (result.getMessage() != null) {
      ViewUtils.showToast(result.getMessage());
    }
  }


  @Override
  public void onResult(JsonObject response, IOException e) {
  }
}
