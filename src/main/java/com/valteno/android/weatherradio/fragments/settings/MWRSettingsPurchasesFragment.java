package com.valteno.android.weatherradio.fragments.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valteno.android.strike.R;

import unnamed.BaseHeaderFragment;

/**
 * Settings screen for purchases; it reuses the lightning-alerts-disabled layout, which must
 * contain purchaseButton and restoreButton.
 */
public class MWRSettingsPurchasesFragment extends BaseHeaderFragment {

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
    View v = inflater.inflate(R.layout.fragment_settings_lightningalerts_disabled, container,
        false);

    return v;
  }


  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    super.setHeaderSubtitle("Purchases");

    setupButtons();
  }


  /**
   * Runs from onActivityCreated, after onCreateView, so getView() returns the inflated layout
   * here.
   */
  private void setupButtons() {
    View v = getView();
    Button purchaseButton = (Button) v.findViewById(R.id.purchaseButton);
    Button restoreButton = (Button) v.findViewById(R.id.restoreButton);

    // The buttons do nothing yet
    purchaseButton.setOnClickListener(new View.OnClickListener() {

      // Both listeners are empty, so a tap on either button has no effect.
      @Override
      public void onClick(View v) {
      }
    });
    restoreButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
      }
    });
  }
}
