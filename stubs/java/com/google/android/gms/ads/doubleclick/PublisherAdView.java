// Stand-in for the DoubleClick banner view of Google Mobile Ads (Play services), an ad service
// that is not rebuilt: a plain view that shows no ad.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.view.View;

public class PublisherAdView extends View {
    public PublisherAdView(Context context) {
        super(context);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
