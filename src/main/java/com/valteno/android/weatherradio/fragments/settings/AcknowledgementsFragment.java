/*
 * Shows a bundled HTML acknowledgements page in a WebView under the shared header. onCreateView
 * only inflates the layout; setting the header subtitle and loading the page wait for
 * onActivityCreated, when getView() returns the inflated tree that holds the webView id.
 */
package com.valteno.android.weatherradio.fragments.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valteno.android.strike.R;

import unnamed.BaseHeaderFragment;

/**
 * Show Acknowledgements in a WebView
 */
public class AcknowledgementsFragment extends BaseHeaderFragment {
    @Override
    protected void setupViews() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_acknowledgement, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        super.setHeaderSubtitle("Acknowledgements");

        View v = getView();
        WebView webView = (WebView) v.findViewById(R.id.webView);
        webView.loadUrl("file:///android_asset/html/wdt_acknowledgements.html");
    }
}
