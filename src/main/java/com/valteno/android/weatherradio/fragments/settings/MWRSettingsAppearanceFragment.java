/*
 * Settings screen with one "Reduce Map Motion" switch, bound to the inverse of the stored
 * animateMaps boolean preference. onCreateView captures the label and the switch.
 * onActivityCreated sets the header and calls setupToggle, which reads the preference, routes
 * label taps to the switch and writes every change back. The accessibility descriptions are set at
 * start and rebuilt on each change.
 */
package com.valteno.android.weatherradio.fragments.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.valteno.android.common.prefs.WDTPrefs;
import com.valteno.android.strike.R;

import unnamed.BaseHeaderFragment;

public class MWRSettingsAppearanceFragment extends BaseHeaderFragment {

    /**
     * A tap on this label is forwarded to the switch, so the whole row toggles.
     */
    private View reduceMotionLabel;
    private Switch reduceMotionToggle;

    @Override
    protected void setupViews() {
    }

    /*----------------------------------------------------------------------------
     ; public methods
     ;---------------------------------------------------------------------------*/

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_settings_appearance, container, false);
        reduceMotionLabel = view.findViewById(R.id.mapMotionLabel);
        reduceMotionToggle = (Switch) view.findViewById(R.id.mapMotionToggle);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        super.setHeaderTitle("Appearance");
        setupToggle();
    }


/*----------------------------------------------------------------------------
  ; private methods
  ;---------------------------------------------------------------------------*/

    private void setupToggle() {
        reduceMotionLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // performClick flips the switch and fires its change listener, just as a direct
                // tap on the switch would.
                reduceMotionToggle.performClick();
            }
        });
        // "Reduce motion" is the inverse of the animateMaps preference
        boolean checked = !WDTPrefs.booleanForKey("animateMaps");
        // The initial state is set before the change listener is attached below, so restoring the
        // saved value does not write it straight back.
        reduceMotionToggle.setChecked(checked);
        reduceMotionLabel.setContentDescription("Reduce Map Motion");
        reduceMotionToggle.setContentDescription("Reduce Map Motion " + (checked ? "checked" : "not checked"));
        reduceMotionToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The value is stored inverted: checking "reduce" writes animateMaps=false and
                // unchecking writes true. apply() then persists the pending change.
                WDTPrefs.setBoolean(!isChecked, "animateMaps");
                WDTPrefs.apply();
                reduceMotionLabel.setContentDescription("Reduce Map Motion");
                reduceMotionToggle.setContentDescription("Reduce Map Motion " + (isChecked ? "checked" : "not checked"));
            }
        });
    }
}
