/*
 * A yes/no prompt in the welcome flow that turns background tracking on or off through
 * PrefsHelper, records the answer as "keyWelcomeTracking" in WDTPrefs and calls revealButton.
 * Either answer removes both click listeners, so the first choice made in this view is final. A
 * stored answer is replayed after inflation by clicking the matching button, and touches inside a
 * button are forwarded as clicks.
 */
package com.valteno.android.weatherradio.fragments.welcome;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valteno.android.common.prefs.WDTPrefs;
import com.valteno.android.strike.R;

import unnamed.PrefsHelper;
import unnamed.ViewUtils;

/**
 * Handles turning tracking on and off
 */
public class MWRWelcomeLayoutTracking extends MWRWelcomeLayout {
    private TextView yesButton;
    private TextView noButton;

    public MWRWelcomeLayoutTracking(Context context) {
        super(context);
    }

    public MWRWelcomeLayoutTracking(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MWRWelcomeLayoutTracking(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindButton();
        // Both buttons are bound before the replay because each handler uses the other button.
        setupNoButton();

        // Re-apply a previously stored choice
        if (WDTPrefs.hasKey("keyWelcomeTracking")) {
            // Replaying through performClick also calls PrefsHelper.setBackgroundTracking again
            // with the stored value and commits it again.
            boolean enabled = WDTPrefs.booleanForKey("keyWelcomeTracking");
            if (enabled) {
                yesButton.performClick();
            } else {
                noButton.performClick();
            }
        }
    }

    private void bindButton() {
        yesButton = (TextView)findViewById(R.id.promptQuestionYes);
        if (yesButton != null) {
            yesButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    yesButton.setCompoundDrawablesWithIntrinsicBounds(com.valteno.android.weatherradio.R.drawable.btn_check_buttonless_on, 0, 0, 0);
                    // Removing both listeners locks in the answer, so later taps or forwarded
                    // clicks do nothing.
                    yesButton.setOnClickListener(null);
                    noButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    noButton.setOnClickListener(null);
                    PrefsHelper.setBackgroundTracking(true);
                    WDTPrefs.setBooleanForKey(true, "keyWelcomeTracking");
                    WDTPrefs.commit();
                    revealButton();
                }
            });
        }
    }

    private void setupNoButton() {
        noButton = (TextView)findViewById(R.id.promptQuestionNo);
        if (noButton != null) {
            noButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    noButton.setCompoundDrawablesWithIntrinsicBounds(com.valteno.android.weatherradio.R.drawable.btn_check_buttonless_on, 0, 0, 0);
                    // As with yes, both listeners are removed so the choice cannot be changed in
                    // this view.
                    noButton.setOnClickListener(null);
                    yesButton.setOnClickListener(null);
                    PrefsHelper.setBackgroundTracking(false);
                    WDTPrefs.setBooleanForKey(false, "keyWelcomeTracking");
                    WDTPrefs.commit();
                    revealButton();
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only when both buttons are missing is the touch reported as not consumed without any
        // further checks.
        if (yesButton == null && noButton == null) {
            return false;
        }

        // Yes is tested first, so if the two buttons' bounds overlap, yes wins.
        boolean eventUsed = ViewUtils.isTouchInside(ev, yesButton);
        if (eventUsed) {
            // Send to button here (yes)
            yesButton.performClick();
        } else {
            eventUsed = ViewUtils.isTouchInside(ev, noButton);
            if (eventUsed) {
                // Send to button here (no)
                noButton.performClick();
            }
            else {
                eventUsed = super.onTouchEvent(ev);
            }
        }

        return eventUsed;
    }
}
