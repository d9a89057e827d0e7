/*
 * Acts as the WebView's chrome client for an ad. It routes fullscreen HTML5 video to a
 * VideoViewHandler chosen by VideoControllerFactory, logs and reports console messages, cancels
 * JavaScript dialogs that cannot be shown, and redirects pop-up windows into the original WebView.
 * onShowCustomView and onHideCustomView pass the view to the handler and then update the
 * fullscreen flag, which is pushed to the registered FullscreenListeners. The handler's
 * addFullscreenView, reached through attachActivity, puts the stored view into
 * FullscreenVideoActivity. The host is shared with the handlers and is nulled by detach.
 */
package com.garrotor.advert.internal.video;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.garrotor.advert.internal.AdLog;
import com.garrotor.advert.internal.LogErrorTask;
import com.garrotor.advert.internal.UrlInterceptor;
import com.garrotor.advert.internal.WebViewClientHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * WebChromeClient that handles fullscreen HTML5 video, console messages and JavaScript dialogs.
 *
 */
public class VideoChromeClient extends WebChromeClient {
    /**
     * The handlers read this through getHost to start the fullscreen activity and to attach its
     * context; it is null after detach.
     */
    private VideoHost host;
    private boolean fullscreen = false;
    private VideoViewHandler fullscreenHandler;
    protected View loadingView;
    protected MediaPlayer.OnCompletionListener completionListener;
    /**
     * addFullscreenListener keeps this list free of duplicates, and each entry is told about every
     * fullscreen change.
     */
    private List<FullscreenListener> fullscreenListeners = new ArrayList<FullscreenListener>();

    public VideoChromeClient(VideoHost host) {
        this.host = host;
        fullscreenHandler = VideoControllerFactory.create(this);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The pop-up WebView exists only to catch its first navigation; VideoUrlClient sends that
        // URL to the original view and destroys the pop-up. Returning true tells the WebView that
        // a new window was supplied through the transport.
        WebView newView = new WebView(view.getContext().getApplicationContext()); // use the application context.
        newView.setWebViewClient(new VideoUrlClient(view)); // intercept URL to open in current window.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newView);
        resultMsg.sendToTarget();
        return true;
    }

    /**
     * Create a short log message and print it using the internal AdLog.
     * Errors are also reported.
     *
     * @param consoleMessage source message
     * @return {@inheritDoc}
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            // report errors
            String errorMsg;
            String consoleError = consoleMessage.message();
            if (consoleMessage.message().matches(".*[eE]rror.*")) {
                // The leading greedy .* makes the group take the last word ending in error or
                // Error that starts at a word boundary; the rest of the message is dropped.
                errorMsg = consoleError.replaceAll(".*(\\b[a-zA-Z]*[eE]rror).*", "$1").trim();
                // If the message has no colon, indexOf gives -1, so the whole message becomes the
                // o part.
                errorMsg = "e=" + errorMsg + "&o=" + consoleError.substring(consoleError.indexOf(":") + 1).trim();
            } else {
                // Without an error word, the whole trimmed message goes into e and o stays empty.
                errorMsg = "e=" + consoleMessage.message().trim() + "&o=";
            }
            errorMsg += " Line Number " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId();

            new LogErrorTask(errorMsg).execute();
        }

        // log to internal log
        String logMsg = consoleMessage.message() + "  --> level: " + consoleMessage.messageLevel().name() + " -- From line "
          + consoleMessage.lineNumber() + " of "
          + consoleMessage.sourceId();

        // LOG, DEBUG, TIP and WARNING all go to the warning log, and only ERROR uses the error
        // log; returning true marks the message as handled.
        switch (consoleMessage.messageLevel()) {
            case LOG:
            case DEBUG:
            case TIP:
            case WARNING:
                AdLog.warn("ChromeClient", logMsg);
                break;
            case ERROR:
                AdLog.error("ChromeClient", logMsg);
                break;
        }
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
    }

    /**
     * JavaScript dialogs need an Activity to be shown. For any other context the result is
     * cancelled so the page's script is not left waiting, and true tells the caller to report the
     * dialog as handled.
     */
    private boolean cancelIfNotActivity(Context context, JsResult result) {
        if (context instanceof Activity) {
            return false;
        } else {
            result.cancel(); // always cancel dialog for non-Activity context
            return true;
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        Context context = view.getContext();
        if (cancelIfNotActivity(context, result)) {
            AdLog.warn("Cannot create alert dialog with message: \"" + message + "\"");
            return true;
        } else {
            return super.onJsAlert(view, url, message, result);
        }
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        Context context = view.getContext();
        if (cancelIfNotActivity(context, result)) {
            AdLog.warn("Cannot create confirm dialog with message: \"" + message + "\"");
            return true;
        } else {
            return super.onJsConfirm(view, url, message, result);
        }
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        Context context = view.getContext();
        if (cancelIfNotActivity(context, result)) {
            AdLog.warn("Cannot create prompt dialog with message: \"" + message + "\"");
            return true;
        } else {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
    }

    public void setCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        completionListener = onCompletionListener;
    }

    public MediaPlayer.OnCompletionListener getCompletionListener() {
        return completionListener;
    }

    /**
     * Status changed from fullscreen to non-fullscreen or vice versa. Delegate to listeners.
     * @param fullscreen new current status
     */
    private void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        notifyFullscreenListeners();
    }

    /**
     * False if in-line, true if fullscreen.
     *
     * @return current fullscreen status
     */
    public boolean isFullscreen() {
        return fullscreen;
    }

    /**
     * @return currently active host
     */
    protected VideoHost getHost() {
        return host;
    }

    /**
     * Delegates to the handler's showMediaControls; the custom view stays shown.
     */
    protected void resumeHandler() {
        fullscreenHandler.showMediaControls();
    }

    /**
     * In the legacy and modern handlers this pauses the video inside the stored custom view
     * through reflection.
     */
    protected void pauseHandler() {
        fullscreenHandler.pauseFullscreenView();
    }

    protected void destroyHandler() {
        fullscreenHandler.showMediaControls();
    }

    @Override
    public View getVideoLoadingProgressView() {
        // The spinner is built in the host's context and kept in loadingView so that
        // removeLoadingView can later hide and detach it.
        ProgressBar progressView = new ProgressBar(host.getContext());
        progressView.setIndeterminate(true);
        progressView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        loadingView = progressView;
        return loadingView;
    }

    /**
     * Expects loadingView to have been set by getVideoLoadingProgressView; it hides the view,
     * removes it from its parent if it has one, and drops the reference.
     */
    public void removeLoadingView() {
        loadingView.setVisibility(View.GONE);
        ViewParent loadingParent = loadingView.getParent();
        if (loadingParent != null && loadingParent instanceof ViewGroup) {
            ViewGroup loadingParentView = (ViewGroup) loadingParent;
            loadingParentView.removeView(loadingView);
        }
        loadingView = null;
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        onShowCustomView(view, callback); // don't care about requested orientation.
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // The handler stores the view and starts the fullscreen activity before the flag is set,
        // so listeners hear onEnterFullscreen after the launch is requested.
        super.onShowCustomView(view, callback);
        fullscreenHandler.showCustomView(view, callback);
        setFullscreen(true);
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        // Once the handler drops its view, listeners hear onExitFullscreen, and
        // FullscreenVideoActivity finishes itself in response.
        fullscreenHandler.hideCustomView();
        setFullscreen(false);
    }

    /**
     * Releases the host and the completion listener.
     */
    public void detach() {
        // Dropping the host makes getVideoHost return null, so FullscreenVideoActivity falls back
        // to its own system services.
        host = null;
        completionListener = null;
    }

    public VideoHost getVideoHost() {
        return host;
    }

    /**
     * Add FullscreenListener to notify it when the fullscreen activity was shown or hidden.
     *
     * @param listener listener to be notified
     */
    public void addFullscreenListener(FullscreenListener listener) {
        // Adding the same listener twice keeps a single entry, so it is notified once per change.
        if (!fullscreenListeners.contains(listener)) {
            fullscreenListeners.add(listener);
            AdLog.debug("Video fullscreen listener registered");
        }
    }

    /**
     * Remove a FullscreenListener from the list of registered listeners.
     *
     * @param listener listener to be removed from notification
     */
    public void removeFullscreenListener(FullscreenListener listener) {
        if (fullscreenListeners.remove(listener)) {
            AdLog.debug("Video fullscreen listener unregistered");
        }
    }

    /**
     * Notify all listeners that Fullscreen status changed.
     */
    private void notifyFullscreenListeners() {
        AdLog.debug("Video fullscreen - notifying " + fullscreenListeners.size() + " listeners.");
        if (fullscreenListeners.size() == 0) {
            return;
        }

        for (FullscreenListener listener : fullscreenListeners) {
            // The current flag picks the callback, so every listener gets the same event.
            if (fullscreen) {
                listener.onEnterFullscreen();
            } else {
                listener.onExitFullscreen();
            }
        }
    }

    /**
     * In the legacy and modern handlers this returns false when no custom view is stored or that
     * view already has a parent; FullscreenVideoActivity then finishes.
     */
    protected boolean attachActivity(FullscreenVideoActivity activity) {
        return fullscreenHandler.addFullscreenView(activity);
    }

    /**
     * When URL intercepting failed because the WebViewClient was removed, manually load URL into WebView.
     *
     */
    private class VideoUrlClient extends WebViewClient {
        private WebView webView;

        public VideoUrlClient(WebView webView) {
            this.webView = webView;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AdLog.debug("intercept opening new window for " + url);
            boolean result = false;
            // If the original WebView exposes a client implementing UrlInterceptor, that client
            // may take the URL; if there is no such client, or it returns false, the URL is loaded
            // into the original view.
            if (webView instanceof WebViewClientHolder) {
                WebViewClientHolder holder = (WebViewClientHolder) webView;
                WebViewClient client = holder.getClient();
                if (client != null) {
                    if (client instanceof UrlInterceptor) {
                        result = ((UrlInterceptor) client).intercept(webView, url);
                    }
                }
            }
            if (!result) {
                webView.loadUrl(url);
            }
            // The pop-up is destroyed after its first URL, and true is returned so that the pop-up
            // never loads anything itself.
            webView = null;
            view.destroy(); // get rid of unused window now.
            return true; // always true
        }
    }
}
