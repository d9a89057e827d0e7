/*
 * Settings screen listing the alert types of one NWS group, passed in through the "title" and
 * "alertsArray" arguments, with a checkbox on each row and an Enable All / Disable All button.
 * Rows are drawn from enabledAlerts, a local copy of AlertListManager's list. Clicks only ask the
 * manager to add or remove types. When the manager notifies its observers, the screen refreshes
 * enabledAlerts, re-enables the list, relabels the bulk button and redraws the rows. The list
 * stays disabled from loading until the first notification.
 */
package com.valteno.android.weatherradio.fragments.settings;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valteno.android.common.gui.WDTTriStateCheckBox;
import com.valteno.android.strike.R;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import unnamed.AlertListManager;
import unnamed.BaseHeaderFragment;
import unnamed.ColorGradient;
import unnamed.ResourceUtils;

public class MWRSettingsNwsAlertGroupFragment extends BaseHeaderFragment {


    private ListView alertList;
    private TextView enableDisableAllButton;

    /**
     * Snapshot of the enabled alert types from AlertListManager, replaced on each notification;
     * row binding and both bulk actions compare against it.
     */
    private ArrayList<String> enabledAlerts;
    /**
     * This group's types in argument order. It decides whether all of them are enabled and which
     * ones to add or remove in bulk.
     */
    ArrayList<String> alertTypes;

    /**
     * Created once with the fragment; it is unregistered while the screen is paused and registered
     * again when it resumes.
     */
    private Observer observer = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            onAlertsChanged();
        }
    };


    /*----------------------------------------------------------------------------
     ; public methods
     ;---------------------------------------------------------------------------*/

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_nws_alert_group, container, false);
        alertList = (ListView) view.findViewById(android.R.id.list);
        enableDisableAllButton = (TextView) view.findViewById(R.id.enableDisableAll);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        String title = args.getString("title");
        String[] alertsArray = args.getStringArray("alertsArray");

        super.setHeaderTitle(title);

        alertList.setItemsCanFocus(false);
        alertList.setDividerHeight(0);

        // Also registered in onResume; java.util.Observable does not add an observer that is
        // already present, so notifications are not doubled.
        registerObserver();
        // The adapter must exist before loadEnabledAlerts, because the notification that follows
        // casts the list's adapter and refreshes it.
        setupAdapter(getActivity(), alertsArray);
        loadEnabledAlerts();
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


    public void setupAdapter(Context context, String[] alertsArray) {
        // One color per alert type, index-aligned with alertsArray, so row i gets colors[i].
        String[] colors = ColorGradient.createColorGradient(alertsArray.length);
        ArrayList<AlertItem> adapterItems = new ArrayList<>();
        alertTypes = new ArrayList<>();
        int i = 0;
        for (String alertType : alertsArray) {
            // The alert type doubles as a string resource name for its display label; the raw type
            // is kept as the abbreviation and as the key.
            String alertName = ResourceUtils.getStringByName(alertType);
            adapterItems.add(new AlertItem(alertName, alertType, colors[i]));
            alertTypes.add(alertType);
            i++;
        }
        AlertGroupAdapter adapter = new AlertGroupAdapter(context, R.layout.listitem_settings_alertgroup, adapterItems);
        alertList.setAdapter(adapter);
    }

    /**
     * The adapter itself is the click listener for every row view. It reads the row's abbreviation
     * text back to learn which type was tapped.
     */
    private class AlertGroupAdapter extends ArrayAdapter<AlertItem> implements View.OnClickListener {
        private LayoutInflater inflater;
        private int layoutRes;

        public AlertGroupAdapter(Context context, int layoutRes, ArrayList<AlertItem> objects) {
            super(context, layoutRes, objects);
            this.layoutRes = layoutRes;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            final AlertItemViewHolder holder;

            if (convertView == null) {
                v = inflater.inflate(layoutRes, null);

                holder = new AlertItemViewHolder();
                holder.descriptionView = (TextView) v.findViewById(R.id.alertDescText);
                holder.abbrevView = (TextView) v.findViewById(R.id.alertAbbrev);
                holder.checkBox = (WDTTriStateCheckBox) v.findViewById(R.id.tristateCheckbox);

                v.setTag(holder);
                v.setClickable(true);
                v.setOnClickListener(this);
                // The checkbox does not take clicks, so taps reach the row and go through onClick.
                holder.checkBox.setClickable(false);

            } else {
                holder = (AlertItemViewHolder) v.getTag();
            }
            // The first row is pushed below the header bar
            int padding =  v.getPaddingLeft();
            if (position == 0) {
                int dimenHeaderBar = getResources().getDimensionPixelSize(R.dimen.headerBarHeight);
                // Top padding is one and a half header heights plus the normal padding; a 48 px
                // header and 8 px padding give 48 + 24 + 8 = 80 px.
                int top = (dimenHeaderBar + (dimenHeaderBar / 2)) + padding;
                v.setPadding(padding, top, padding, padding);
            } else {
                // A recycled view may come from row 0, so the normal top padding is restored
                // explicitly.
                v.setPadding(padding, padding, padding, padding);
            }


            AlertItem alert = getItem(position);
            holder.descriptionView.setText(alert.name);
            holder.abbrevView.setText(alert.abbrev);
            v.setBackgroundColor(Color.parseColor(alert.color));

            // The checked state comes from the snapshot, not from the view, so a recycled checkbox
            // is corrected on each bind.
            boolean enabled = enabledAlerts.contains(alert.abbrev);
            holder.checkBox.setChecked(enabled);

            v.setContentDescription(alert.name + " " + (enabled ? " selected" : "not selected"));
            return v;
        }

        class AlertItemViewHolder {
            TextView descriptionView;
            TextView abbrevView;
            WDTTriStateCheckBox checkBox;
        }

        /**
         * Reads the alert type from the tapped row's abbreviation text, shows progress on its
         * checkbox, and asks AlertListManager to remove the type if it is enabled or add it
         * otherwise. The checkbox only settles when the manager's notification redraws the rows.
         */
        @Override
        public void onClick(View v) {
            TextView abbrevView = (TextView) v.findViewById(R.id.alertAbbrev);
            WDTTriStateCheckBox checkBox = (WDTTriStateCheckBox) v.findViewById(R.id.tristateCheckbox);

            String alert = abbrevView.getText().toString();
            checkBox.showProgress();

            boolean enabled = (enabledAlerts != null) ? enabledAlerts.contains(alert) : false;
            ArrayList<String> alerts = new ArrayList<>();
            alerts.add(alert);
            if (enabled) {
                AlertListManager.getInstance().removeAlerts(alerts);
            } else {
                AlertListManager.getInstance().addAlerts(alerts);
            }
        }
    }

    /**
     * Row data: display name, the alert type key shown as the abbreviation, and the background
     * color. toString returns the name, which ArrayAdapter's default rendering uses.
     */
    private class AlertItem {
        String name;
        String abbrev;
        String color;

        public AlertItem(String name, String abbrev, String color) {
            this.name = name;
            this.abbrev = abbrev;
            this.color = color;
        }

        public String toString() {
            return name;
        }
    }

    /**
     * Disables the list and seeds enabledAlerts from the manager's current list, or from an empty
     * list, so rows can bind right away. It then requests a fresh fetch; the observer re-enables
     * the list when data arrives.
     */
    private void loadEnabledAlerts() {
        alertList.setEnabled(false);
        enabledAlerts = AlertListManager.getInstance().getAlertList();
        if (enabledAlerts == null) {
            enabledAlerts = new ArrayList<>();
        }
        AlertListManager.getInstance().fetchAlertList(null);
    }

    private void registerObserver() {
        AlertListManager.getInstance().addObserver(observer);
    }

    private void unregisterObserver() {
        if (observer != null) {
            AlertListManager.getInstance().deleteObserver(observer);
        }
    }

    private void onAlertsChanged() {
        enabledAlerts = AlertListManager.getInstance().getAlertList();
        alertList.setEnabled(true);
        updateToggleAllButton();
        ((AlertGroupAdapter) alertList.getAdapter()).notifyDataSetChanged();
    }

    private void updateToggleAllButton() {
        // all alerts of the group are enabled
        if (enabledAlerts.containsAll(alertTypes)) {
            enableDisableAllButton.setText("Disable All");
            // The listener is replaced on each refresh, so the button runs the action its label
            // shows.
            enableDisableAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    disableAll();
                }
            });
        }
        // some or all alerts of the group are disabled
        else {
            enableDisableAllButton.setText("Enable All");
            enableDisableAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enableAll();
                }
            });
        }
    }

    /**
     * Sends only the group's types that are not yet enabled, in one call, and skips the call when
     * none are missing; disableAll mirrors this for removal.
     */
    private void enableAll() {
        ArrayList<String> alertsToAdd = new ArrayList<>();
        for (String alertType : alertTypes) {
            if (!enabledAlerts.contains(alertType)) {
                alertsToAdd.add(alertType);
            }
        }
        if (alertsToAdd.size() > 0) {
            AlertListManager.getInstance().addAlerts(alertsToAdd);
        }
    }

    private void disableAll() {
        ArrayList<String> alertsToRemove = new ArrayList<>();
        for (String alertType : alertTypes) {
            if (enabledAlerts.contains(alertType)) {
                alertsToRemove.add(alertType);
            }
        }
        if (alertsToRemove.size() > 0) {
            AlertListManager.getInstance().removeAlerts(alertsToRemove);
        }
    }

    @Override
    protected void setupViews() {
    }
}
