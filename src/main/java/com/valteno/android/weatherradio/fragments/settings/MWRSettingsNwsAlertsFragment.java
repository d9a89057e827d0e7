/*
 * Top-level NWS alerts settings screen that lists the alert groups read from a bundled plist, each
 * row showing how many of its types are enabled. Tapping a group opens
 * MWRSettingsNwsAlertGroupFragment with that group's title and types, swapped in for this
 * fragment. The list is built once, but the counts are read from AlertListManager each time a row
 * is bound. An observer registered while the screen is resumed therefore only has to redraw the
 * rows when the manager notifies.
 */
package com.valteno.android.weatherradio.fragments.settings;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valteno.android.strike.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Observable;
import java.util.Observer;

import unnamed.AlertListManager;
import unnamed.AssetFiles;
import unnamed.BaseHeaderFragment;
import unnamed.ColorGradient;
import unnamed.FragmentTransitions;
import unnamed.StringUtils;

public class MWRSettingsNwsAlertsFragment extends BaseHeaderFragment {


    /**
     * Non-null only between onResume and onPause. The null checks stop a second registration and
     * show whether a removal is needed.
     */
    private Observer observer;


    private ListView alertGroupList;


    /*----------------------------------------------------------------------------
     ; public methods
     ;---------------------------------------------------------------------------*/

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        alertGroupList = (ListView) view.findViewById(android.R.id.list);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        super.setHeaderTitle("NWS Alerts");

        alertGroupList.setItemsCanFocus(false);
        alertGroupList.setDividerHeight(0);

        setupList(getActivity());

        // Requests a fresh list; counts shown before it arrives come from whatever the manager
        // already holds.
        AlertListManager.getInstance().fetchAlertList(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerObserver();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterObserver();
    }

    private void registerObserver() {
        if (observer == null) {
            observer = new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    refreshList();
                }
            };
            AlertListManager.getInstance().addObserver(observer);
        }
    }

    private void unregisterObserver() {
        if (observer != null) {
            AlertListManager.getInstance().deleteObserver(observer);
            // Cleared so the next onResume creates and registers a new observer.
            observer = null;
        }
    }

    private void refreshList() {
        GroupAdapter adapter = (GroupAdapter) alertGroupList.getAdapter();
        // The adapter's data does not change; the notification only makes getView recount the
        // enabled types of each group.
        adapter.notifyDataSetChanged();
    }

    public void setupList(Context context) {
        // Expects the plist root to hold an "alertList" array of dictionaries, each with a "group"
        // name and an "alerts" array of type strings.
        ArrayList<LinkedHashMap> alertList = (ArrayList) AssetFiles.readXmlMap("plist/WDTAlertTypes.plist").get("alertList");
        ArrayList<GroupItem> items = new ArrayList();


        // One gradient color per group, index-aligned so group i gets colorArray[i].
        String[] colorArray = ColorGradient.createColorGradient(alertList.size());

        int i = 0;
        for (LinkedHashMap alertGroup : alertList) {
            String group = (String) alertGroup.get("group");
            ArrayList<String> alerts = (ArrayList<String >) alertGroup.get("alerts");
            String[] alertArray = StringUtils.toArray(alerts);
            items.add(new GroupItem(group, alertArray, colorArray[i]));
            i++;
        }
        GroupAdapter adapter = new GroupAdapter(context, R.layout.listitem_settings, items);
        alertGroupList.setAdapter(adapter);
        alertGroupList.setOnItemClickListener(adapter);
    }

    /**
     * Keeps its own group list and overrides getCount and getItem, because the superclass is built
     * without items. It also serves as the list's item-click listener.
     */
    private class GroupAdapter extends ArrayAdapter implements AdapterView.OnItemClickListener {
        private ArrayList<GroupItem> groups;
        private LayoutInflater inflater;
        private int layoutRes;


        @Override
        public int getCount() {
            return groups.size();
        }

        public Object getItem(int i) {
            return getGroup(i);
        }

        public GroupItem getGroup(int i) {
            return groups.get(i);
        }

        public GroupAdapter(Context context, int layoutRes, ArrayList<GroupItem> items) {
            super(context, layoutRes);
            this.groups = items;
            this.layoutRes = layoutRes;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            final GroupViewHolder holder;

            if (convertView == null) {
                v = inflater.inflate(layoutRes, null);

                holder = new GroupViewHolder();
                holder.titleView = (TextView) v.findViewById(android.support.design.R.id.title);
                holder.descriptionView = (TextView) v.findViewById(R.id.description);

                v.setTag(holder);

            } else {
                holder = (GroupViewHolder) v.getTag();
            }

            // The first row is pushed below the header bar
            int padding =  v.getPaddingLeft();
            if (position == 0) {
                int dimenHeaderBar = getResources().getDimensionPixelSize(R.dimen.headerBarHeight);
                // On this screen the first row is pushed down by one header height plus padding; a
                // 48 px header and 8 px padding give 56 px.
                int top = dimenHeaderBar + padding;
                v.setPadding(padding, top, padding, padding);
            } else {
                // A recycled view may come from row 0, so the normal top padding is restored.
                v.setPadding(padding, padding, padding, padding);
            }

            GroupItem group = groups.get(position);
            String[] alertGroup = group.alertTypes;

            // Counts this group's enabled types; 3 enabled out of 7 reads "3 of 7 alert types
            // enabled".
            String description = String.format("%d of %d alert types enabled", AlertListManager.getInstance().countMatchingAlerts(alertGroup), alertGroup.length);

            holder.titleView.setText(group.title);
            holder.descriptionView.setText(description);
            v.setBackgroundColor(Color.parseColor(group.color));

            return v;
        }

        class GroupViewHolder {
            TextView titleView;
            TextView descriptionView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            GroupItem group = groups.get(position);
            openAlertGroup(group.title, group.alertTypes);
        }

        /**
         * Passes the group under the "title" and "alertsArray" keys that the group screen reads,
         * and lists this fragment as the one to pop, so the group screen replaces it.
         */
        private void openAlertGroup(String title, String[] alertsArray) {
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putStringArray("alertsArray", alertsArray);

            Fragment f = new MWRSettingsNwsAlertGroupFragment();
            f.setArguments(args);

            ArrayList<Fragment> fragments = new ArrayList<>();
            fragments.add(f);

            ArrayList<Fragment> fragmentsPopping = new ArrayList<>();
            fragmentsPopping.add(MWRSettingsNwsAlertsFragment.this);

            FragmentTransitions.swapMainFragments(getActivity().getFragmentManager(), fragments, fragmentsPopping);
        }
    }

    /**
     * Row data for one group: its title, its alert type keys and its row color. toString returns
     * the title.
     */
    private class GroupItem {
        String title;
        String[] alertTypes;
        String color;

        public GroupItem(String title, String[] alertTypes, String color) {
            this.title = title;
            this.alertTypes = alertTypes;
            this.color = color;
        }

        public String toString() {
            return title;
        }
    }

    @Override
    protected void setupViews() {
    }
}
