/*
 * Gives indexed access to one welcome stage's tutorial steps, taken from the "tutorial" map in
 * AppConfig. The constructor turns the stage into a key and keeps the list stored under it. Each
 * accessor casts the step at the given zero-based index to a map and reads one entry, and image
 * and layout names are resolved through ResourceUtils.
 */
package com.valteno.android.weatherradio.fragments.welcome;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.AppConfig;
import unnamed.ResourceUtils;

public class TutorialSteps {
    private ArrayList<Object> steps;

    /**
     * Only FIRST_LAUNCH, PERMISSIONS and EXPIRED have keys; UNKNOWN and DONE give null.
     */
    private String getStageKey(WelcomeFragment.Stage stage) {
        String key = null;
        if (stage == WelcomeFragment.Stage.FIRST_LAUNCH) {
            key = "firstLaunch";
        } else if (stage == WelcomeFragment.Stage.PERMISSIONS) {
            key = "permissions";
        } else if (stage == WelcomeFragment.Stage.EXPIRED) {
            key = "expired";
        }
        return key;
    }

    public TutorialSteps(Context context, WelcomeFragment.Stage stage) {
        String key = getStageKey(stage);

        HashMap<String, Object> map = (HashMap<String, Object>)AppConfig.getInstance().getMap("tutorial");
        steps = (ArrayList<Object>)map.get(key);
    }

    /**
     * which is a zero-based step index and must be less than steps.size(), or ArrayList.get
     * throws.
     */
    public int getImageRes(int which) {
        String imageName = (String)((HashMap)steps.get(which)).get("image");
        return ResourceUtils.getDrawableId(imageName);
    }

    public String getText(int which) {
        return (String)((HashMap)steps.get(which)).get("text");
    }

    public String getLayoutName(int which) {
        String resName = (String)((HashMap)steps.get(which)).get("layout");
        // The "layout" entry holds the name of a string resource, and the value of that string is
        // returned.
        return ResourceUtils.getStringByName(resName);
    }

    public boolean shouldStop(int which) {
        Boolean stop = (Boolean)((HashMap)steps.get(which)).get("stop");
        // A step with no "stop" entry counts as not stopping.
        return (stop != null) ? stop : false;
    }

    public boolean hasNext(int which) {
        // For example, with three steps hasNext is true for indexes 0 and 1 and false for 2.
        return which < steps.size() - 1;
    }
}
