// Stand-in for the ad SDK's WebViewClientHolder type (com.garrotor.advert, not rebuilt): a WebView
// that tells which client it has.
package com.garrotor.advert.internal;

import android.webkit.WebViewClient;

public interface WebViewClientHolder {
    WebViewClient getClient();
}
