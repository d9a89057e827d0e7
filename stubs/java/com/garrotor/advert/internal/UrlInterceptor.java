// Stand-in for the ad SDK's URL interceptor type (com.garrotor.advert, not rebuilt): a
// WebViewClient that may take a URL before the WebView loads it.
package com.garrotor.advert.internal;

import android.webkit.WebView;

public interface UrlInterceptor {
    boolean intercept(WebView view, String url);
}
