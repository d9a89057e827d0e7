package com.garrotor.advert.internal.video;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.garrotor.advert.AdActivity;
import com.garrotor.advert.internal.AdActivityType;
import com.garrotor.advert.internal.AdLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Handles fullscreen video for android.webkit HTML5 videos.
 * For original chrome video handling of HTML5 videos, refer to the android/webkit/HTML5VideoFullScreen$VideoSurfaceView class.
 *
 */
public class LegacyVideoHandler implements VideoViewHandler {
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    // Injected dependencies
    private VideoChromeClient client;

    public LegacyVideoHandler(VideoChromeClient client) {
       this.client = client;
    }

    /**
     * Stores the custom view and starts the fullscreen activity.
     * While a custom view is shown, a further call hides the current one instead.
     *
     * @param view view to be displayed in fullscreen
     * @param callback callback to be fired when the custom view was closed
     */
    @Override
    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        AdLog.debug("VideoWebChromeClient - API 11-18 - onShowCustomView");

        // Only FrameLayout custom views are handled; anything else is ignored and no activity
        // starts.
        if (!(view instanceof FrameLayout)) {
            return;
        }

        // A second show closes the current fullscreen view rather than opening another.
        if (customViewCallback != null) {
            // allows only one fullscreen view.
            client.onHideCustomView();
            return;
        }

        customView = view;
        customViewCallback = callback;

        VideoHost host = client.getHost();
        // The activity receives this client in the intent and calls addFullscreenView once it
        // exists.
        Intent intent = AdActivity.createIntent(host.getContext(), AdActivityType.FULLSCREEN_VIDEO, new FullscreenVideoActivity.VideoClientHolder(client), false);
        host.getActivityContext().startActivity(intent);
    }

    /**
     * Removes the custom view from its parent and notifies the callback unless it is a chromium one.
     *
     */
    @Override
    public void hideCustomView() {
        AdLog.debug("VideoWebChromeClient - API 11-18 - onHideCustomView");

        if (customView != null) {
            // The focused child is the video surface, taken before the parent is cleared.
            View view = (((FrameLayout) customView).getFocusedChild());
            ViewParent parent = customView.getParent();
            // Clears every child of the parent, not just the custom view.
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeAllViews();
            }

            if (view != null) {
                VideoViewCleaner.release(view);
            }
        }

        // chromium callbacks are not notified
        if (customViewCallback != null && !customViewCallback.getClass().getName().contains(".chromium.")) {
            customViewCallback.onCustomViewHidden();
        }

        customView = null;
        customViewCallback = null;
    }

    @Override
    public boolean addFullscreenView(FullscreenVideoActivity activity) {
        AdLog.debug("VideoWebChromeClient - API 11-18 - addFullscreenVideoView");

        // False when there is no pending view or it already sits in a parent; the activity then
        // finishes.
        if (customView == null || (customView.getParent() != null)) {
            return false;
        }

        // inject context
        client.getHost().attachContext(activity.getActivity());

        activity.showVideoView(customView);
        return true;
    }

    @Override
    public void removeFullscreenView() {
        AdLog.debug("VideoWebChromeClient - API 11-18 - removeFullscreenVideoView");

        // The activity closes through FullscreenContainer.onVisibilityChanged.
        client.onHideCustomView();
        // Activity destroy is handled by FullscreenContainer.onVisibilityChanged()
    }

    @Override
    public void pauseFullscreenView() {
        AdLog.debug("VideoWebChromeClient - API 11-18 - pauseFullscreenVideoView");

        if (customView != null) {
            View surfaceView = (((FrameLayout) customView).getFocusedChild());
            try {
                Class<?> videoSurfaceViewClass = Class.forName("android.webkit.HTML5VideoFullScreen$VideoSurfaceView");
                Field htmlVideoViewField = videoSurfaceViewClass.getDeclaredField("this$0");
                htmlVideoViewField.setAccessible(true);
                // pause is looked up on the superclass of the outer instance's type.
                Method pauseMethod = htmlVideoViewField.getType().getSuperclass().getMethod("pause");
                // this$0 is the outer instance of the focused surface view.
                Object htmlVideoViewObject = htmlVideoViewField.get(surfaceView);
                pauseMethod.invoke(htmlVideoViewObject);
            } catch (Exception e) {
                AdLog.warn("Failed to pause fullscreen video. Not instance of HTML5VideoView!?", e);
            }
        }
    }

    @Override
    public void showMediaControls() {
        // nothing to do
    }
}
