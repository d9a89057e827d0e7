/*
 * Shows current conditions and a seven-day forecast for the selected location, with a toggle that
 * swaps the day rows for a current-conditions details panel. onCreateView binds seven
 * DailyForecastHolder rows colored from a gradient. prepareViews builds the
 * CurrentConditionsHolder once, checks for video stations and sets the footer; updateViews fills
 * the conditions and rows from the location's megafeed. Tapping a day that has periods opens the
 * hourly fragment looked up in onActivityCreated. Tapping the conditions toggles the panel, and
 * the location header opens the alerts. The footer holds a share button plus a video button while
 * MediaStationCache lists stations for the location.
 */
package com.valteno.android.weatherradio.fragments.location.weather;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.feeds.datamodel.locationalert.WDTAlert;
import com.valteno.android.common.location.LocationManager2;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.strike.R;
import com.valteno.android.weatherradio.MWRMainActivity;
import com.valteno.android.weatherradio.SpeechPlayer;
import com.valteno.android.weatherradio.fragments.footer.ToolbarButton;
import com.valteno.android.weatherradio.fragments.footer.ToolbarButtonList;

import java.util.ArrayList;
import java.util.List;

import unnamed.AlertUtils;
import unnamed.BaseCardHolder;
import unnamed.ColorGradient;
import unnamed.CurrentConditionsHolder;
import unnamed.DailyForecast;
import unnamed.DailyForecastHolder;
import unnamed.FragmentTransitions;
import unnamed.LocationObservingFragment;
import unnamed.MediaFragment;
import unnamed.MediaStationCache;
import unnamed.Observation;
import unnamed.StationInfo;
import unnamed.WeatherForecastFeed;

public class MWRDailyForecastFragment extends LocationObservingFragment {
    /**
     * True while the day rows are shown; false while the details panel is shown and scrolling is
     * blocked. getRows, reset and the toggle read it.
     */
    private boolean expanded = true;
    /**
     * Set only by updateVideoAvailability, which leaves it unchanged when the cache returns null.
     */
    private boolean hasVideo = false;

    private ToolbarButton shareButton = null;
    private ToolbarButton videoButton = null;
    /**
     * Built on the first showFooter and reused after that. videoButton being non-null marks that
     * the video button is in this list.
     */
    private ToolbarButtonList footer = null;

    private ScrollView contentScrollView;
    private View headerFiller1;
    private View headerFiller2;

    private CurrentConditionsHolder currentConditionsHolder;
    private View dayForecastView;
    /**
     * Slots 0 to 6 match the views forecastRowCol0 to forecastRowCol6.
     */
    private DailyForecastHolder dayForecastRows[];

    private MWRHourlyForecastFragment hourlyForecastFragment;

    @Override
    protected void setupViews() {
        super.clearViewIds();
        super.setSelectedId(R.id.dayForecastView);
        super.addItemId(R.id.currentCondDetailsView);
        super.addItemId(R.id.dayForecastView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_daily_forecast, container, false);

        // Rows read gradient entries 1 to 7, so entry 0 is skipped: row 0 takes the second color
        // and row 6 the eighth.
        String[] gradient = ColorGradient.createColorGradient(8);

        contentScrollView = (ScrollView)contentView.findViewById(R.id.contentScrollView);
        dayForecastView = contentView.findViewById(R.id.dayForecastView);

        headerFiller1 = contentView.findViewById(R.id.headerBarAndOtherViewBgFiller1);
        headerFiller2 = contentView.findViewById(R.id.headerBarAndOtherViewBgFiller2);

        // dayForecastView has to be found first, because setupDayRow searches inside it.
        dayForecastRows = new DailyForecastHolder[7];

        for (int i = 0; i < dayForecastRows.length; i++)
            setupDayRow(i, gradient[i + 1]);

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Looked up after the activity exists; dayClickListener uses it to open a day's hourly
        // forecast.
        hourlyForecastFragment = (MWRHourlyForecastFragment)getActivity().getFragmentManager().findFragmentById(R.id.hourlyForecastFragment);
    }

    @Override
    public ArrayList<BaseCardHolder> getRows() {
        ArrayList rows = new ArrayList();

        WDTLocation location = LocationManager2.getInstance().getSelectedLocation();
        rows.add(new BaseCardHolder("Current conditions for " + location.getDisplayName() + " ..."));

        BaseCardHolder current = new BaseCardHolder();
        // currentConditionsHolder is created in prepareViews, so this call throws if that has not
        // yet run with a selected location.
        current.setWaveform(currentConditionsHolder.getWaveformSummary());
        current.setDescription(currentConditionsHolder.getDescription());
        rows.add(current);

        // Expanded gives a heading and all seven day holders. Collapsed gives one row carrying the
        // details waveform and the last observation.
        if (expanded) {
            rows.add(new BaseCardHolder("Forecast for "));

            for (DailyForecastHolder holder : dayForecastRows)
                rows.add(holder);
        }
        else {
            BaseCardHolder holder = new BaseCardHolder();
            holder.setWaveform(currentConditionsHolder.getWaveformDetails());
            holder.setDescription(currentConditionsHolder.getLastObservation());

            rows.add(holder);
        }

        return rows;
    }

    /**
     * An index outside 0 to 6 matches no case, so its slot stays null.
     */
    private void setupDayRow(int index, String bgColor) {
       View row = null;

        switch(index) {
            case 0 : row = dayForecastView.findViewById(R.id.forecastRowCol0); break;
            case 1 : row = dayForecastView.findViewById(R.id.forecastRowCol1); break;
            case 2 : row = dayForecastView.findViewById(R.id.forecastRowCol2); break;
            case 3 : row = dayForecastView.findViewById(R.id.forecastRowCol3); break;
            case 4 : row = dayForecastView.findViewById(R.id.forecastRowCol4); break;
            case 5 : row = dayForecastView.findViewById(R.id.forecastRowCol5); break;
            case 6 : row = dayForecastView.findViewById(R.id.forecastRowCol6); break;
            default : break;
        }

        if (row != null) {
            // Every row shares dayClickListener, which finds the row's holder again through the
            // tapped view's tag.
            dayForecastRows[index] = new DailyForecastHolder(row, index, dayClickListener, bgColor);
            dayForecastRows[index].setScrollView(contentScrollView);
        }
    }

    @Override
    public void showFooter() {
        if (footer == null) {
            shareButton = new ToolbarButton(com.valteno.android.weatherradio.R.drawable.footer_button_share,
                    shareClickListener,
                    ToolbarButton.Side.RIGHT,
                    getResources().getString(R.string.buttonShareContentDesc));

            footer = new ToolbarButtonList(ToolbarButtonList.Mode.LEFTRIGHT);
            footer.add(shareButton);
        }

        // Say one location has stations and the next has none: the video button is added for the
        // first, then removed and nulled for the second, so it can be added again later.
        if (hasVideo) {
            if (videoButton == null) {
                videoButton = new ToolbarButton(com.valteno.android.weatherradio.R.drawable.footer_button_media,
                        videoClickListener,
                        ToolbarButton.Side.LEFT,
                        getResources().getString(R.string.buttonVideoContentDesc));

                footer.add(videoButton);
            }
        }
        else if (videoButton != null){
            footer.remove(videoButton);
            videoButton = null;
        }

        footerFragment.showButtons(footer);
    }

    @Override
    protected void prepareViews() {
        // Nothing happens without a selected location. The holder is built once from getView, so
        // the fragment's view has to exist by then.
        if (LocationManager2.getInstance().getSelectedLocation() != null) {
            if (currentConditionsHolder == null) {
                currentConditionsHolder = new CurrentConditionsHolder(getView(), locationClickListener);
                currentConditionsHolder.setScrollView(contentScrollView);

                currentConditionsHolder.summaryView.setOnClickListener(toggleClickListener);
                currentConditionsHolder.detailsView.setOnClickListener(toggleClickListener);
            }

            updateVideoAvailability();
            showFooter();
        }
    }

    @Override
    protected void updateViews() {
        WDTLocation location = LocationManager2.getInstance().getSelectedLocation();
        // The method returns early when the fragment is detached or the location has no megafeed
        // yet.
        if (!isAdded() || location == null || location.getMegafeedSource() == null)
            return;

        int color = AlertUtils.getRowColor(location, null, -1);
        headerFiller2.setBackgroundResource(color);

        WeatherForecastFeed feed = location.getMegafeedSource();
        if (feed != null && feed.getCurrent() != null) {

            if (currentConditionsHolder != null)
                currentConditionsHolder.updateCurrentConditions();

            List<DailyForecast> daily = feed.getDaily();
            if (daily != null) {
                WDTAlert alert = AlertUtils.getTopAlert(location);

                // Days bind in feed order to rows 0 upward, each together with the location's top
                // alert.
                int i = 0;
                for (DailyForecast day : daily)
                    dayForecastRows[i++].bindDailyForecast(day, alert);
            }
        }
    }

    private void updateVideoAvailability() {
        WDTLocation location = LocationManager2.getInstance().getSelectedLocation();
        ArrayList<StationInfo> stations = MediaStationCache.getInstance().getStations(location);

        // A null station list leaves hasVideo as it was; an empty list clears it.
        if (stations != null) {
            if (stations.size() > 0)
                hasVideo = true;
            else
                hasVideo = false;
        }
    }

    View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            WDTLocation location = LocationManager2.getInstance().getSelectedLocation();

            // The message stays null when there is no feed or no current observation.
            String subject = String.format("Weather for %s", location.getName());
            String message = null;

            WeatherForecastFeed feed = location.getMegafeedSource();
            if (feed != null) {
                Observation current = feed.getCurrent();
                if (current != null)
                    message = current.describeShort();
            }

            saveRadarSnapshot(subject, message);
        }
    };

    View.OnClickListener videoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            WDTLocation location = LocationManager2.getInstance().getSelectedLocation();
            ArrayList<StationInfo> stations = MediaStationCache.getInstance().getStations(location);

            // The button may still show from the location shown before, while this location's
            // stations are being fetched: the cache then returns null and the tap does nothing.
            if (stations != null && stations.size() > 0) {
                MediaFragment mediaFragment;

                // One station goes to setStation; two or more are handed over as a list.
                if (stations.size() == 1) {
                    mediaFragment = new MediaFragment();
                    mediaFragment.setStation(stations.get(0));
                }
                else {
                    mediaFragment = new MediaFragment();
                    mediaFragment.setStations(stations);
                }

                ArrayList<Fragment> show = new ArrayList<Fragment>();
                ArrayList<Fragment> hide = new ArrayList<Fragment>();

                show.add(mediaFragment);
                hide.add(MWRDailyForecastFragment.this);

                // Any speech playing is stopped by clicking the audio button before the media
                // fragment replaces this one.
                if (SpeechPlayer.isSpeaking()) audioButton.performClick();

                FragmentTransitions.swapUpdateFragments(getActivity().getFragmentManager(), show, hide);
            }
        }

    };

    /**
     * Back to the day rows, for a newly selected location.
     */
    public void reset() {
        // The toggle ignores its view argument, so null is passed here.
        if (!expanded)
            toggleClickListener.onClick(null);
    }

    private View.OnClickListener toggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each toggle stops any speech playing and resets the speech progress, so playback
            // does not carry over between the two views.
            expanded = !expanded;

            if (SpeechPlayer.isSpeaking())
                audioButton.performClick();

            SpeechPlayer.resetProgress();

            if (expanded) {
                // Expanding restores scrolling, moves the details panel up out of sight and fades
                // the day rows back in place.
                setSelectedId(R.id.dayForecastView);

                contentScrollView.setOnTouchListener(null);
                currentConditionsHolder.detailsView.animate().alpha(0).translationY(-1000);
                dayForecastView.animate().alpha(1);

                for (DailyForecastHolder holder : dayForecastRows)
                    holder.focusView.animate().translationY(0);
            }
            else {
                setSelectedId(R.id.currentCondDetailsView);
                // Both the content and the radar map scroll to the top before scrolling is
                // blocked.
                contentScrollView.smoothScrollTo(0, 0);
                radarFragment.mapScrollView.smoothScrollTo(0, 0);

                // Block scrolling while the current conditions details are shown
                contentScrollView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return true;
                    }
                });

                currentConditionsHolder.detailsView.animate().alpha(1).translationY(0);
                dayForecastView.animate().alpha(0);

                for (DailyForecastHolder holder : dayForecastRows) {
                    // Pushes each day row far below the visible area.
                    holder.focusView.animate().translationY(3000);
                }
            }
        }
    };

    private View.OnClickListener locationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the alerts for whichever location is selected at the time of the tap.
            WDTLocation location = LocationManager2.getInstance().getSelectedLocation();
            showAlertsForLocation(location);
        }
    };

    private View.OnClickListener dayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            DailyForecastHolder holder = (DailyForecastHolder)v.getTag();

            // A row with no date ignores the tap.
            WDTDate date = holder.date;
            if (date != null) {
                WDTLocation location = LocationManager2.getInstance().getSelectedLocation();

                // Only a day with at least one period opens the hourly view; otherwise the row
                // wobbles. setDate and updateRadarLocations run before the transition so the
                // hourly fragment is ready when shown.
                if (location.getMegafeedSource().findDaily(date).getPeriods() != null &&
                        location.getMegafeedSource().findDaily(date).getPeriods().size() > 0) {

                    hourlyForecastFragment.setDate(date);
                    hourlyForecastFragment.updateRadarLocations();

                    ArrayList<Fragment> show = new ArrayList<Fragment>();
                    ArrayList<Fragment> hide = new ArrayList<Fragment>();

                    show.add(hourlyForecastFragment);
                    hide.add(MWRDailyForecastFragment.this);

                    FragmentTransitions.showFragments(getActivity().getFragmentManager(), show, hide);
                }
                else
                    FragmentTransitions.wobble(v);
            }
        }
    };

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            // On show, the display mode is switched when an activity is attached, and the selected
            // location is refreshed even when it is not.
            MWRMainActivity activity = (MWRMainActivity)getActivity();
            if (activity != null)
                activity.setDisplayMode(MWRMainActivity.DisplayMode.DAILY_FORECAST);

            updateSelectedLocation();
        }
    }
}
