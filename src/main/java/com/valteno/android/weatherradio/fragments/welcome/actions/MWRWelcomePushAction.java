/*
 * Welcome step asking a yes-or-no question and storing the answer under the pushEnabled
 * preference. configure shows the question layout, binds both buttons, and replays a stored answer
 * by clicking the matching button, so a returning user sees the earlier choice already marked.
 * Either click draws a check mark on the chosen button, clears the other's check, saves the value
 * and calls complete, which can reveal the get-started button.
 */
package com.valteno.android.weatherradio.fragments.welcome.actions;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valteno.android.common.prefs.WDTPrefs;
import com.valteno.android.strike.R;

import unnamed.ViewUtils;

public class MWRWelcomePushAction extends MWRWelcomeAction {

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
        if (WDTPrefs.containsKey("pushEnabled")) {
            if (WDTPrefs.booleanForKey("pushEnabled")) {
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
                    yesButton.setCompoundDrawablesWithIntrinsicBounds(
                            com.valteno.android.weatherradio.R.drawable.btn_check_buttonless_on, 0, 0, 0);
                    // After Yes, the No button keeps its listener and can still change the stored
                    // answer to false; after No, both listeners are removed and neither button
                    // reacts to clicks.
                    yesButton.setClickable(false);

                    noButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                    WDTPrefs.setBoolean(true, "pushEnabled");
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
                    noButton.setCompoundDrawablesWithIntrinsicBounds(
                            com.valteno.android.weatherradio.R.drawable.btn_check_buttonless_on, 0, 0, 0);
                    noButton.setOnClickListener(null);

                    yesButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    yesButton.setOnClickListener(null);

                    // The answer is saved before complete runs, so by the time the step counts as
                    // done its choice is already stored.
                    WDTPrefs.setBoolean(false, "pushEnabled");
                    WDTPrefs.apply();

                    complete();
                }
            });
        }
    }

    @Override
    public boolean handleTouch(MotionEvent ev) {
        boolean touchHandled = false;

        // Hit-tests Yes first, then No, then falls back to the get-started button, returning true
        // when any of them took the touch.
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
                    touchHandled = super.handleTouch(ev);
                }
            }
        }

        return touchHandled;
    }
}
