/*
 * Welcome step asking whether to allow background tracking; the answer is applied through
 * PrefsHelper.setBackgroundTracking and remembered under the keyWelcomeTracking preference.
 * configure shows the question layout, binds both buttons, then replays any stored answer by
 * clicking the matching button. Each click marks its own button with a check, removes both
 * listeners so the choice is fixed, saves the answer and calls complete.
 */
package com.valteno.android.weatherradio.fragments.welcome.actions;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valteno.android.common.prefs.WDTPrefs;
import com.valteno.android.strike.R;

import unnamed.PrefsHelper;
import unnamed.ViewUtils;

public class MWRWelcomeTrackingAction extends MWRWelcomeAction {

    private TextView yesButton;
    private TextView noButton;

    @Override
    protected View findActionLayout(View parent) {
        return parent.findViewById(R.id.promptQuestionLayout);
    }

    @Override
    protected void configure() {
        this.actionView.setVisibility(View.VISIBLE);

        bindYesButton();
        bindNoButton();

        // Automatically select the boolean value if it has been set in the past
        if (WDTPrefs.containsKey("keyWelcomeTracking")) {
            if (WDTPrefs.booleanForKey("keyWelcomeTracking")) {
                this.yesButton.performClick();
            }
            else {
                this.noButton.performClick();
            }
        }
    }

    private void bindYesButton() {
        this.yesButton = (TextView)this.actionView.findViewById(R.id.promptQuestionYes);
        if (this.yesButton != null) {
            this.yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    yesButton.setCompoundDrawablesWithIntrinsicBounds(com.valteno.android.weatherradio.R.drawable.btn_check_buttonless_on, 0, 0, 0);
                    // Both listeners are cleared, so the first choice, whether made by the user or
                    // replayed in configure, cannot be changed later on this screen.
                    yesButton.setOnClickListener(null);

                    noButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    noButton.setOnClickListener(null);

                    // The tracking setting is applied before the welcome answer is saved, and both
                    // happen before complete.
                    PrefsHelper.setBackgroundTracking(true);
                    WDTPrefs.setBoolean(true, "keyWelcomeTracking");
                    WDTPrefs.apply();

                    complete();
                }
            });
        }
    }

    private void bindNoButton() {
        this.noButton = (TextView)this.actionView.findViewById(R.id.promptQuestionNo);
        if (this.noButton != null) {
            this.noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    noButton.setCompoundDrawablesWithIntrinsicBounds(com.valteno.android.weatherradio.R.drawable.btn_check_buttonless_on, 0, 0, 0);
                    noButton.setOnClickListener(null);

                    yesButton.setOnClickListener(null);

                    PrefsHelper.setBackgroundTracking(false);
                    WDTPrefs.setBoolean(false, "keyWelcomeTracking");
                    WDTPrefs.apply();

                    complete();
                }
            });
        }
    }

    @Override
    public boolean handleTouch(MotionEvent ev) {
        boolean touchHandled = false;

        // Tries Yes, then No, then the get-started button; the get-started check can still fire
        // its click, but the returned value is true only for a hit on Yes or No.
        if (this.yesButton != null || this.noButton != null) {
            touchHandled = ViewUtils.isTouchInside(ev, this.yesButton);
            if (touchHandled) {
                this.yesButton.performClick();
            }
            else {
                touchHandled = ViewUtils.isTouchInside(ev, this.noButton);
                if (touchHandled) {
                    this.noButton.performClick();
                }
                else {
                    super.handleTouch(ev);
                }
            }
        }

        return touchHandled;
    }
}
