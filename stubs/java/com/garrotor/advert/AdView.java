// Stand-in for the ad SDK's banner view (com.garrotor.advert, an ad service that is not rebuilt):
// a plain view that shows no ad.
package com.garrotor.advert;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
