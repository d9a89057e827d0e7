/*
 * Settings screen with one switch for background location tracking, stored through PrefsHelper.
 * onCreateView captures the label and the switch. onActivityCreated sets the header and calls
 * setupToggle, which loads the saved value, lets a tap on the label toggle the switch and saves
 * each change. The accessibility descriptions are set at start and refreshed on each change.
 */
package com.valteno.android.weatherradio.fragments.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.valteno.android.strike.R;

import unnamed.BaseHeaderFragment;
import unnamed.PrefsHelper;

public class MWRSettingsLocationTrackingFragment extends BaseHeaderFragment {

    private View bgTrackingLabel;
    /**
     * Its checked state is the stored background-tracking value.
     */
    private Switch bgTrackingToggle;

    @Override
    protected void setupViews() {
    }

    /*----------------------------------------------------------------------------
     ; public methods
     ;---------------------------------------------------------------------------*/

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_settings_locationtracking, container, false);
        bgTrackingLabel = view.findViewById(R.id.bgTrackingLabel);
        bgTrackingToggle = (Switch) view.findViewById(R.id.bgTrackingToggle);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        super.setHeaderTitle("Location Tracking");
        setupToggle();
    }


    /*----------------------------------------------------------------------------
      ; private methods
      ;---------------------------------------------------------------------------*/

    private void setupToggle() {
        bgTrackingLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // performClick flips the switch and fires its change listener, so a tap on the
                // label counts as a real toggle.
                bgTrackingToggle.performClick();
            }
        });
        boolean checked = PrefsHelper.isBackgroundTracking();
        // The value is set before the listener is attached, so loading the saved state does not
        // save it again.
        bgTrackingToggle.setChecked(checked);
        bgTrackingLabel.setContentDescription("Background location tracking ");
        bgTrackingToggle.setContentDescription("Background location tracking " + (checked ? "checked" : "not checked"));
        bgTrackingToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved at once on every flip, including flips made through the label.
                PrefsHelper.setBackgroundTracking(isChecked);
                bgTrackingToggle.setContentDescription("Background location tracking ");
                bgTrackingLabel.setContentDescription("Background location tracking " + (isChecked ? "checked" : "not checked"));
            }
        });
    }
}
