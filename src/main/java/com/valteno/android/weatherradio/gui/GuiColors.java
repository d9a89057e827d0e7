/*
 * Resolves two theme colors from resources once and keeps them in static fields for later calls.
 */
package com.valteno.android.weatherradio.gui;

import com.valteno.android.common.gui.TextStyle;
import com.valteno.android.strike.R;

public class GuiColors {

    private static int cachedTintColor;
    private static int cachedPlayButtonColor;

    public static int getTintColor() {
        // Zero marks an unresolved cache, so a color that resolves to 0 is looked up again on
        // every call.
        if (cachedTintColor == 0) {
            cachedTintColor = TextStyle.getColor(R.color.tintColor);
        }

        return cachedTintColor;
    }

    public static int getPlayButtonColor() {
        if (cachedPlayButtonColor == 0) {
            cachedPlayButtonColor = TextStyle.getColor(R.color.playButtonColor);
        }

        return cachedPlayButtonColor;
    }

}
