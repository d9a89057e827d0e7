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
import stubhost.Phone;
import unnamed.LightningPurchase;
import unnamed.PrefsHelper;
import unnamed.ReflectUtils;

// The welcome's rules, apart from the first launch's test: these tests start no activity, and the
// billing set-up that their application begins would be left half done for a launch after them.
@RunWith(AppRunner.class)
public class WelcomeStageTest {
    @Test
    public void stageFollowsTheLockAndTheTutorialVersion() throws Exception {
        // No activity is launched; the Phone is only needed for the purchase.
        Phone phone = new Phone();
        WelcomeFragment fragment = new WelcomeFragment();
        // Nothing bought: the app is locked.
        assertStages(fragment, WelcomeFragment.Stage.FIRST_LAUNCH, WelcomeFragment.Stage.EXPIRED, true);
        LightningPurchase.buy(phone);
        try {
            assertStages(fragment, WelcomeFragment.Stage.PERMISSIONS, WelcomeFragment.Stage.DONE, false);
        } finally {
            LightningPurchase.lapse(phone);
        }
    }

    /** The stage before the tutorial was finished and after it, and whether a returning user gets the welcome. */
    private static void assertStages(WelcomeFragment fragment, WelcomeFragment.Stage first, WelcomeFragment.Stage returning,
            boolean returningNeedsWelcome) {
        // Version 0 means the tutorial was never finished, and then the welcome is always needed,
        // locked or not.
        PrefsHelper.setLastTutorialVersion(0);
        // computeStage is private and is called through reflection.
        assertEquals(first, ReflectionHelpers.callInstanceMethod(fragment, "computeStage"));
        assertTrue(WelcomeFragment.needsWelcome());
        PrefsHelper.setLastTutorialVersion(1);
        assertEquals(returning, ReflectionHelpers.callInstanceMethod(fragment, "computeStage"));
        // A returning user needs the welcome only while locked (EXPIRED), not when paid (DONE).
        assertEquals(returningNeedsWelcome, WelcomeFragment.needsWelcome());
    }

    @Test
    public void everyStagesStepsNameAnImageATextAndAnActionThatExist() {
        // DONE is not walked; only the three stages listed here are checked for steps.
        for (WelcomeFragment.Stage stage : new WelcomeFragment.Stage[]{WelcomeFragment.Stage.FIRST_LAUNCH,
                WelcomeFragment.Stage.PERMISSIONS, WelcomeFragment.Stage.EXPIRED}) {
            TutorialSteps steps = new TutorialSteps(RuntimeEnvironment.getApplication(), stage);
            int step = 0;
            // The do-while checks step 0 even when there is no second step; the post-increment
            // makes hasNext ask about the step just checked.
            do {
                assertTrue(stage + " " + step, steps.getImageRes(step) != 0);
                assertFalse(steps.getText(step).isEmpty());
                String action = steps.getLayoutName(step);
                // A null action means the step has no action; any other name must build an
                // MWRWelcomeAction.
                assertTrue(stage + " " + step, action == null || ReflectUtils.newInstance(action) instanceof MWRWelcomeAction);
            } while (steps.hasNext(step++));
        }
    }
}
