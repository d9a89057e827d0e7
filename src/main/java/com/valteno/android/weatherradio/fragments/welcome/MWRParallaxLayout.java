/*
 * Runs vertical paging for the welcome tutorial, using image and info pages for the previous,
 * current and next steps laid out above, on and below the screen. A touch view feeds a gesture
 * detector whose taps go to the current info. Otherwise, moves drag the pages by translating them
 * and scrolling their image views. On release, a quick long swipe counts as a fling; otherwise the
 * pages settle on whichever neighbour crossed the middle. A page change adjusts currentIndex and
 * animates translations. When the next info's animation ends, all positions reset and
 * updateContents rebinds the six pages to the new index, so the new current content appears at
 * rest. renderedIndex records which index is bound, so rebinding and action resets follow only an
 * index change.
 */
package com.valteno.android.weatherradio.fragments.welcome;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.valteno.android.strike.R;

import unnamed.ScreenUtils;

/**
 * Layout for the welcome screen parallax pages.
 */
public class MWRParallaxLayout extends RelativeLayout {

  /**
   * Fraction of this layout's height that the page views use for image and title height.
   */
  public static final float IMAGE_SIZE_MULTIPLIER = 0.65f;
  /**
   * Fraction of the height at which the title starts, and also the visible image height.
   */
  public static final float IMAGE_TOP_MULTIPLIER = 0.35f;

  /**
   * Marker for no recorded touch start. It is also the initial renderedIndex, so the first
   * updateContents always binds.
   */
  private static int UNSET_Y = -7779311;
  private static int ANIMATION_DURATION = 250;

  private MWRParallaxImage prevImage;
  private MWRParallaxImage nextImage;
  private MWRParallaxImage currentImage;

  private MWRParallaxInfo prevInfo;
  private MWRParallaxInfo currentInfo;
  private MWRParallaxInfo nextInfo;

  private View prevImageView;
  private View currentImageView;
  private View nextImageView;

  /**
   * Rest scroll offsets of the image views, captured at first layout and restored after each
   * transition.
   */
  private int prevScrollY;
  private int currentScrollY;
  private int nextScrollY;

  private View touchView;

  /**
   * Whether neighbour pages exist; they pick the drag mode and guard showPrevious and showNext.
   */
  private boolean hasPrev;
  private boolean hasNext;

  private GestureDetector gestureDetector;

  private int currentIndex;
  /**
   * Index whose content is bound to the pages. It differs from currentIndex between a page change
   * and the end of its animation.
   */
  private int renderedIndex;

  /**
   * Raw Y and time of the first move in a drag, not of the down event; ACTION_DOWN clears them.
   */
  private float touchStartY;
  private long touchStartTime;

  private TransitionListener transitionListener;

  public MWRParallaxLayout(final Context context) {
    super(context);

    init(context);
  }

  public MWRParallaxLayout(final Context context, final AttributeSet attrs) {
    super(context, attrs);

    init(context);
  }

  public MWRParallaxLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    init(context);
  }

  private void init(final Context context) {
    this.currentIndex = 0;
    this.renderedIndex = UNSET_Y;
  }

  private void initViews() {
    // Runs once, from the first layout, and expects every id below to be present by then.
    if (touchView == null) {
      touchView = findViewById(R.id.touchView);
      touchView.setOnTouchListener(touchListener);

      prevImage = (MWRParallaxImage) findViewById(R.id.prevImageLayout);
      currentImage = (MWRParallaxImage) findViewById(R.id.currentImageLayout);
      nextImage = (MWRParallaxImage) findViewById(R.id.nextImageLayout);

      prevInfo = (MWRParallaxInfo) findViewById(R.id.prevInfoLayout);
      currentInfo = (MWRParallaxInfo) findViewById(R.id.currentInfoLayout);
      nextInfo = (MWRParallaxInfo) findViewById(R.id.nextInfoLayout);

      prevImageView = findViewById(R.id.prevImageView);
      currentImageView = findViewById(R.id.currentImageView);
      nextImageView = findViewById(R.id.nextImageView);

      prevScrollY = prevImageView.getScrollY();
      currentScrollY = currentImageView.getScrollY();
      nextScrollY = nextImageView.getScrollY();

      updateContents();
    }
  }

  /**
   * Called when an action completes. If the pager is now allowed, it rebinds the current info to
   * refresh its pager, then binds and shows the next pages. It does nothing when a next page
   * already exists.
   */
  public void revealNext() {
    if (!hasNext) {
      hasNext = currentInfo.shouldShowPager();
      if (hasNext) {
        currentInfo.setContentIndex(currentIndex);

        final int newIndex = currentIndex + 1;
        nextImage.setContentIndex(newIndex);
        nextInfo.setContentIndex(newIndex);

        nextImage.setVisibility(VISIBLE);
        nextInfo.setVisibility(VISIBLE);
      }
    }
  }

  private void updateContents() {
    // Skipped when this index is already bound.
    if (currentIndex != renderedIndex) {
      renderedIndex = currentIndex;

      final int index = currentIndex;
      currentImage.setContentIndex(index);
      currentInfo.setContentIndex(index);

      hasPrev = currentIndex > 0;
      // Read after the current info is rebound, so an uncompleted action keeps the next page
      // hidden until revealNext.
      hasNext = currentInfo.shouldShowPager();

      if (hasPrev) {
        final int prevIndex = currentIndex - 1;

        prevImage.setContentIndex(prevIndex);
        prevInfo.setContentIndex(prevIndex);
      }

      if (hasNext) {
        final int nextIndex = currentIndex + 1;

        nextImage.setContentIndex(nextIndex);
        nextInfo.setContentIndex(nextIndex);
      }

      final int prevVisibility = hasPrev ? VISIBLE : GONE;
      final int nextVisibility = hasNext ? VISIBLE : GONE;

      prevImage.setVisibility(prevVisibility);
      prevInfo.setVisibility(prevVisibility);
      nextImage.setVisibility(nextVisibility);
      nextInfo.setVisibility(nextVisibility);
    }
  }

  /**
   * Runs after each transition. Translations are zeroed and image scrolls restored before
   * rebinding, so the new current content appears in the centre slot.
   */
  private void resetPositions() {
    currentImage.setTranslationY(0);
    currentInfo.setTranslationY(0);
    currentImageView.setScrollY(currentScrollY);

    prevImage.setTranslationY(0);
    prevInfo.setTranslationY(0);
    prevImageView.setScrollY(prevScrollY);

    nextImage.setTranslationY(0);
    nextInfo.setTranslationY(0);
    nextImageView.setScrollY(nextScrollY);

    // reset action
    if (currentIndex != renderedIndex) {
      currentInfo.triggerAction();
      prevInfo.triggerAction();
      nextInfo.triggerAction();
    }

    updateContents();
  }

  @Override
  protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
    super.onLayout(changed, l, t, r, b);

    if (touchView == null) {
      initViews();
    }

    final int contentWidth = getWidth();
    final int contentHeight = getHeight();
    final int prevImageOffset = getPrevImageOverlap();
    final int nextImageOffset = getNextImageOverlap();

    // Previous image sits one height above, raised by its overlap; next image sits one height
    // below, raised by its overlap. With height 1000 and overlap 425, the previous image spans
    // -1425..-425 and the next 575..1575.
    prevImage.layout(0, -contentHeight - prevImageOffset, contentWidth, -prevImageOffset);
    currentImage.layout(0, 0, contentWidth, contentHeight);
    nextImage.layout(0, contentHeight - nextImageOffset, contentWidth, contentHeight * 2 - nextImageOffset);

    // Info pages sit exactly one height above and below, with no overlap.
    prevInfo.layout(0, -contentHeight, contentWidth, 0);
    currentInfo.layout(0, 0, contentWidth, contentHeight);
    nextInfo.layout(0, contentHeight, contentWidth, contentHeight * 2);
  }

  private int getPrevImageOverlap() {
    return (int) prevImage.getOverlapHeight();
  }

  private int getNextImageOverlap() {
    return (int) nextImage.getOverlapHeight();
  }

  /**
   * Drag the current and next items when there is no previous item.
   */
  private void dragForward(final MotionEvent event) {
    // The first move only records the start point, so later offsets are measured from it.
    if (touchStartY != UNSET_Y) {
      final float touchOffset = event.getRawY() - touchStartY;

      // info
      final float infoScrollRate = currentInfo.getInitialContentScrollRate();
      final float scrollAmount = touchOffset * infoScrollRate;
      currentInfo.setTranslationY(scrollAmount);
      // Half the info rate, in the opposite direction. For a -200 drag at rate 1, the info moves
      // -200 and the image view scrolls to 100. The scroll is applied only while the value is
      // within a quarter of the image height.
      final int currentImageScroll = (int) (touchOffset * (infoScrollRate / 2));
      if (currentImageScroll <= (int) (currentImage.getImageHeight() / 4)) {
        currentImageView.scrollTo(0, -currentImageScroll);
      }

      if (hasNext) {
        nextInfo.setTranslationY(scrollAmount);
        nextImage.setTranslationY(scrollAmount);

        // Scaled so that a full-height drag covers the whole overlap. A -500 drag on a 1000 px
        // layout with overlap 425 gives -212.
        final float nextImageScroll = touchOffset * (nextImage.getOverlapHeight() / getHeight());

        nextImageView.scrollTo(0, (int) nextImageScroll);
      }
    } else {
      touchStartY = event.getRawY();
      touchStartTime = System.currentTimeMillis();
    }
  }

  /**
   * Drag all items up or down depending on drag direction, does nothing if item
   * does not exist.
   */
  private void dragBoth(final MotionEvent event) {
    if (touchStartY != UNSET_Y) {
      final float touchOffset = event.getRawY() - touchStartY;

      // info
      currentInfo.setTranslationY(touchOffset);
      currentImage.setTranslationY(touchOffset);
      // The current image moves with the finger, and its view also scrolls by the offset times its
      // scroll rate.
      final float currentImageScroll = touchOffset * currentImage.getScrollRate();
      currentImageView.scrollTo(0, (int) currentImageScroll);

      if (hasPrev) {
        prevInfo.setTranslationY(touchOffset);
        prevImage.setTranslationY(touchOffset);

        final int prevImageScrollMax = getPrevImageOverlap();
        final float offsetRate = touchOffset / getHeight();
        // Scrolls opposite to the finger, scaled by the fraction of the height dragged. A +400
        // drag of 1000 with overlap 425 gives -170.
        final float prevImageScroll = -(prevImageScrollMax * offsetRate);

        prevImageView.scrollTo(0, (int) prevImageScroll);
      }

      if (hasNext) {
        nextInfo.setTranslationY(touchOffset);
        nextImage.setTranslationY(touchOffset);

        final float nextImageScroll = touchOffset * (nextImage.getOverlapHeight() / getHeight());

        nextImageView.scrollTo(0, (int) nextImageScroll);
      }
    } else {
      touchStartY = event.getRawY();
      touchStartTime = System.currentTimeMillis();
    }
  }

  /**
   * Drag the current and previous items when there is no next item.
   */
  private void dragBackward(final MotionEvent event) {
    if (touchStartY != UNSET_Y) {
      final float touchOffset = event.getRawY() - touchStartY;

      // The current image's scroll rate, raised by 20% while the info is above rest; otherwise 1.
      final float infoScrollRate = currentInfo.getScaledRate(currentImage.getScrollRate());
      final float scrollAmount = touchOffset * infoScrollRate;

      // prevent info from scrolling off top of screen
      if (currentImage.getVisibleViewHeight() + scrollAmount > 0) {
        currentInfo.setTranslationY(scrollAmount);
      }
      // The image keeps moving even when the info is held back.
      currentImage.setTranslationY(scrollAmount);

      final float currentImageScroll = touchOffset * currentImage.getScrollRate();
      currentImageView.scrollTo(0, (int) currentImageScroll);

      if (hasPrev) {
        prevInfo.setTranslationY(scrollAmount);
        prevImage.setTranslationY(scrollAmount);

        final int prevImageScrollMax = getPrevImageOverlap();
        final float offsetRate = touchOffset / getHeight();

        // scroll in opposite direction
        final float prevImageScroll = -(offsetRate * prevImageScrollMax);

        prevImageView.scrollTo(0, (int) prevImageScroll);
      }
    } else {
      touchStartY = event.getRawY();
      touchStartTime = System.currentTimeMillis();
    }
  }

  private void onDrag(final MotionEvent event) {
    // No previous page uses dragForward, both use dragBoth, and only a previous page uses
    // dragBackward. With neither, drags are ignored.
    if (hasPrev || hasNext) {
      if (!hasPrev) {
        dragForward(event);
      } else if (hasPrev && hasNext) {
        dragBoth(event);
      } else if (!hasNext) {
        dragBackward(event);
      }
    }
  }

  private void settle() {
    if (hasPrev || hasNext) {
      // The previous page wins when its info bottom plus its image translation passes below the
      // middle; otherwise the next page wins when its image's visible top passes above it. With
      // height 1000 and a 600 drag down, 0 + 600 > 500, so the previous page is shown.
      final int contentHalf = getHeight() / 2;
      final int nextImageOverlap = getNextImageOverlap();

      final int prevImageBottom = prevInfo.getBottom() + (int) prevImage.getTranslationY();
      final int nextImageTop = nextImage.getTop() + (int) nextImage.getTranslationY() + nextImageOverlap;

      final boolean showPrevious = prevImageBottom > contentHalf;
      final boolean showNext = nextImageTop < contentHalf;

      if (showPrevious) {
        showPrevious();
      } else if (showNext) {
        showNext();
      } else {
        resetToCurrent();
      }
    }
  }

  private void showPrevious() {
    if (hasPrev) {
      final int prevImageOverlap = getPrevImageOverlap();
      final int contentHeight = getHeight();

      // The current image slides down by the height minus its scroll share. With height 1000 and
      // rate 0.654 it slides to about 346, while the previous image moves 1425 with overlap 425.
      final float currentImageOffset = contentHeight - (currentImage.getScrollRate() * getHeight());

      final float prevImageOffset = contentHeight + prevImageOverlap;
      final float infoOffset = contentHeight;

      // Changed before animating; content is rebound only after the animation ends.
      currentIndex--;
      animateTo(prevImageOffset, currentImageOffset, prevImageOffset, infoOffset);

    } else {
      resetToCurrent();
    }
  }

  private void resetToCurrent() {
    animateTo(0, 0, 0, 0);
  }

  /**
   * Also called by the pager button. Images move up by the height minus the next overlap and info
   * by the full height, so with 1000 and 425 that gives -575 and -1000.
   */
  public void showNext() {
    if (hasNext) {
      final int nextImageOverlap = getNextImageOverlap();
      final int contentHeight = getHeight();

      final float prevImageOffset = -contentHeight + nextImageOverlap;
      final float currentImageOffset = prevImageOffset;
      final float nextImageOffset = currentImageOffset;
      final float infoOffset = -contentHeight;

      currentIndex++;
      animateTo(prevImageOffset, currentImageOffset, nextImageOffset, infoOffset);
    } else {
      resetToCurrent();
    }
  }

  /**
   * Only the next info's animation, started last, carries the listener, which blocks touch while
   * it runs and resets positions when it ends; on an earlier one, the animations that end in the
   * same frame after it would move the pages off screen again. Image scrolls animate back to their
   * rest values.
   */
  private void animateTo(final float prevImageY, final float currentImageY, final float nextImageY,
      final float infoY) {
    if (transitionListener == null) {
      // One listener instance is reused for every transition.
      transitionListener = new TransitionListener();
    }
    currentImage.animate().translationY(currentImageY).setDuration(ANIMATION_DURATION);
    currentInfo.animate().translationY(infoY).setDuration(ANIMATION_DURATION);

    prevImage.animate().translationY(prevImageY).setDuration(ANIMATION_DURATION);
    prevInfo.animate().translationY(infoY).setDuration(ANIMATION_DURATION);

    nextImage.animate().translationY(nextImageY).setDuration(ANIMATION_DURATION);
    nextInfo.animate().translationY(infoY).setDuration(ANIMATION_DURATION).setListener(transitionListener);

    // Each animates from the view's current scrollY back to the rest value captured at first
    // layout.
    final Animator currentImageScroll = ObjectAnimator.ofInt(currentImageView, "scrollY", currentScrollY);
    final Animator prevImageScroll = ObjectAnimator.ofInt(prevImageView, "scrollY", prevScrollY);
    final Animator nextImageScroll = ObjectAnimator.ofInt(nextImageView, "scrollY", nextScrollY);

    final AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playTogether(currentImageScroll, prevImageScroll, nextImageScroll);
    animatorSet.setDuration(ANIMATION_DURATION).start();
  }
  
  private boolean isFlingGesture(final MotionEvent event) {
    boolean out = false;

    final float start = touchStartY;
    final float end = event.getRawY();

    final long endTime = System.currentTimeMillis();
    // The minimum distance is 75 density-scaled pixels, 150 px at density 2.
    final float minDis = ScreenUtils.getDensity() * 75;

    final boolean shortDistance = Math.abs(start - end) < minDis;
    // A release without any move leaves touchStartTime at 0, so it always counts as a long hold
    // and is never a fling.
    final boolean longHold = endTime - touchStartTime > 250;


    if (!shortDistance && !longHold) {
      final boolean isUp = start > end;
      final boolean isDown = start < end;

      if (isUp) {
        // Upward swipes go to the next page and downward swipes to the previous one; each falls
        // back to resetToCurrent when that neighbour does not exist.
        showNext();
      } else if(isDown){
        showPrevious();
      }

      out = true;
    }

    return out;
  }

  private OnTouchListener touchListener = new OnTouchListener() {
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
      boolean consumed = true;
      if (gestureDetector == null) {
        // Created lazily on the first touch, using the touched view's context.
        gestureDetector = new GestureDetector(v.getContext(), new TapGestureListener());
      }

      final int action = event.getAction();

      // gesture a priority
      boolean isGesture = gestureDetector.onTouchEvent(event);
      if (!isGesture) {
        switch (action & MotionEvent.ACTION_MASK) {
          case MotionEvent.ACTION_DOWN: {
            touchStartY = UNSET_Y;
            touchStartTime = 0;
            break;
          }

          case MotionEvent.ACTION_UP: {
            if (!isFlingGesture(event)) {
              settle();
            }
            break;
          }

          case MotionEvent.ACTION_MOVE: {
            onDrag(event);
            break;
          }

          default: {
            consumed = isGesture;
            break;
          }
        }
      }

      return consumed;
    }
  };

  /**
   * Forwards single taps to the current info, which hit-tests its pager and action.
   */
  private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onSingleTapUp(final MotionEvent event) {
      return currentInfo.onTouchEvent(event);
    }
  }

  /**
   * Detaches the touch listener while the transition runs, then restores it and resets positions
   * once it ends.
   */
  private class TransitionListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(final Animator animation) {
      touchView.setOnTouchListener(null);
    }

    @Override
    public void onAnimationEnd(final Animator animation) {
      touchView.setOnTouchListener(touchListener);
      resetPositions();
    }

    @Override
    public void onAnimationCancel(final Animator animation) {
      // do nothing
    }

    @Override
    public void onAnimationRepeat(final Animator animation) {
      // do nothing
    }
  }
}
