package com.valteno.android.weatherradio.fragments.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valteno.android.weatherradio.fragments.welcome.actions.MWRWelcomeAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubhost.AppRunner;
import unnamed.PrefsHelper;
import unnamed.ReflectUtils;
import unnamed.SubscriptionManager;

// The welcome's rules, apart from the first launch's test: these tests start no activity, and the
// billing set-up that their application begins would be left half done for a launch after them.
@RunWith(AppRunner.class)
public class WelcomeStageTest {
    @Test
    public void stageFollowsTheLockAndTheTutorialVersion() {
        // Locked is what the config's free tier never is; the rule is checked with the lock forced on.
        SubscriptionManager subscriptions = SubscriptionManager.getInstance();
        boolean unlocked = subscriptions.isAppUnlocked();
        WelcomeFragment fragment = new WelcomeFragment();
        Object[][] rules = {
                {true, 0, WelcomeFragment.Stage.PERMISSIONS, true},
                {true, 1, WelcomeFragment.Stage.DONE, false},
                {false, 0, WelcomeFragment.Stage.FIRST_LAUNCH, true},
                {false, 1, WelcomeFragment.Stage.EXPIRED, true}};
        try {
            for (Object[] rule : rules) {
                ReflectionHelpers.setField(subscriptions, "appUnlocked", rule[0]);
                PrefsHelper.setLastTutorialVersion((Integer) rule[1]);
                assertEquals(rule[2], ReflectionHelpers.callInstanceMethod(fragment, "computeStage"));
                assertEquals(rule[3], WelcomeFragment.needsWelcome());
            }
        } finally {
            ReflectionHelpers.setField(subscriptions, "appUnlocked", unlocked);
        }
    }

    @Test
    public void everyStagesStepsNameAnImageATextAndAnActionThatExist() {
        for (WelcomeFragment.Stage stage : new WelcomeFragment.Stage[]{WelcomeFragment.Stage.FIRST_LAUNCH,
                WelcomeFragment.Stage.PERMISSIONS, WelcomeFragment.Stage.EXPIRED}) {
            TutorialSteps steps = new TutorialSteps(RuntimeEnvironment.getApplication(), stage);
            int step = 0;
            do {
                assertTrue(stage + " " + step, steps.getImageRes(step) != 0);
                assertFalse(steps.getText(step).isEmpty());
                String action = steps.getLayoutName(step);
                assertTrue(stage + " " + step, action == null || ReflectUtils.newInstance(action) instanceof MWRWelcomeAction);
            } while (steps.hasNext(step++));
        }
    }
}
