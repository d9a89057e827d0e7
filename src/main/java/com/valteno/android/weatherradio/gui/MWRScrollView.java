package com.valteno.android.weatherradio.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.valteno.android.weatherradio.application.MWRApplication;

/**
 * MWRScrollView.
 * <p/>
 * This ScrollView subclass has the ability to have a second MWRScrollView synchronized with it.
 * The second ScrollView follows this one's scroll position.
 * <p/>
 * In addition to the sync scrolling, the vertical scroll bar can be turned off depending on the
 * application.
 */
public class MWRScrollView extends ScrollView {

    /**
     * Receives every scroll position of this view; leave null for no syncing.
     */
    MWRScrollView syncedScrollView;

    public void setSyncedScrollView(MWRScrollView syncedScrollView) {
        this.syncedScrollView = syncedScrollView;
    }

    public MWRScrollView(Context context) {
        super(context);
        configureScrollBar();
    }

    public MWRScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureScrollBar();
    }

    public MWRScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configureScrollBar();
    }

    private void configureScrollBar() {
        // The scroll bar is hidden whenever isSmallScreen returns false.
        final boolean userCarrierAgent = MWRApplication.isSmallScreen();
        if (!userCarrierAgent) {
            setVerticalScrollBarEnabled(false);
        }
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (syncedScrollView != null) {
            // Both x and y are copied; if the two views point at each other, the repeated scroll
            // to the same position is expected to end the loop.
            syncedScrollView.scrollTo(l, t);
        }
    }
}
