/*
 * Robolectric tests of VideoChromeClient's fullscreen path for HTML5 video. Showing a custom view
 * starts AdActivity, which hands itself back through VideoHost.attachContext and takes the video
 * view into its own window. Hiding runs the page's callback and finishes that activity. A second
 * test checks that a full stop and restart of AdActivity leaves the video in place.
 */
package com.garrotor.advert.internal.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.garrotor.advert.AdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FullscreenVideoTest {

    @Test
    public void html5VideoIsShownFullscreenAndHiddenAgain() {
        final Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-slot array, so the anonymous host can record which activity was attached; a local
        // variable can't be assigned from inside it.
        final Activity[] attached = new Activity[1];
        // Every context the host gives is the plain page activity, and getSystemService returns
        // null.
        VideoChromeClient client = new VideoChromeClient(new VideoHost() {
            public Object getSystemService(String name) { return null; }
            public Context getActivityContext() { return page; }
            public Context getHostContext() { return page; }
            public Context getContext() { return page; }
            public void attachContext(Activity activity) { attached[0] = activity; }
        });
        // Set by the callback passed to onShowCustomView, to show that hiding ran it.
        final boolean[] hidden = new boolean[1];
        FrameLayout video = new FrameLayout(page);

        // Nothing is on screen yet at this point. The client only starts an activity, which is
        // read back below from the page's started-activity queue.
        client.onShowCustomView(video, () -> hidden[0] = true);
        assertTrue(client.isFullscreen());
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), intent.getComponent().getClassName());

        // Creating the started AdActivity is what attaches it to the host and moves the video into
        // its window, which the next three assertions check.
        AdActivity fullscreen = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
        assertSame(fullscreen, attached[0]);
        assertSame(fullscreen.getWindow().getDecorView(), video.getRootView());
        assertEquals(View.VISIBLE, video.getVisibility());

        // Hiding is expected to run the callback, clear the fullscreen flag and finish AdActivity.
        client.onHideCustomView();
        assertTrue(hidden[0]);
        assertFalse(client.isFullscreen());
        assertTrue(fullscreen.isFinishing());
    }

    @Test
    public void fullscreenVideoStaysAfterThePhoneComesBack() {
        final Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        VideoChromeClient client = new VideoChromeClient(new VideoHost() {
            public Object getSystemService(String name) { return null; }
            public Context getActivityContext() { return page; }
            public Context getHostContext() { return page; }
            public Context getContext() { return page; }
            // Attach is ignored here; only the activity's own window is checked.
            public void attachContext(Activity activity) { }
        });
        FrameLayout video = new FrameLayout(page);
        client.onShowCustomView(video, () -> { });
        Intent intent = shadowOf(page).getNextStartedActivity();
        ActivityController<AdActivity> fullscreen = Robolectric.buildActivity(AdActivity.class, intent).setup();

        // A full pause, stop, restart, start and resume cycle must neither leave fullscreen nor
        // finish the activity, and the video must still sit in that activity's window.
        fullscreen.pause().stop().restart().start().resume();
        assertTrue(client.isFullscreen());
        assertFalse(fullscreen.get().isFinishing());
        assertSame(fullscreen.get().getWindow().getDecorView(), video.getRootView());
    }
}
