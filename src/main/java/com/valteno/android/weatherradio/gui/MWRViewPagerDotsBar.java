/*
 * Horizontal row of page-indicator dots in which one dot shows the selected image. setNoDots
 * rebuilds the row and selects the first dot, and setCurrentDotIndex moves the selection by
 * swapping images on the old and new dot.
 */
package com.valteno.android.weatherradio.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valteno.android.strike.R;

public class MWRViewPagerDotsBar extends LinearLayout {

    private Dot[] dots;

    private int dotCount = 0;
    private int currentIndex = 0;

    public MWRViewPagerDotsBar(Context context) {
        super(context);
    }

    public MWRViewPagerDotsBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MWRViewPagerDotsBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces any earlier dots; the count must be at least one, since dot 0 is selected right
     * after the views are added.
     */
    public void setNoDots(int no) {
        this.dotCount = no;
        this.dots = new Dot[dotCount];

        removeAllViews();

        for (int i = 0; i < no; i++) {
            this.dots[i] = new Dot();
            addView(this.dots[i].getView(), i);
        }

        currentIndex = 0;
        dots[currentIndex].setSelected(true);
    }

    /**
     * setNoDots must be called first, and index must lie in 0 to dot count minus one; for example
     * with 3 dots, index 2 deselects the current dot and selects the last one.
     */
    public void setCurrentDotIndex(int index) {
        dots[currentIndex].setSelected(false);

        currentIndex = index;

        dots[currentIndex].setSelected(true);
    }

    class Dot {

        private boolean selected = false;
        ImageView imageView;

        public Dot() {
            imageView = new ImageView(getContext());
            imageView.setPadding(2, 2, 2, 2);

            // Each dot is a square whose side comes from the viewPagerDotHeightWidth dimension,
            // with 2 pixels of padding on every side.
            int imageDimensions = getResources()
                .getDimensionPixelSize(R.dimen.viewPagerDotHeightWidth);

            LayoutParams lp = new LayoutParams(imageDimensions, imageDimensions);

            imageView.setLayoutParams(lp);
            imageView.setImageResource(com.valteno.android.weatherradio.R.drawable.layerlist_view_pager_dot);
        }

        public View getView() {
            return imageView;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;

            if (selected) {
                imageView.setImageResource(com.valteno.android.weatherradio.R.drawable.layerlist_view_pager_dot_selected);
            }
            else {
                imageView.setImageResource(com.valteno.android.weatherradio.R.drawable.layerlist_view_pager_dot);
            }
        }

    }

}
