/*
 * Hosts the welcome flow and picks a stage from two inputs: whether SubscriptionManager reports
 * the app unlocked, and whether the tutorial version in PrefsHelper is below 1. Once the activity
 * exists it computes the stage and starts observing SubscriptionManager, and each notification
 * recomputes the stage. When the stage changes to anything but DONE, its TutorialSteps go into a
 * static field and the fragment's content is replaced with that stage's layout. DONE asks
 * MWRMainActivity to hide the fragment.
 */
package com.valteno.android.weatherradio.fragments.welcome;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valteno.android.strike.R;
import com.valteno.android.weatherradio.MWRMainActivity;

import java.util.Observable;
import java.util.Observer;

import unnamed.PrefsHelper;
import unnamed.ResourceUtils;
import unnamed.SubscriptionManager;

public class WelcomeFragment extends Fragment implements Observer {
    public enum Stage {UNKNOWN, FIRST_LAUNCH, PERMISSIONS, EXPIRED, DONE};

    private static int defaultDelay = 500;
    /**
     * Because this field is static, the steps are shared by all instances, and whichever instance
     * last changed stage sets them.
     */
    private static TutorialSteps currentSteps;

    /**
     * computeStage never returns UNKNOWN, so the first updateStage call always sees a change and
     * acts on it.
     */
    private Stage stage = Stage.UNKNOWN;

    /**
     * This returns true exactly when computeStage would not return DONE, meaning the app is locked
     * or the tutorial version is below 1.
     */
    public static boolean needsWelcome() {
        boolean locked = !SubscriptionManager.getInstance().isAppUnlocked();
        boolean shownRecently = PrefsHelper.getLastTutorialVersion() < 1;

        boolean needs = locked || shownRecently;
        return needs;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_welcome, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The stage is set before observing starts, so the first layout is in place before any
        // notification can arrive.
        updateStage(getActivity());
        registerObserver();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Observing stops with the view because updateStage inflates into getView(), which does
        // not survive onDestroyView.
        unregisterObserver();
    }

    private void registerObserver() {
        SubscriptionManager.getInstance().addObserver(this);
    }

    private void unregisterObserver() {
        SubscriptionManager.getInstance().deleteObserver(this);
    }

    public TutorialSteps getCurrentSteps() {
        return currentSteps;
    }

    private void updateStage(Context context) {
        Stage newStage = computeStage();
        // Nothing happens if the stage is unchanged, so repeated notifications in the same state
        // do not inflate the layout again.
        if (newStage != stage) {
            stage = newStage;
            if (stage == Stage.DONE) {
                Activity activity = getActivity();
                // The host activity is assumed to be an MWRMainActivity; the cast below throws
                // otherwise.
                if (activity != null) {
                    ((MWRMainActivity)activity).hideWelcomeFragment();
                }
            } else {
                currentSteps = new TutorialSteps(context, newStage);
                inflateStage();
            }
        }
    }

    private Stage computeStage() {
        boolean purchased = SubscriptionManager.getInstance().isAppUnlocked();
        boolean firstLaunch = PrefsHelper.getLastTutorialVersion() < 1;

        Stage newStage = Stage.UNKNOWN;
        // The four branches cover every combination, for example unlocked with a version of 0
        // gives PERMISSIONS, and locked with a version of 1 gives EXPIRED.
        if (!purchased && firstLaunch) {
            newStage = Stage.FIRST_LAUNCH;
        } else if (purchased && firstLaunch) {
            newStage = Stage.PERMISSIONS;
        } else if (purchased && !firstLaunch) {
            newStage = Stage.DONE;
        } else if (!purchased && !firstLaunch) {
            newStage = Stage.EXPIRED;
        }
        return newStage;
    }

    /**
     * EXPIRED reuses the first-launch layout, and stages without a layout get 0.
     */
    private int getLayoutForStage(Stage stage) {
        int layoutId = 0;
        if (stage == Stage.FIRST_LAUNCH) {
            layoutId = ResourceUtils.getResourceId("include_welcome_firstlaunch", "layout");
        } else if (stage == Stage.PERMISSIONS) {
            layoutId = ResourceUtils.getResourceId("include_welcome_permissions", "layout");
        } else if (stage == Stage.EXPIRED) {
            layoutId = ResourceUtils.getResourceId("include_welcome_firstlaunch", "layout");
        }
        return layoutId;
    }

    private void inflateStage() {
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The root from onCreateView is treated as a ViewGroup and emptied, so only one stage
        // layout is shown at a time.
        ViewGroup container = (ViewGroup)getView();
        container.removeAllViews();
        int layoutId = getLayoutForStage(stage);
        // The layout is inflated with attachToRoot false so its layout params come from container,
        // and addView then attaches it.
        View stageView = inflater.inflate(layoutId, container, false);
        container.addView(stageView);
    }

    // Observer
    @Override
    public void update(Observable observable, Object data) {
        // Notifications from any other Observable are ignored.
        if (observable instanceof SubscriptionManager) {
            updateStage(getActivity());
        }
    }
}
