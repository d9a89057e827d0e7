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
 * Handles fullscreen video for chromium based WebViews.
 * For original chrome video handling of HTML5 videos refer to com.android.org.chromium.content.browser.ContentVideoView class.
 *
 */
public class ModernVideoHandler implements VideoViewHandler {
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    // Injected dependencies
    private VideoChromeClient client;

    public ModernVideoHandler(VideoChromeClient client) {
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
        AdLog.debug("VideoWebChromeClient - API 19+ - onShowCustomView");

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
     * Notifies the callback unless it is a chromium one and forgets the custom view.
     *
     */
    @Override
    public void hideCustomView() {
        AdLog.debug("VideoWebChromeClient - API 19+ - onHideCustomView");

        // chromium callbacks are not notified
        if (customViewCallback != null && !customViewCallback.getClass().getName().contains(".chromium.")) {
            customViewCallback.onCustomViewHidden();
        }

        customView = null;
        customViewCallback = null;
    }

    @Override
    public boolean addFullscreenView(FullscreenVideoActivity activity) {
        AdLog.debug("VideoWebChromeClient - API 19+ - addFullscreenVideoView");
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
        AdLog.debug("VideoWebChromeClient - API 19+ - removeFullscreenVideoView");

        // Only the custom view is detached, not its siblings, before the client hides it.
        if (customView != null) {
            ViewParent parent = customView.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(customView);
            }
        }

        client.onHideCustomView();
        // Activity destroy is handled by FullscreenContainer.onVisibilityChanged()
    }

    @Override
    public void pauseFullscreenView() {
        AdLog.debug("VideoWebChromeClient - API 19+ - pauseFullscreenVideoView");

        if (customView != null) {
            View surfaceView = (((FrameLayout) customView).getFocusedChild());
            try {
                Class<?> videoSurfaceViewClass = Class.forName("com.android.org.chromium.content.browser.ContentVideoView$VideoSurfaceView");
                Field contentVideoViewField = videoSurfaceViewClass.getDeclaredField("this$0");
                contentVideoViewField.setAccessible(true);
                // pause is looked up on the outer class itself, unlike the legacy handler.
                Method pauseMethod = contentVideoViewField.getType().getMethod("pause");
                // this$0 is the outer instance of the focused surface view.
                Object contentVideoViewObject = contentVideoViewField.get(surfaceView);
                pauseMethod.invoke(contentVideoViewObject);
            } catch (Exception e) {
                AdLog.warn("Failed to pause fullscreen video. Not instance of ContentVideoView!?", e);
            }
        }
    }

    @Override
    public void showMediaControls() {
        // Only logs; no controls are changed.
        AdLog.debug("VideoWebChromeClient - API 19+ - showFullscreenMediaControls");
    }
}
