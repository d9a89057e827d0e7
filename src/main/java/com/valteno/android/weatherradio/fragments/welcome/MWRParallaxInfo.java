/*
 * Shows the text and optional interactive action of one welcome step, and owns the pager arrow
 * that moves the surrounding MWRParallaxLayout to the next page. setContentIndex reads the step's
 * text and action layout name from the welcome fragment's current steps and creates the action
 * class by name. It shows the pager only when a next step exists and the step is not held back by
 * an uncompleted action. Touches arrive through onTouchEvent, forwarded by the layout's tap
 * detector. They either click the pager or go to the action, after which the parallax layout is
 * asked to reveal the next page. The class also supplies the rate factors the layout uses while
 * dragging, based on how its translation compares with the value seen at first layout.
 */
package com.valteno.android.weatherradio.fragments.welcome;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valteno.android.strike.R;
import com.valteno.android.weatherradio.fragments.welcome.actions.MWRWelcomeAction;
import com.valteno.android.weatherradio.gui.GuiColors;

import unnamed.BitmapUtils;
import unnamed.FragmentFinder;
import unnamed.ReflectUtils;
import unnamed.StringUtils;
import unnamed.ViewUtils;

/**
 * View contents of a parallax info view.
 */
public class MWRParallaxInfo extends RelativeLayout {

  /**
   * Marker value meaning not yet set. It seeds both contentIndex and contentTop, and onLayout
   * compares contentTop against it.
   */
  private static int DEFAULT_COLOR = -7779311;

  private LayoutInflater inflater;

  private TextView titleView;
  private ViewGroup contentContainer;
  private ImageView pagerButton;
  private View actionView;

  private MWRWelcomeAction action;

  /**
   * Index of the step shown; it keeps the marker value until setContentIndex runs.
   */
  private int contentIndex;

  /**
   * Translation captured when the views are first found; the scrolled-up and scrolled-down checks
   * compare against it.
   */
  private float initialTranslationY;

  /**
   * Title top, fixed at the first layout and reused on later layouts so the title keeps its first
   * position.
   */
  private int contentTop = DEFAULT_COLOR;

  public MWRParallaxInfo(final Context context) {
    super(context);

    init(context);
  }

  public MWRParallaxInfo(final Context context, final AttributeSet attrs) {
    super(context, attrs);

    init(context);
  }

  public MWRParallaxInfo(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    init(context);
  }

  private void init(final Context context) {
    this.contentIndex = DEFAULT_COLOR;
    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * Runs its body once, while titleView is still null, and assumes child 0 is a TextView.
   */
  private void ensureViews() {
    if (titleView == null) {
      titleView = (TextView) getChildAt(0);
      contentContainer = (ViewGroup) findViewById(R.id.welcomeContentContainer);
      initialTranslationY = getTranslationY();
      setupPagerButton();
    }
  }

  private void setupPagerButton() {
    pagerButton = (ImageView) findViewById(R.id.welcomePagerButton);
    if (pagerButton != null) {
      BitmapUtils.tintDrawable(pagerButton.getDrawable(), GuiColors.getTintColor(),
          R.id.pagerArrow);

      pagerButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(final View v) {
          // Finds the parallax layout through the root view rather than a held reference; if none
          // is found, the click is ignored.
          final MWRParallaxLayout parallax = (MWRParallaxLayout) v.getRootView().findViewById(R.id.parallaxLayout);
          if (parallax != null) {
            parallax.showNext();
          }
        }
      });
    }
  }

  /**
   * Returns false when the fragment is not found. Otherwise it returns true only if a next step
   * exists and shouldHideAction does not veto it.
   */
  public boolean shouldShowPager() {
    boolean out = false;

    final WelcomeFragment fragment = (WelcomeFragment) FragmentFinder.findFragmentByTag(getContext(), "MWRWelcomeFragment");
    if (fragment != null) {
      final TutorialSteps steps = fragment.getCurrentSteps();

      out = steps.hasNext(contentIndex);
      if (shouldHideAction(steps)) {
        out = false;
      }
    }

    return out;
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    boolean out;

    // Until ensureViews has found the pager, no touch is handled. A hit on the pager takes
    // priority over the action.
    if (pagerButton == null) {
      out = false;
    } else {
      out = ViewUtils.isTouchInside(event, pagerButton);
      if (out) {
        pagerButton.performClick();
      } else if (actionView != null && action != null) {
        out = ViewUtils.isTouchInside(event, actionView);
        if (out) {
          action.handleTouch(event);
          notifyParallaxLayout(); // in case of completed action
        }
      }
    }

    return out;
  }

  private void notifyParallaxLayout() {
    final MWRParallaxLayout parallax = (MWRParallaxLayout) getRootView().findViewById(R.id.parallaxLayout);
    if (parallax != null) {
      parallax.revealNext();
    }
  }

  public void setContentIndex(final int index) {
    // Set before the lookup so that shouldShowPager and hasNext below use the new index.
    contentIndex = index;

    final WelcomeFragment parentFragment = (WelcomeFragment) FragmentFinder.findFragmentByTag(getContext(), "MWRWelcomeFragment");
    // If the fragment is missing, text and action stay as they were, but pager visibility is still
    // recomputed and becomes INVISIBLE.
    if (parentFragment != null) {
      final TutorialSteps steps = parentFragment.getCurrentSteps();

      // text
      final String text = steps.getText(index);
      setInfo(text);

      // action
      final String action = steps.getLayoutName(index);
      setupAction(action, parentFragment, steps.hasNext(contentIndex));
    }

    // INVISIBLE rather than GONE keeps the button's space in the layout.
    final int pagerVisibility = shouldShowPager() ? View.VISIBLE : View.INVISIBLE;
    if (pagerButton != null) {
      pagerButton.setVisibility(pagerVisibility);
    }

    requestLayout();
    invalidate();
  }

  private void setInfo(final String text) {
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  private void setupAction(final String layoutName, final WelcomeFragment parent,
      final boolean hasNext) {
    // With a non-empty name, the action field takes whatever newInstance returns; a null result
    // leaves actionView's visibility as it was. An empty name hides the view but does not clear an
    // earlier action object.
    actionView = findViewById(R.id.welcomeActionLayout);

    if (StringUtils.hasValue(layoutName)) {
      action = (MWRWelcomeAction) ReflectUtils.newInstance(layoutName);
      if (action != null) {
        actionView.setVisibility(VISIBLE);
        action.setup(actionView, parent, hasNext);
      }
    } else {
      actionView.setVisibility(GONE);
    }
  }

  public void triggerAction() {
    if (!hasNoAction()) {
      action.hide();
    }
  }

  /**
   * A stop step hides the pager. If an action is present, the pager stays hidden only until the
   * action reports completion.
   */
  private boolean shouldHideAction(final TutorialSteps steps) {
    boolean out = steps.shouldStop(contentIndex);

    // hide if action is not completed
    if (out && action != null) {
      out = !action.isCompleted();
    }

    return out;
  }

  private boolean hasNoAction() {
    return action == null;
  }

  private boolean isScrolledDown() {
    return getTranslationY() > initialTranslationY;
  }

  private boolean isScrolledUp() {
    return getTranslationY() < initialTranslationY;
  }

  /**
   * Returns 0.25 while the info sits below its initial translation, which damps drags in
   * dragForward, and 1 otherwise.
   */
  public float getInitialContentScrollRate() {
    final float out;

    if (isScrolledDown()) {
      out = 0.25f;
    } else {
      out = 1f;
    }

    return out;
  }

  /**
   * Above the initial translation the given rate is raised by 20%, so 0.5 becomes 0.6; in any
   * other position the rate is ignored and 1 is returned.
   */
  public float getScaledRate(final float rate) {
    final float out;

    if (isScrolledUp()) {
      out = rate * 1.2f;
    } else {
      out = 1f;
    }

    return out;
  }

  @Override
  protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
    super.onLayout(changed, l, t, r, b);

    ensureViews();

    final int contentWidth = getParentWidth();
    final int contentHeight = getParentHeight();
    final int contentHeightAdjusted = (int) Math.ceil(contentHeight * MWRParallaxLayout.IMAGE_SIZE_MULTIPLIER);
    // The title starts at 35% of the parent height and spans 65% of it, about 350 and 650 for a
    // 1000 px parent.
    final int titleViewTop = (int) Math.ceil(contentHeight * MWRParallaxLayout.IMAGE_TOP_MULTIPLIER);

    // persist initial
    if (contentTop == DEFAULT_COLOR) {
      contentTop = titleViewTop;
    }

    // Only the title is repositioned here; the other children keep the placement from
    // super.onLayout.
    titleView.layout(0, contentTop, contentWidth, contentTop + contentHeightAdjusted);
  }

  private int getParentWidth() {
    final ViewGroup parent = (ViewGroup) getParent();

    return parent.getWidth();
  }

  private int getParentHeight() {
    final ViewGroup parent = (ViewGroup) getParent();

    return parent.getHeight();
  }
}
