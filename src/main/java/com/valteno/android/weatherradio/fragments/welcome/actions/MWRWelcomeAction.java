/*
 * Base for one welcome-screen step that shows a layout inside a parent view and may reveal a
 * get-started button once the step is done. setup stores the views and fragment, looks up the
 * subclass layout, wires the get-started button, then lets the subclass configure itself.
 * Subclasses can therefore rely on actionView and getStartedButton being set inside configure.
 * Touches are routed to buttons by hit-testing in handleTouch, and a subclass marks the step
 * finished through complete.
 */
package com.valteno.android.weatherradio.fragments.welcome.actions;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valteno.android.strike.R;
import com.valteno.android.weatherradio.MWRMainActivity;
import com.valteno.android.weatherradio.fragments.welcome.WelcomeFragment;

import unnamed.ViewUtils;

public abstract class MWRWelcomeAction {

    private boolean completed;
    /**
     * When true, complete records the step as finished but leaves the get-started button hidden.
     */
    private boolean suppressButton;

    protected View parentView;
    protected View actionView;
    protected WelcomeFragment fragment;

    protected TextView getStartedButton;

    public void setup(View parent, WelcomeFragment fragment, boolean suppressGetStarted) {
        this.parentView = parent;
        this.fragment = fragment;
        this.suppressButton = suppressGetStarted;
        // Must run before bindButton and configure, which both look up views inside actionView.
        this.actionView = findActionLayout(parent);

        bindButton();
        configure();
    }

    public final void hide() {
        actionView.setVisibility(View.GONE);
        parentView.setVisibility(View.GONE);
    }

    protected void bindButton() {
        getStartedButton = (TextView)actionView.findViewById(R.id.buttonGetStarted);
        if (getStartedButton != null) {
            getStartedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking get-started closes the whole welcome screen through the hosting
                    // activity, which must be an MWRMainActivity.
                    MWRMainActivity act = (MWRMainActivity)fragment.getActivity();
                    act.hideWelcomeFragment();
                }
            });
        }
    }

    /**
     * Returns true only when the event falls inside the get-started button, and in that case also
     * fires its click.
     */
    public boolean handleTouch(MotionEvent ev) {
        boolean touchHandled = false;
        if (getStartedButton != null) {
            touchHandled = ViewUtils.isTouchInside(ev, getStartedButton);
            if (touchHandled) {
                getStartedButton.performClick();
            }
        }

        return touchHandled;
    }

    public boolean isCompleted() {
        return this.completed;
    }

    protected void complete() {
        this.completed = true;

        // If this action is not suppressing showing the getStarted button, show it now.
        if (getStartedButton != null && !suppressButton) {
            getStartedButton.setVisibility(View.VISIBLE);
        }
    }

    protected abstract View findActionLayout(View parent);
    protected abstract void configure();

}
