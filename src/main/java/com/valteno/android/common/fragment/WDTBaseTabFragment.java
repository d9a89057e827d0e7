/*
 * Adds tab switching: a subclass sets tabHost, builds a WDTTabManager on it and adds tabs, and
 * each selected tab shows a child fragment in the given container while the TabHost shows only
 * empty views. The current tab's tag is saved under the key "tab" and reselected on restore. After
 * each switch the manager calls onTabSelected with the attached fragment and its tag.
 */
package com.valteno.android.common.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;

/**
 * An extended version of a fragment that supports tabs.
 */
public abstract class WDTBaseTabFragment extends WDTBaseFragment{

  protected TabHost tabHost;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // tabHost must already be set here; reselection happens only when restoring state, after super
    // has run the helper.
    if (savedInstanceState != null) {
      tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("tab", tabHost.getCurrentTabTag());
  }

  public abstract void onTabSelected(Fragment tab, String tabId);

  /**
   * Keeps one TabInfo per tag, and a repeated tag replaces the earlier entry.
   */
  protected static class WDTTabManager implements TabHost.OnTabChangeListener {

    /*
     * Maintains extrinsic info of a tab's construct
     */
    static final class TabInfo {
      private String tag;
      private Class<?> tabClass;
      private Bundle arguments;
      private Fragment fragment;
    }

    static class DummyTabFactory implements TabHost.TabContentFactory {
      private final Context context;

      public DummyTabFactory(Context context) {
        this.context = context;
      }

      @Override
      public View createTabContent(String tag) {
        // Each tab's own content is this empty zero-size view, since the real content is the child
        // fragment placed in containerId.
        View v = new View(context);
        v.setMinimumWidth(0);
        v.setMinimumHeight(0);
        return v;
      }

    }

    TabInfo currentTab;
    private WDTBaseTabFragment owner;
    private int containerId;
    private HashMap<String, TabInfo> tabs;

    /**
     * Listens to the owner's tabHost, which must be set up first.
     */
    public WDTTabManager(WDTBaseTabFragment owner, int containerId) {
      this.owner = owner;
      this.containerId = containerId;
      this.tabs = new HashMap<String, TabInfo>();
      // Registered before any addTab, so the selection TabHost makes when its first tab is added
      // also reaches onTabChanged.
      owner.tabHost.setOnTabChangedListener(this);
    }

    /**
     * Adds a tab whose content is a child fragment of the given class, built on its first
     * selection; a fragment restored under the tab's tag is reused.
     */
    public void addTab(TabHost.TabSpec tabSpec, Class<?> tabClass, Bundle arguments) {
      tabSpec.setContent(new DummyTabFactory(owner.getActivity()));
      TabInfo info = new TabInfo();
      info.tag = tabSpec.getTag();
      info.tabClass = tabClass;
      info.arguments = arguments;
      info.fragment = owner.getChildFragmentManager().findFragmentByTag(info.tag);
      tabs.put(info.tag, info);
      owner.tabHost.addTab(tabSpec);
    }

    @Override
    public void onTabChanged(String tabId) {
      TabInfo newTab = tabs.get(tabId);
      // Reselecting the current tab does nothing. Otherwise the old fragment is detached, which
      // keeps its instance for reuse, and the new one is added on first use or reattached.
      if (currentTab != newTab) {
        FragmentTransaction ft = owner.getChildFragmentManager().beginTransaction();
        if (currentTab != null && currentTab.fragment != null) {
          ft.detach(currentTab.fragment);
        }
        if (newTab != null) {
          if (newTab.fragment == null) {
            newTab.fragment = Fragment.instantiate(owner.getActivity(),
                    newTab.tabClass.getName(), newTab.arguments);
            ft.add(containerId, newTab.fragment, newTab.tag);
          } else {
            ft.attach(newTab.fragment);
          }
        }
        currentTab = newTab;
        ft.commit();
        // Runs the commit at once, so the fragment handed to onTabSelected is already attached.
        owner.getChildFragmentManager().executePendingTransactions();
        owner.onTabSelected(newTab.fragment,tabId);
      }
    }
  }
}
