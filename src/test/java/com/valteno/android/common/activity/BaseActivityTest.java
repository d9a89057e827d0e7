/*
 * Robolectric tests of the library's base activities and tab helpers, used as a program built on
 * them would use them. NewsPage, a bare WDTBaseWebActivity, is checked for the app's foreground
 * state, for the analytics hit and ad vendor it gets from configuration, and for the licence
 * refusal that follows. ForecastTabs and RadarTabs drive a WDTTabManager on platform and support
 * fragments and record each tab switch, and newTabHost builds the view tree both of them need. The
 * tests share process state such as the once-a-day licence check, which is why the third test does
 * not resume its page.
 */
package com.valteno.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.fragment.WDTBaseTabFragment;
import com.valteno.android.common.licensing.WDTLicenseDialogActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubhost.AppRunner;
import stubhost.Phone;
import unnamed.AdManager2;
import unnamed.DoubleClickVendor;

/** Jobs 26 and 27: an activity of a program built on the library's base activities. */
@RunWith(AppRunner.class)
public class BaseActivityTest {
    /** A page of a program that loads this library. */
    public static class NewsPage extends WDTBaseWebActivity {
    }

    /** A page of tabs, one child fragment a tab. */
    public static class ForecastTabs extends WDTBaseTabFragment {
        /**
         * The id that newTabHost gives to the container the tab fragments are placed in.
         * WDTTabManager is given the same id.
         */
        static final int PAGES = 0x7f7f0001;
        /**
         * One "tab id:fragment class" entry per tab selection, in order.
         */
        final List<String> selected = new ArrayList<String>();

        public static class TodayPage extends Fragment {
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                // A plain view is enough, since the tests only check where it is attached.
                return new View(getActivity());
            }
        }

        /**
         * Differs from TodayPage only by class, so the recorded names tell the two tabs apart.
         */
        public static class WeekPage extends TodayPage {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Fills the tabHost field the base fragment keeps, before the manager is made.
            tabHost = newTabHost(getActivity(), PAGES);
            WDTTabManager manager = new WDTTabManager(this, PAGES);
            manager.addTab(tabHost.newTabSpec("today").setIndicator("Today"), TodayPage.class, null);
            manager.addTab(tabHost.newTabSpec("week").setIndicator("Week"), WeekPage.class, null);
            return tabHost;
        }

        @Override
        public void onTabSelected(Fragment tab, String tabId) {
            // For example, selecting "week" adds "week:WeekPage".
            selected.add(tabId + ":" + tab.getClass().getSimpleName());
        }
    }

    /** A page of tabs on the support library, one fragment a tab. */
    public static class RadarTabs extends WDTBaseTabActivity {
        /**
         * Plays the same role as ForecastTabs.PAGES, with its own id, for the support-library
         * page.
         */
        static final int PAGES = 0x7f7f0002;
        /**
         * Each change adds two entries: the new fragment, then its tag.
         */
        final List<Object> changed = new ArrayList<Object>();

        public static class RadarPage extends android.support.v4.app.Fragment {
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                return new View(getActivity());
            }
        }

        public static class ListPage extends RadarPage {
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            tabHost = newTabHost(this, PAGES);
            // Makes the tab host the content view before the manager is made, so the pages
            // container is already among the activity's views.
            setContentView(tabHost);
            WDTTabManager manager = new WDTTabManager(this, PAGES);
            manager.addTab(tabHost.newTabSpec("radar").setIndicator("Radar"), RadarPage.class, null);
            manager.addTab(tabHost.newTabSpec("list").setIndicator("List"), ListPage.class, null);
        }

        @Override
        public void onTabFragmentChanged(android.support.v4.app.Fragment newTabFragment, String tag) {
            changed.add(newTabFragment);
            changed.add(tag);
        }
    }

    /** A set-up tab host: the tab widget, the empty tab content and the container of the pages. */
    static TabHost newTabHost(Context context, int pagesId) {
        // TabHost.setup() looks up its children by android.R.id.tabs and android.R.id.tabcontent
        // and fails without them, so both ids are set here. The third frame, with the caller's id,
        // holds the pages.
        LinearLayout column = new LinearLayout(context);
        TabWidget tabs = new TabWidget(context);
        tabs.setId(android.R.id.tabs);
        column.addView(tabs);
        FrameLayout content = new FrameLayout(context);
        content.setId(android.R.id.tabcontent);
        column.addView(content);
        FrameLayout pages = new FrameLayout(context);
        pages.setId(pagesId);
        column.addView(pages);
        TabHost tabHost = new TabHost(context, null);
        tabHost.addView(column);
        // setup() has to run before any tab spec is added.
        tabHost.setup();
        return tabHost;
    }

    @Test
    public void anActivityOnTheBaseIsTrackedGetsItsAdVendorAndIsRefusedItsLicence() throws Exception {
        Phone phone = new Phone();
        phone.settle(Duration.ofSeconds(1));
        // setup() takes the page through create, start and resume.
        ActivityController<NewsPage> page = Robolectric.buildActivity(NewsPage.class).setup();
        assertTrue("the state service is bound", WDTBaseApplication.getInstance().isInForeground());

        // The hit the test expects from the configured tracker: a screen view, a first custom
        // dimension and the tracker id.
        Map<String, String> configured = new HashMap<String, String>();
        configured.put("&t", "screenview");
        configured.put("&cd1", "Weather Radio");
        configured.put("&tid", "UA-00000000-0");
        assertTrue("the config's Google Analytics tracker", GoogleAnalytics.getInstance(phone.app).getHits().contains(configured));
        // adVendor is read by reflection, whatever its access, to check which vendor AdManager2
        // picked.
        Field vendor = AdManager2.class.getDeclaredField("adVendor");
        vendor.setAccessible(true);
        assertTrue("the config's ad vendor", vendor.get(AdManager2.getInstance()) instanceof DoubleClickVendor);

        // Runs the work queued on the main looper. After it, the licence refusal is expected to
        // have started WDTLicenseDialogActivity and finished the page.
        shadowOf(Looper.getMainLooper()).idle();
        Intent refused = shadowOf(page.get()).getNextStartedActivity();
        assertEquals(WDTLicenseDialogActivity.class.getName(), refused.getComponent().getClassName());
        assertTrue(page.get().isFinishing());
        // Building the refused intent's activity is expected to show an AlertDialog with the
        // not-licensed title.
        Robolectric.buildActivity(WDTLicenseDialogActivity.class, refused).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Application Not Licensed", shadowOf(dialog).getTitle().toString());

        // Tearing down the only page must leave the app in the background.
        page.pause().stop().destroy();
        assertFalse(WDTBaseApplication.getInstance().isInForeground());
    }

    @Test
    public void aTabManagerShowsEachTabsFragmentAndKeepsItForTheNextVisit() {
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        ForecastTabs page = new ForecastTabs();
        // commitNow adds the fragment at once, so its view and its child fragments exist for the
        // next lines.
        host.get().getFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // Robolectric's TabHost selects no tab of its own when the first is added.
        TabHost tabHost = (TabHost) page.getView();
        tabHost.setCurrentTabByTag("today");
        Fragment today = page.getChildFragmentManager().findFragmentByTag("today");
        // Each tab's fragment view must sit in the pages container, not in the tab content frame.
        assertEquals(page.getView().findViewById(ForecastTabs.PAGES), today.getView().getParent());

        tabHost.setCurrentTabByTag("week");
        Fragment week = page.getChildFragmentManager().findFragmentByTag("week");
        // Switching away detaches the old fragment rather than removing it, so the same instance
        // comes back on the next visit.
        assertTrue(today.isDetached());
        assertEquals(page.getView().findViewById(ForecastTabs.PAGES), week.getView().getParent());
        tabHost.setCurrentTabByTag("today");
        assertTrue(week.isDetached() && !today.isDetached());
        // Three selections give three entries, including the return to today.
        assertEquals(List.of("today:TodayPage", "week:WeekPage", "today:TodayPage"), page.selected);
        host.pause().stop().destroy();
    }

    @Test
    public void aSupportTabPageShowsEachTabsFragmentAndKeepsItForTheNextVisit() {
        // Started, not resumed: the licence check on resume runs once a day, and it is the first test's.
        ActivityController<RadarTabs> host = Robolectric.buildActivity(RadarTabs.class).create().start();
        // create() and start() are enough to run RadarTabs.onCreate, which builds the tabs.
        RadarTabs page = host.get();
        page.tabHost.setCurrentTabByTag("radar");
        android.support.v4.app.Fragment radar = page.getSupportFragmentManager().findFragmentByTag("radar");
        assertEquals(page.findViewById(RadarTabs.PAGES), radar.getView().getParent());

        page.tabHost.setCurrentTabByTag("list");
        android.support.v4.app.Fragment list = page.getSupportFragmentManager().findFragmentByTag("list");
        assertTrue(radar.isDetached());
        assertEquals(page.findViewById(RadarTabs.PAGES), list.getView().getParent());
        page.tabHost.setCurrentTabByTag("radar");
        assertTrue(list.isDetached() && !radar.isDetached());
        // The returning fragment's view is back in the pages container.
        assertEquals(page.findViewById(RadarTabs.PAGES), radar.getView().getParent());
        // Each change adds the fragment, then its tag: radar, then list, then radar again as the
        // same instance.
        assertEquals(List.of(radar, "radar", list, "list", radar, "radar"), page.changed);
        host.stop().destroy();
    }

    @Test
    public void aPageLeftBeforeTheStateServiceAnswersStillLetsTheAppGoToTheBackground() {
        // Created and started only, so the page is stopped without ever being resumed.
        ActivityController<NewsPage> page = Robolectric.buildActivity(NewsPage.class).create().start();
        assertTrue(WDTBaseApplication.getInstance().isInForeground());
        // Stopping alone is expected to release the binding and put the app in the background.
        page.stop();
        assertFalse("the page's binding is released", WDTBaseApplication.getInstance().isInForeground());
        page.destroy();
    }
}
