package com.valteno.android.common.gui;

import android.content.Context;
import android.widget.TextView;

import unnamed.ResourceUtils;

/**
 * A text appearance style looked up by name, applied to text views.
 */
public class TextStyle {
    /**
     * Kept for setTextAppearance, and it stays reachable for as long as this style object does.
     */
    private Context context;
    /** 0 when the app has no style of that name, which leaves the views as they are. */
    private int styleId;

    public TextStyle(Context context, String styleName) {
        this.context = context;
        // Looked up once by name and type here, not again on each apply.
        this.styleId = ResourceUtils.getResourceId(styleName, "style");
    }

    public void apply(TextView view) {
        if (styleId != 0) {
            view.setTextAppearance(context, styleId);
        }
    }

    /**
     * Resolves a colour resource to its colour value.
     */
    public static int getColor(int colorRes) {
        return ResourceUtils.getColor(colorRes);
    }
}
