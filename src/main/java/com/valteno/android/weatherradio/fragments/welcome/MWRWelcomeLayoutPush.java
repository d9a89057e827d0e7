/*
 * A yes/no prompt in the welcome flow that stores the push choice as "pushEnabled" in WDTPrefs and
 * calls revealButton after either answer. After inflation both buttons are bound, and then any
 * stored answer is replayed by clicking the matching button, so the checkmark matches the earlier
 * choice. Touches inside either button are forwarded as clicks, and all other touches go to the
 * superclass.
 */
package com.valteno.android.weatherradio.fragments.welcome;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valteno.android.common.prefs.WDTPrefs;
import com.valteno.android.strike.R;

import unnamed.ViewUtils;

/**
 * Handles turning push on and off
 */
public class MWRWelcomeLayoutPush extends MWRWelcomeLayout {
    private TextView yesButton;
    private TextView noButton;

    public MWRWelcomeLayoutPush(Context context) {
        super(context);
    }

    public MWRWelcomeLayoutPush(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MWRWelcomeLayoutPush(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindButton();
        // Both buttons must be bound before the replay below, because each click handler also
        // changes the other button.
        setupNoButton();

        // Re-apply a previously stored choice
        if (WDTPrefs.hasKey("pushEnabled")) {
            // The replay goes through the normal click handler, so it writes and commits the same
            // value again and calls revealButton.
            boolean enabled = WDTPrefs.booleanForKey("pushEnabled");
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
            // Choosing yes only marks yes as not clickable and keeps the no listener, so the
            // answer can still change to no; performClick still runs a listener whatever the
            // clickable flag says.
            yesButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checkmark drawable goes on the left of the chosen button, and the other
                    // button's drawable is cleared.
                    yesButton.setCompoundDrawablesWithIntrinsicBounds(com.valteno.android.weatherradio.R.drawable.btn_check_buttonless_on, 0, 0, 0);
                    yesButton.setClickable(false);
                    noButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    WDTPrefs.setBooleanForKey(true, "pushEnabled");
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
                    // Choosing no removes both listeners, so afterwards neither button reacts,
                    // including clicks forwarded from onTouchEvent.
                    noButton.setOnClickListener(null);
                    yesButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    yesButton.setOnClickListener(null);
                    WDTPrefs.setBooleanForKey(false, "pushEnabled");
                    WDTPrefs.commit();
                    revealButton();
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The touch is passed to the superclass only when both buttons are missing.
        if (yesButton == null && noButton == null) {
            return false;
        }

        // Yes is checked first, so a touch that falls within both bounds counts as yes.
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
