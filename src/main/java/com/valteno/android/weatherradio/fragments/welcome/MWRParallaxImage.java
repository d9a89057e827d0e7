/*
 * Shows one page image of the welcome parallax and works out the scroll figures the parallax
 * layout needs for it. On the first layout, the first child is taken as the ImageView, and on
 * every layout it is sized to the parent's width and a fixed fraction of the parent's height.
 * setContentIndex finds the welcome fragment by tag and asks its current steps for the image
 * resource at that index. A resource chosen before the first layout is stored, then applied once
 * the ImageView is found. Each matrix update also records the visible height, scaled image height,
 * scroll rate and overlap, which MWRParallaxLayout reads while laying out and dragging pages.
 */
package com.valteno.android.weatherradio.fragments.welcome;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import unnamed.BitmapUtils;
import unnamed.FragmentFinder;

/**
 * Image in parallax background.
 */
public class MWRParallaxImage extends RelativeLayout {

  /**
   * Taken lazily from child 0 in onLayout and null until then, so setImage only stores the
   * resource before the first layout.
   */
  private ImageView imageView;

  private float visibleViewHeight;
  private float imageHeight; // full scaled image height

  /**
   * MWRParallaxLayout multiplies drag offsets by this to scroll the image view.
   */
  private float scrollRate; // image scrolling vs container size
  private float overlapHeight; // how much original image overlaps visible view

  /**
   * Zero means no image chosen yet; setImage ignores a zero resource, so the previous image stays.
   */
  private int imageResId;

  public MWRParallaxImage(final Context context) {
    super(context);

    init(context);
  }

  public MWRParallaxImage(final Context context, final AttributeSet attrs) {
    super(context, attrs);

    init(context);
  }

  public MWRParallaxImage(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    init(context);
  }

  private void init(final Context context) {
    this.imageResId = 0;
  }

  public void setContentIndex(final int index) {
    // If the fragment is not found by its tag, nothing changes and the current image stays.
    final WelcomeFragment parent = (WelcomeFragment) FragmentFinder.findFragmentByTag(getContext(), "MWRWelcomeFragment");

    if (parent != null) {
      final int imageRes = parent.getCurrentSteps().getImageRes(index);
      setImage(imageRes);
    }
  }

  private void setImage(final int imageRes) {
    if (imageRes != 0) {
      this.imageResId = imageRes;

      if (imageView != null) {
        imageView.setImageResource(imageRes);
        updateMatrix();
      }
    }
  }

  public float getVisibleViewHeight() {
    return visibleViewHeight;
  }

  public float getImageHeight() {
    return imageHeight;
  }

  public float getScrollRate() {
    return scrollRate;
  }

  public float getOverlapHeight() {
    return overlapHeight;
  }

  @Override
  protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
    super.onLayout(changed, l, t, r, b);

    if (imageView == null) {
      // Assumes the first child is an ImageView.
      imageView = (ImageView) getChildAt(0);
      // An image set before this first layout is shown now.
      if (imageResId != 0) {
        imageView.setImageResource(imageResId);
      }
    }

    final int contentWidth = getParentWidth();
    // Height is 65% of the parent, rounded up, so a 1000 px parent gives a view about 650 px tall.
    final int contentHeightAdjusted = (int) Math.ceil(getParentHeight() * MWRParallaxLayout.IMAGE_SIZE_MULTIPLIER);

    // width fill, constant relative height crop
    imageView.layout(0, 0, contentWidth, contentHeightAdjusted);

    // Recomputed on every layout because the parent size, and so the visible area, may have
    // changed since the last pass.
    if (imageResId != 0) {
      updateMatrix();
    }
  }

  private void updateMatrix() {
    // The original size comes from the resource id and the scaled size from the drawable the
    // ImageView currently holds.
    final PointF original = BitmapUtils.getResourceSize(imageResId);
    final PointF scaled = BitmapUtils.getDrawableSize(imageView.getDrawable());
    final PointF visible = getImageViewDimensions();

    final float scaleY = visible.y * 2 / original.y;
    // Half the excess of the drawable over the visible area on each axis centres the image. For
    // example, a drawable 1200 high and a visible area 350 high give translateY 425.
    final float translateX = (scaled.x - visible.x) / 2;
    final float translateY = (scaled.y - visible.y) / 2;

    final Matrix matrix = new Matrix();
    matrix.reset();
    matrix.preScale(scaleY, scaleY);
    matrix.setTranslate(translateX * -1, translateY * -1);

    visibleViewHeight = visible.y;
    imageHeight = scaled.y;

    imageView.setImageMatrix(matrix);

    // This spreads the overlap over the parent height below the visible area. With overlap 425, a
    // 1000 px parent and a visible height of 350, that gives 425 / 650 ≈ 0.654.
    scrollRate = translateY / (getParentHeight() - visible.y);
    overlapHeight = translateY;
  }

  private int getParentWidth() {
    final ViewGroup parent = (ViewGroup) getParent();

    return parent.getWidth();
  }

  private int getParentHeight() {
    final ViewGroup parent = (ViewGroup) getParent();

    return parent.getHeight();
  }

  /**
   * The visible area starts at the image view's top and is 35% of the parent height tall. A 1000
   * px parent with top 0 gives a height of 350 and the view's laid-out width.
   */
  private PointF getImageViewDimensions() {
    final float parentHeight = getParentHeight();

    final float top = imageView.getTop();
    final float bottom = parentHeight * MWRParallaxLayout.IMAGE_TOP_MULTIPLIER + top;

    final float width = imageView.getRight() - imageView.getLeft();
    final float height = bottom - top;

    return new PointF(width, height);
  }
}
