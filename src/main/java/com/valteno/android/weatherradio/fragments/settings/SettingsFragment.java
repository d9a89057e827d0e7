/*
 * Main settings list built from the "main" array of the bundled settings plist, where each entry
 * names the fragment class to open when it is tapped. newInstance can carry a title; populateList
 * remembers the entry whose title matches it, and onActivityCreated opens that entry right after
 * filling the list, so a caller can jump straight into a sub-screen. Opening an entry loads its
 * class by name through reflection and swaps it in as the main fragment, keeping this list as the
 * secondary fragment.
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

import unnamed.AppConfig;
import unnamed.AssetFiles;
import unnamed.BaseHeaderFragment;
import unnamed.ColorGradient;
import unnamed.FragmentTransitions;
import unnamed.ResourceUtils;

public class SettingsFragment extends BaseHeaderFragment {

    /**
     * Title passed to newInstance; when it is null no entry is opened automatically.
     */
    private String title;
    /**
     * Set during populateList to the matching entry; if several titles match, the last one wins
     * because each match overwrites it.
     */
    private SettingsItem selectedItem;
    private ListView listView;


    public SettingsFragment() {
    }


    public static SettingsFragment newInstance(String title) {
        SettingsFragment f = new SettingsFragment();
        f.setTitle(title);
        return f;
    }


    /**
     * Setup listeners and additional views.
     */
    @Override
    protected void setupViews() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        listView = (ListView) v.findViewById(android.R.id.list);

        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The header shows "Settings" with a subtitle such as "Radio 2.1 (15)" from
        // getVersionTitle.
        super.setHeaderText("Settings", getVersionTitle());

        listView.setItemsCanFocus(false);
        listView.setDividerHeight(0);

        populateList(getActivity());

        // This check has to follow populateList, since that is where selectedItem gets set.
        if (selectedItem != null) {
            openItem(selectedItem);
        }
    }


    //
    // Add data
    //
    public void populateList(Context context) {
        String file = "plist/settings.plist";
        LinkedHashMap<String, Object> map = AssetFiles.readXmlMap(file);
        // The plist must hold a "main" array of dictionaries with title, desc and fragment
        // strings.
        ArrayList<LinkedHashMap<String, Object>> items = (ArrayList<LinkedHashMap<String, Object>>) map.get("main");

        ArrayList<SettingsItem> settingsItems = new ArrayList<SettingsItem>();
        int i = 0;
        String[] colors = ColorGradient.createColorGradient(items.size());
        for (LinkedHashMap<String, Object> item : items) {
            String title = (String) item.get("title");
            String desc = (String) item.get("desc");
            String fragment = (String) item.get("fragment");
            SettingsItem settingsItem = new SettingsItem(title, desc, fragment, colors[i++]);
            settingsItems.add(settingsItem);
            // The comparison is an exact, case-sensitive string match against the plist title.
            if (this.title != null && this.title.equals(title)) {
                selectedItem = settingsItem;
            }
        }

        SettingsAdapter adapter = new SettingsAdapter(context, R.layout.listitem_settings, settingsItems);
        listView.setAdapter(adapter);
        // The adapter itself handles clicks and forwards the tapped item to openItem.
        listView.setOnItemClickListener(adapter);
    }


    /**
     * Only newInstance calls this, before the fragment is attached.
     */
    private void setTitle(String title) {
        this.title = title;
    }


    private void openItem(SettingsItem item) {
        Fragment f;
        String fragment = item.fragmentName;
        // Names starting with MWR are resource string names, which ResourceUtils turns into the
        // class name to load; any other name is used as the class name directly.
        if (fragment.startsWith("MWR")) {
            fragment = ResourceUtils.getStringByName(fragment);
        }
        try {
            // Load fragment
            Class c = Class.forName(fragment);
            // This needs a public no-argument constructor. A missing class or constructor, or a
            // type that is not a Fragment, ends up in the catch, which only prints the stack trace
            // and leaves the current screen in place.
            f = (Fragment) c.getConstructor().newInstance();

            ArrayList<Fragment> fragments = new ArrayList<Fragment>();
            fragments.add(f);

            ArrayList<Fragment> secFragments = new ArrayList<Fragment>();
            // This list is passed as the secondary fragment so swapMainFragments can pair it with
            // the opened screen.
            secFragments.add(SettingsFragment.this);

            FragmentTransitions.swapMainFragments(getActivity().getFragmentManager(), fragments, secFragments);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Serves both as the row source and as the click listener, reading from its own list just as
     * SupportAdapter does in the support screen.
     */
    private class SettingsAdapter extends ArrayAdapter implements AdapterView.OnItemClickListener {

        private ArrayList<SettingsItem> items;
        private LayoutInflater inflater;
        private int layoutRes;


        public SettingsAdapter(Context context, int layoutRes, ArrayList<SettingsItem> items) {
            super(context, layoutRes);
            this.items = items;
            this.layoutRes = layoutRes;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public Object getItem(int i) {
            return getItemAt(i);
        }


        @Override
        public int getCount() {
            return items.size();
        }


        public SettingsItem getItemAt(int i) {
            return items.get(i);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final SettingsViewHolder holder;
            View rowView = convertView;
            if (rowView == null) {
                rowView = inflater.inflate(layoutRes, null);
                holder = new SettingsViewHolder();
                holder.titleView = (TextView) rowView.findViewById(android.support.design.R.id.title);
                holder.descriptionView = (TextView) rowView.findViewById(R.id.description);
                rowView.setTag(holder);
            }
            else {
                holder = (SettingsViewHolder) rowView.getTag();
            }

            // Row 0 gets the header bar height added to its top padding; the else branch resets
            // recycled rows to even padding so a reused first row does not keep the extra space.
            int padding = rowView.getPaddingLeft();
            if (position == 0) {
                // Additional padding, for header bar
                int headerBarHeight = getResources().getDimensionPixelSize(R.dimen.headerBarHeight);
                rowView.setPadding(padding, padding + headerBarHeight, padding, padding);
            }
            else {
                rowView.setPadding(padding, padding, padding, padding);
            }

            SettingsItem item = items.get(position);
            holder.titleView.setText(item.title);
            holder.descriptionView.setText(item.description);
            // item.color comes from ColorGradient and must be a string that Color.parseColor
            // accepts.
            rowView.setBackgroundColor(Color.parseColor(item.color));

            return rowView;
        }


        class SettingsViewHolder {

            TextView titleView;
            TextView descriptionView;
        }


        //
        // Item selected
        //
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the adapter's own list, which keeps the plist order.
            SettingsItem item = items.get(position);
            openItem(item);
        }
    }


    private class SettingsItem {

        String title;
        String description;
        String fragmentName;
        String color;


        public SettingsItem(String title, String description, String fragment, String color) {
            this.title = title;
            this.description = description;
            this.fragmentName = fragment;
            this.color = color;
        }


        @Override
        public String toString() {
            return title;
        }
    }

    private String getVersionTitle() {
        // For example, name Radio, version 2.1 and code 15 give "Radio 2.1 (15)"; the %d needs
        // getVersionCode to return an integer type.
        return String.format("%s %s (%d)", AppConfig.getInstance().getAppName(),
                AppConfig.getInstance().getVersionName(), AppConfig.getInstance().getVersionCode());
    }
}
