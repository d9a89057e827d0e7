// Stand-in for the Google Mobile Ads banner view (Play services com.google.android.gms.ads.AdView),
// an ad service that is not rebuilt: a plain view that shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
