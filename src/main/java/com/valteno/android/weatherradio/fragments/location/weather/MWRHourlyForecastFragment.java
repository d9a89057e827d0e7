/*
 * Shows up to 24 hourly forecast rows for the selected location and a chosen date, each row tinted
 * from a 24-step color gradient. onCreateView binds the rows to fixed slots in the layout. setDate
 * stores the date that updateViews later reads: it fills rows from the location's forecast feed,
 * first from the matching day and then from a second daily lookup, and hides any rows left
 * unfilled. getRows turns the header and the visible rows into cards. The footer's share button
 * builds a title and description from the same day's forecast.
 */
package com.valteno.android.weatherradio.fragments.location.weather;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.feeds.datamodel.locationalert.WDTAlert;
import com.valteno.android.common.location.LocationManager2;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.strike.R;
import com.valteno.android.weatherradio.fragments.footer.ToolbarButton;
import com.valteno.android.weatherradio.fragments.footer.ToolbarButtonList;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import unnamed.AlertUtils;
import unnamed.BaseCardHolder;
import unnamed.ColorGradient;
import unnamed.DailyForecast;
import unnamed.HourRowView;
import unnamed.HourlyForecast;
import unnamed.LocationObservingFragment;
import unnamed.WeatherForecastFeed;

public class MWRHourlyForecastFragment extends LocationObservingFragment  {
    
    private View forecastView;
    private View headerBgFiller;
    private WDTDate date;
    
    /**
     * Fixed at 24 slots, one per layout row; bindForecastDay fills them in order and stops at the
     * end of the array.
     */
    private HourRowView[] forecastRows;

    ScrollView scrollView;
    
    /**
     * Stores the date read by updateViews, getRows and the share button, and sets the header at
     * once; the rows are refilled only when updateViews runs.
     */
    public void setDate( WDTDate date ) {
        this.date = date;
        setHeaderDate( date );
    }


    @Override
    protected void setupViews() {
        super.setSelectedId( R.id.hourlyForecastView );
        super.addItemId( R.id.hourlyForecastView );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View view = inflater.inflate(R.layout.fragment_hourly_forecast, container, false);

	forecastRows = new HourRowView[24];
	forecastView = view.findViewById( R.id.hourlyForecastView );
	headerBgFiller = view.findViewById( R.id.headerBarAndOtherViewBgFiller );
	// The scroll view is looked up before the rows are built because initRow hands it to each row;
	// done after the loop, every row would get the field's earlier value.
	scrollView = (ScrollView) view.findViewById( R.id.contentScrollView );

	// One gradient color per row, indexed the same as the rows, so the array must hold at least 24
	// entries.
	String[] colors = ColorGradient.createColorGradient(24);
	for( int i = 0; i < forecastRows.length; i++ ) {
	    initRow(i, colors[i]);
	}

	return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
	super.onHiddenChanged(hidden);

	// Coming back into view refreshes from the location selected at that moment, so the rows
	// follow the current selection.
	if (!hidden) {
	    updateSelectedLocation();
	}
    }

    @Override
    public ArrayList<BaseCardHolder> getRows() {
	ArrayList<BaseCardHolder> rowList = new ArrayList<BaseCardHolder>();

    	// The header names the day of the selected date; a date outside the feed, or a feed not
    	// loaded, gives no daily forecast here, and the date names the day itself.
    	WDTLocation loc = LocationManager2.getInstance().getSelectedLocation();
    	DailyForecast daily = loc.getMegafeedSource().findDaily( this.date );
    	String dayName = (daily != null) ? daily.getDayName() : this.date.getDayName();

    	rowList.add(new BaseCardHolder(dayName + "'s hourly forecast for " + loc.getDisplayName() + "..." ) );

    	// Rows hidden by updateViews are left out, so the card count follows how many hours were
    	// filled.
    	for( HourRowView row : forecastRows ) {
    	    if( row.isVisible() ) {
        		rowList.add(row);
    	    }
    	}

	return rowList;
    }

    /**
     * Binds the row at the given index to its view in the hourly forecast layout.
     */
    private void initRow(int row, String colorStr) {
	View container = null;

	// Each index maps to its own layout id; an index outside 0 to 23 finds no container and leaves
	// that array slot unset.
	switch( row ) {
	case 0:
	    container = forecastView.findViewById(R.id.forecastRowCol0);
	    break;
	    
	case 1:
	    container = forecastView.findViewById(R.id.forecastRowCol1);
	    break;

	case 2:
	    container = forecastView.findViewById(R.id.forecastRowCol2);
	    break;

	case 3:
	    container = forecastView.findViewById(R.id.forecastRowCol3);
	    break;

	case 4:
	    container = forecastView.findViewById(R.id.forecastRowCol4);
	    break;

	case 5:
	    container = forecastView.findViewById(R.id.forecastRowCol5);
	    break;

	case 6:
	    container = forecastView.findViewById(R.id.forecastRowCol6);
	    break;

	case 7:
	    container = forecastView.findViewById(R.id.forecastRowCol7);
	    break;

	case 8:
	    container = forecastView.findViewById(R.id.forecastRowCol8);
	    break;
	    
	case 9:
	    container = forecastView.findViewById(R.id.forecastRowCol9);
	    break;

	case 10:
	    container = forecastView.findViewById(R.id.forecastRowCol10);
	    break;

	case 11:
	    container = forecastView.findViewById(R.id.forecastRowCol11);
	    break;

	case 12:
	    container = forecastView.findViewById(R.id.forecastRowCol12);
	    break;
	    
	case 13:
	    container = forecastView.findViewById(R.id.forecastRowCol13);
	    break;

	case 14:
	    container = forecastView.findViewById(R.id.forecastRowCol14);
	    break;

	case 15:
	    container = forecastView.findViewById(R.id.forecastRowCol15);
	    break;

	case 16:
	    container = forecastView.findViewById(R.id.forecastRowCol16);
	    break;
	    
	case 17:
	    container = forecastView.findViewById(R.id.forecastRowCol17);
	    break;

	case 18:
	    container = forecastView.findViewById(R.id.forecastRowCol18);
	    break;

	case 19:
	    container = forecastView.findViewById(R.id.forecastRowCol19);
	    break;

	case 20:
	    container = forecastView.findViewById(R.id.forecastRowCol20);
	    break;

	case 21:
	    container = forecastView.findViewById(R.id.forecastRowCol21);
	    break;
	    
	case 22:
	    container = forecastView.findViewById(R.id.forecastRowCol22);
	    break;

	case 23:
	    container = forecastView.findViewById(R.id.forecastRowCol23);
	    break;
	}

	if( container != null ) {
	    this.forecastRows[row] = new HourRowView(container, colorStr, row);
	    this.forecastRows[row].setScrollView( this.scrollView );
	}
    }

    @Override
    public void prepareViews() {

    }

    @Override
    protected void updateViews() {
	// Does nothing while the fragment is not added to an activity.
	if( this.isAdded() ) {
	    WDTLocation loc = LocationManager2.getInstance().getSelectedLocation();
	    
	    this.setHeaderDate( this.date );

	    // Set the filler bg...
	    int bgResId = AlertUtils.getRowColor(loc, date, -1);
	    headerBgFiller.setBackgroundResource(bgResId);

	    // Fill the rows...
	    WeatherForecastFeed megafeedSource = loc.getMegafeedSource();
	    // With no feed, or no daily entry for the date, the rows keep whatever they last showed
	    // and none are hidden.
	    if( megafeedSource != null ) {
		DailyForecast dailyForSelectedDate = megafeedSource.findDaily( this.date );
		if( dailyForSelectedDate != null ) {
		    // Rows are filled from index 0 with the selected day's hours; the returned index is
		    // the first unfilled row.
		    int index = bindForecastDay(dailyForSelectedDate, loc, 0);

		    if( index < this.forecastRows.length ) {
        		// Only if rows remain, a second daily forecast found from this.date.plus(5, 1)
        		// continues filling from that index, and each row still left after both is hidden.
        		// Example: a first day with 10 hours fills rows 0 to 9; a second day with 24 then
        		// fills rows 10 to 23 and nothing is hidden, while a missing second day leaves
        		// rows 10 to 23 to be hidden.
        		DailyForecast dailyForSelectedDateNext = megafeedSource.findDaily( this.date.plus( 5, 1 ) );
        		if( dailyForSelectedDateNext != null ) {
        		    index = bindForecastDay( dailyForSelectedDateNext, loc, index );
        		}

        		while( index < this.forecastRows.length ) {
        		    this.forecastRows[index++].hide();
        		}
		    }
		}
	    }
	}
    }
    
    /**
     * Binds each hourly period of one day to consecutive rows from startIndex, skipping periods
     * past the last row, and returns the next free index; with no periods it returns startIndex
     * unchanged. Every bound row gets the first sorted alert as its main alert.
     */
    private int bindForecastDay( DailyForecast daily, WDTLocation loc, int startIndex ) {
	WDTDate today = daily.getDate();
	WDTDate sunriseToday = daily.getSunrise();
	WDTDate sunsetToday = daily.getSunset();
	List<HourlyForecast> hourlyForecasts = daily.getPeriods();

	int index = startIndex;

	if( hourlyForecasts != null ) {
	    WDTAlert[] alerts = AlertUtils.getSortedAlerts(loc);
	    WDTAlert mainAlert = null;
	    if( alerts != null ) {
		mainAlert = alerts[0];
	    }

	    // Each ends as the last bound row whose hour comes before sunrise or sunset, and stays -1
	    // when no row does.
	    int sunriseIdx = -1;
	    int sunsetIdx = -1;

	    for( HourlyForecast hourlyForecast : hourlyForecasts ) {
		
		if( index < this.forecastRows.length ) {
		    this.forecastRows[index].bindForecast( mainAlert, hourlyForecast );
		    
		    WDTDate hourDate = hourlyForecast.getTime();
		    TimeZone tz = hourDate.getTimeZone();

		    if( sunriseToday.isAfter( hourDate ) ) {
			sunriseIdx = index;
		    }

		    if( sunsetToday.isAfter( hourDate ) ) {
			sunsetIdx = index;
		    }

		    if( alerts != null ) {
			for( WDTAlert alert : alerts ) {
			    // An alert whose date lies in the same hour as the row, in that hour's own time
			    // zone, marks its end on that row; several alerts can match one row.
			    if( alert.getDate().isSameHour(hourDate, tz) ) {		    

				forecastRows[index].showAlertEnd(alert, tz);
			    }
			}
		    }
		    
		    // When the shifted date hourDate.plus(11, 1) falls on a different day in the same time
		    // zone, the row is labeled with that other day's name.
		    WDTDate hourLater = hourDate.plus(11, 1);
		    if( !hourDate.isSameDay(hourLater, tz) ) {
			String dayName = hourLater.getDayNameIn(tz);
			forecastRows[index].showEndLabel( dayName );
		    }

		    index++;
		}
	    }

	    // Show sunrise/sunset times in the table...
	    if( sunriseIdx >= 0 && sunriseIdx < (index-1) ) {
		forecastRows[sunriseIdx].showEndText( "Sunrise", sunriseToday );
	    }
	    if( sunsetIdx >= 0 && sunsetIdx < (index-1) ) {
		forecastRows[sunsetIdx].showEndText( "Sunset", sunsetToday );
	    }
	}
		
	return index;
    }

    /**
     * Adds a share button to the footer.
     */
    @Override
    public void showFooter() {
	View.OnClickListener shareListener = new View.OnClickListener() {
	    @Override
	    public void onClick(View view) {
		// Both stay null when there is no feed or no forecast for the date, and are passed on that
		// way.
		String title = null;
		String desc = null;

		WDTLocation loc = LocationManager2.getInstance().getSelectedLocation();
		WeatherForecastFeed megafeedSource = loc.getMegafeedSource();
		if( megafeedSource != null ) {
		    DailyForecast daily = megafeedSource.findDaily( MWRHourlyForecastFragment.this.date );
		    if( daily != null ) {
			desc = daily.describe();
			title = String.format( "Forecast for %s at %s", daily.getDayName(), loc.getName() );
		    }
		}

		saveRadarSnapshot(title, desc);
	    }
	};

	ToolbarButton shareButton = new ToolbarButton( com.valteno.android.weatherradio.R.drawable.footer_button_share, shareListener, ToolbarButton.Side.RIGHT,
		getResources().getString(com.valteno.android.strike.R.string.buttonShareContentDesc) );

	ToolbarButtonList buttonList = new ToolbarButtonList( ToolbarButtonList.Mode.LEFTRIGHT );
	buttonList.add( shareButton ); // will show up on the right

	footerFragment.showButtons( buttonList );
    }
}
