/*
 * Lists the selected location's alerts as tappable rows, with an optional lightning row first.
 * updateViews rebuilds the layout each time: header filler, a lightning row when the location's
 * lightning feed reports lightning, one row per sorted alert, then a bottom filler. alertViews
 * holds the row views in that order, and getRows reads their tags as card rows. Tapping a row
 * hides this list and shows either the lightning details or the alert details, after loading the
 * tapped alert into them. While the list is shown and a lightning row exists, a StationTimer runs
 * refreshTask every period to update the last strike time. The timer is cancelled on hide and in
 * onDestroyView.
 */
package com.valteno.android.weatherradio.fragments.location.weather;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.feeds.datamodel.locationalert.WDTAlert;
import com.valteno.android.common.location.LocationManager2;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.strike.R;
import com.valteno.android.weatherradio.fragments.footer.ToolbarButton;
import com.valteno.android.weatherradio.fragments.footer.ToolbarButtonList;

import java.util.ArrayList;

import unnamed.AlertCardHolder;
import unnamed.AlertUtils;
import unnamed.BaseCardHolder;
import unnamed.FragmentTransitions;
import unnamed.LightningFeed;
import unnamed.LocationObservingFragment;
import unnamed.StationTimer;

public class MWRAlertListFragment extends LocationObservingFragment {

    /**
     * Timer interval, taken from the WDTDate per-second constant.
     */
    private static long refreshPeriod = WDTDate.MILLIS_PER_SECOND;

    /**
     * Row views in display order, cleared with the layout on each rebuild. getRows and the alert
     * click listener cast each view's tag to AlertCardHolder.
     */
    ArrayList<View> alertViews;
    private View headerFiller;

    /**
     * Holder of the lightning row. It stays null until a lightning row is built, and
     * onHiddenChanged starts the refresh timer only when it is set.
     */
    private AlertCardHolder currentConditionsItem;
    private LinearLayout alertListLayout;
    private View fillerView;
    private StationTimer refreshTimer;

    @Override
    protected void setupViews() {
        super.clearViewIds();
        super.setSelectedId(R.id.alertListView);
        super.addItemId(R.id.alertListView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        alertViews = new ArrayList<View>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_alert_list, container, false);
        headerFiller = view.findViewById(R.id.headerBarAndOtherViewBgFiller);

        alertListLayout = (LinearLayout)view.findViewById(R.id.alertListView);
        // Inflated once with no parent, so each rebuild can remove it and add it back as the last
        // child.
        fillerView = inflater.inflate(R.layout.include_filler_view, null);
        alertListLayout.addView(fillerView);

        return view;
    }

    @Override
    public ArrayList<BaseCardHolder> getRows() {
        // The first row is a heading naming the location, followed by the row holders in the order
        // they are shown.
        ArrayList rows = new ArrayList();

        WDTLocation location = LocationManager2.getInstance().getSelectedLocation();
        rows.add(new BaseCardHolder("Alerts for " + location.getDisplayName()));

        for (View alertView : alertViews)
            rows.add((AlertCardHolder)alertView.getTag());

        return rows;
    }

    @Override
    public void showFooter() {
        View.OnClickListener shareClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WDTLocation location = LocationManager2.getInstance().getSelectedLocation();

                WDTBaseApplication app = WDTBaseApplication.getInstance();
                String subject = String.format("%s Alerts", app.getAppName());
                String message = String.format("Alerts for %s", location.getName());

                saveRadarSnapshot(subject, message);
            }
        };

        ToolbarButton shareButton = new ToolbarButton(com.valteno.android.weatherradio.R.drawable.footer_button_share,
                shareClickListener,
                ToolbarButton.Side.RIGHT,
                getResources().getString(R.string.buttonShareContentDesc));

        ToolbarButtonList footer = new ToolbarButtonList(ToolbarButtonList.Mode.LEFTRIGHT);
        footer.add(shareButton);
        footerFragment.showButtons(footer);
    }

    @Override
    public void prepareViews() {
        updateViews();
    }

    @Override
    protected void updateViews() {
        if (isAdded()) {

            // The layout and alertViews are cleared together, so the list always matches the views
            // on screen.
            alertListLayout.removeAllViews();
            alertViews.clear();

            alertListLayout.addView(headerFiller);

            LayoutInflater inflater = getActivity().getLayoutInflater();
            WDTLocation location = LocationManager2.getInstance().getSelectedLocation();

            // Position given to each AlertCardHolder. The lightning row takes 0 and pushes alerts
            // up by one: lightning plus two alerts gives positions 0, 1 and 2, while two alerts
            // alone get 0 and 1.
            int adjustedPos = 0;

            LightningFeed lightningSource = location.getLightningSource();
            if (lightningSource != null && lightningSource.getLightning()) {
                View alertView = inflater.inflate(R.layout.listitem_alert, null);
                currentConditionsItem = new AlertCardHolder(alertView, 0, lightningSource.getLastStrikeTime());
                alertViews.add(alertView);
                alertListLayout.addView(alertView);

                alertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The lightning panel's radar locations are refreshed before it is shown.
                        lightningDetailsFragment.updateRadarLocations();

                        ArrayList<Fragment> show = new ArrayList<Fragment>();
                        ArrayList<Fragment> hide = new ArrayList<Fragment>();

                        show.add(lightningDetailsFragment);
                        hide.add(MWRAlertListFragment.this);

                        FragmentTransitions.showFragments(getActivity().getFragmentManager(), show, hide);
                    }
                });

                adjustedPos += 1;
            }

            WDTAlert alerts[] = AlertUtils.getSortedAlerts(location);
            WDTAlert topAlert = null;

            if (alerts != null && alerts.length > 0)
                topAlert = alerts[0];

            // The header color follows the first sorted alert; with no alerts, null is passed
            // instead.
            int color = AlertUtils.getAlertRowColor(topAlert, null, -1);
            headerFiller.setBackgroundResource(color);

            // The null check sits in the loop condition, so a null array builds no alert rows.
            for (int i = 0; alerts != null && i < alerts.length; i++) {
                View alertView = inflater.inflate(R.layout.listitem_alert, null);
                AlertCardHolder item = new AlertCardHolder(alertView, adjustedPos++, alerts[i]);

                alertViews.add(alertView);
                alertListLayout.addView(alertView);

                alertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The alert is read from the tapped view's tag rather than captured from
                        // the loop.
                        AlertCardHolder item = (AlertCardHolder) v.getTag();
                        WDTAlert alert = item.alert;

                        // loadAlert runs before the transition, so the details fragment already
                        // holds this alert when its onHiddenChanged reads the alert code.
                        alertDetailsFragment.loadAlert(alert);
                        alertDetailsFragment.updateRadarLocations();

                        ArrayList<Fragment> show = new ArrayList<Fragment>();
                        ArrayList<Fragment> hide = new ArrayList<Fragment>();

                        show.add(alertDetailsFragment);
                        hide.add(MWRAlertListFragment.this);

                        FragmentTransitions.showFragments(getActivity().getFragmentManager(), show, hide);
                    }
                });
            }

            alertListLayout.addView(fillerView);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            // On show, the header alert is cleared before the selected location is refreshed.
            clearHeaderAlert();
            updateSelectedLocation();

            // The timer starts only on show and is cancelled on hide (or when the view goes), so
            // no lightning refresh runs while the fragment is hidden.
            if (currentConditionsItem != null)
                refreshTimer = new StationTimer(refreshTask, refreshPeriod, 0, true);
        }
        else {
            // Nulling after cancel lets the next show build a fresh timer and keeps onDestroyView
            // from cancelling it again.
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A panel whose view goes while it is shown gets no hide, so its timer is cancelled here.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshCurrentConditions();
        }
    };

    /**
     * The row keeps its old time when the location has no lightning source or no last strike time.
     */
    private void refreshCurrentConditions() {
        if (currentConditionsItem != null) {
            WDTLocation location = LocationManager2.getInstance().getSelectedLocation();
            LightningFeed lightningSource = location.getLightningSource();

            if (lightningSource != null && lightningSource.getLastStrikeTime() != null)
                currentConditionsItem.updateLightning(lightningSource.getLastStrikeTime());
        }
    }
}
