/*
 * Base for welcome screen layouts that binds a get-started button once inflation finishes.
 * Clicking the button, or touching within its bounds, asks the main activity to hide the welcome
 * fragment. Subclasses call revealButton to make the button visible.
 */
package com.valteno.android.weatherradio.fragments.welcome;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valteno.android.strike.R;
import com.valteno.android.weatherradio.MWRMainActivity;

import unnamed.FragmentFinder;
import unnamed.ViewUtils;

/**
 * Welcome screen layout.
 */
public abstract class MWRWelcomeLayout extends LinearLayout {

  private boolean started;

  private TextView getStartedButton;

  public MWRWelcomeLayout(final Context context) {
    super(context);
  }

  public MWRWelcomeLayout(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public MWRWelcomeLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    bindButton();
  }

  /**
   * The button is optional; without it nothing is bound and onTouchEvent returns false.
   */
  private void bindButton() {
    getStartedButton = (TextView) findViewById(R.id.buttonGetStarted);
    if (getStartedButton != null) {
      getStartedButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(final View v) {
          // Requires the welcome fragment to be found by its tag and hosted by an MWRMainActivity.
          final Activity activity = FragmentFinder.findFragmentByTag(v.getContext(), "MWRWelcomeFragment").getActivity();

          ((MWRMainActivity)activity).hideWelcomeFragment();
        }
      });
    }
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    boolean out;

    if (getStartedButton == null) {
      out = false;
    } else {
      // Every event inside the button's bounds is turned into a click, whatever its action.
      out = ViewUtils.isTouchInside(event, getStartedButton);
      if (out) {
        getStartedButton.performClick();
      }
    }

    return out;
  }

  protected void revealButton() {
    // Also shows the button when it was found during inflation.
    started = true;
    if (getStartedButton != null) {
      getStartedButton.setVisibility(VISIBLE);
    }
  }
}
