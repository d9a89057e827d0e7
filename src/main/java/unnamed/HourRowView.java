package unnamed;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valteno.android.common.dates.DateFormatter;
import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.feeds.datamodel.locationalert.WDTAlert;
import com.valteno.android.strike.R;
import com.valteno.android.weatherradio.application.MWRApplication;
import com.valteno.android.weatherradio.waveform.MWRWaveformView;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds the views for one row of the hourly forecast list
 *
 */
public class HourRowView extends BaseCardHolder
{
	/** Time text view */
	private TextView timeView;

	/** Temp text box */
	private TextView tempView;

	/** Hour chance of rain text box */
	private TextView popView;

	/** Hour wind speed text box */
	private TextView windView;

	/** Weather icon view */
	private ImageView iconView;

	/** End Alert text view */
	private TextView endAlertView;

	/** Alert time view */
	private TextView endTimeView;

	/** Wind direction arrow image */
	private ImageView windDirView;

	/** This row's index in the list */
	private int index;

	/**
	 * Background color string applied whenever the row is not highlighted for an alert; it must be
	 * a format Color.parseColor accepts, or binding throws.
	 */
	public String colorHex;

	/**
	 * Get forecast time string from forecast date
	 *
	 * @param date         Weather forecast time
	 * @param dateFormater Formatter object to use
	 *
	 * @return Formatted time string, in lower case
	 */
	private static String formatTime( WDTDate date, DateFormatter dateFormater )
	{
		// Lower-casing with Locale.US keeps the AM/PM marker stable whatever the device locale, so
		// "3 PM" becomes "3 pm".
		return dateFormater.format( date ).toLowerCase( Locale.US );
	}

	/**
	 * Construct a view holder
	 *
	 * @param v    Container that holds the row views
	 * @param hex  Background color of the row
	 * @param idx  Index of this row in the list
	 */
	public HourRowView( View v, String hex, int idx )
	{
		super();

		this.index = idx;

		focusView = v;
		focusView.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				FragmentTransitions.wobble( v );
			}
		} );
		colorHex = hex;

		// The waveform view is handed to the base holder; this row layout is expected to contain
		// one.
		setWaveform( (MWRWaveformView)v.findViewById( R.id.waveview ) );

		// The initial background is set here so the row is colored before the first bind;
		// bindForecast sets it again on each bind.
		focusView.setBackgroundColor( Color.parseColor( hex ) );
		// The time id comes from the design support library's R class rather than the app's own R,
		// so the layout must use that id.
		timeView = (TextView)v.findViewById( android.support.design.R.id.time );
		tempView = (TextView)v.findViewById( R.id.temp );
		popView = (TextView)v.findViewById( R.id.hourPop );
		windView = (TextView)v.findViewById( R.id.windSpd );
		iconView = (ImageView)v.findViewById( R.id.wxImageView );
		endAlertView = (TextView)v.findViewById( R.id.endAlertTextView );
		endTimeView = (TextView)v.findViewById( R.id.endAlertTimeTextView );
		windDirView = (ImageView)v.findViewById( R.id.windDirImageView );
		// Tints the wind arrow white once; bindForecast only rotates it afterwards.
		windDirView.setColorFilter( Color.WHITE );
	}

	/**
	 * Bind a forecast to the view
	 *
	 * @param alert    Alert to highlight the row for, may be null
	 * @param forecast Hourly forecast
	 *
	 * @return Whether or not the row has been highlighted
	 */
	public boolean bindForecast( WDTAlert alert, HourlyForecast forecast )
	{
		boolean highlight = false;

		// Rows can be reused after hide(), so binding always makes the row visible again.
		focusView.setVisibility( View.VISIBLE );

		DateFormatter forecastFormat = new DateFormatter( "h a", forecast.getTime().getTimeZone() );
		String hourString = formatTime( forecast.getTime(), forecastFormat );

		timeView.setText( hourString );

		// The spoken description uses "..." as a separator; every setContentDescription call turns
		// each "..." into "." before use.
		description = hourString + "...";

		description += forecast.getWx() + "..." + WeatherForecastFeed.formatNumber( forecast.getTemp() )
		               + " degrees..";

		description += "Wind from the " + forecast.getWindDirectionName() + " at "
		               + WeatherForecastFeed.formatNumber( forecast.getWindSpeed() ) + " mph. ";

		tempView.setText( WeatherForecastFeed.formatNumber( forecast.getTemp() ) + "\u00B0" );
		popView.setText( WeatherForecastFeed.formatNumber( forecast.getPop() ) + "%" );
		windView.setText( WeatherForecastFeed.formatNumber( forecast.getWindSpeed() ) + " mph" );

		TypedArray icons = MWRApplication.getInstance().getResources()
				.obtainTypedArray( R.array.wx_cond_icons );
		// The icon code is used as an index into the wx_cond_icons array, so codes must match that
		// array's order; an index with no resource gives 0, which shows no image.
		int src = icons.getResourceId( Integer.valueOf( forecast.getIconCode() ), 0 );
		iconView.setImageResource( src );

		windDirView.setRotation( forecast.getWindDirDeg().floatValue() );

		// Hide any end alert label
		endAlertView.setVisibility( View.GONE );
		// The end labels and extended height are reset on every bind, because a reused row may
		// still carry them from a previous showAlertEnd, showEndText or showEndLabel.
		endTimeView.setVisibility( View.GONE );
		endAlertView.setText( "" );
		endTimeView.setText( "" );

		// Change height back to standard row
		focusView.getLayoutParams().height = MWRApplication.getInstance().getResources()
				.getDimensionPixelSize( R.dimen.rowHeight );

		boolean applyHex = true;

		if( alert != null )
		{
			// The row is highlighted only while the forecast hour is at or before the alert's
			// date, including the exact hour.
			if( forecast.getTime().isBefore( alert.getDate() ) || forecast.getTime()
					.equals( alert.getDate() ) )
			{
				// Set cell graphic for this alert
				int drawableId = AlertUtils.getAlertTypeRowColor( alert.getLevel(), index );

				focusView.setBackgroundResource( drawableId );

				// Skipping the hex color keeps it from overwriting the alert drawable set just
				// above.
				applyHex = false;
				highlight = true;
			}
		}

		if( applyHex )
		{
			focusView.setBackgroundColor( Color.parseColor( colorHex ) );
		}

		// The description is rebuilt from scratch on each bind; the showEnd methods append to it
		// afterwards, so they must be called after bindForecast.
		focusView.setContentDescription( description.replace( "...", "." ) );

		return highlight;
	}

	/**
	 * Show alert end labels
	 *
	 * @param alert  Alert to show
	 * @param timezone Time zone for the end time
	 */
	public void showAlertEnd( WDTAlert alert, TimeZone timezone )
	{
		focusView.getLayoutParams().height = MWRApplication.getInstance().getResources()
				.getDimensionPixelSize( R.dimen.rowExtendedHeight );

		endAlertView.setVisibility( View.VISIBLE );
		endTimeView.setVisibility( View.VISIBLE );

		endAlertView.setText( "End " + alert.getTitle() );

		//Set alert end time
		DateFormatter alertTimeFormat = new DateFormatter( "h:mm a", timezone );
		String alertTimeText = formatTime( alert.getDate(), alertTimeFormat );
		endTimeView.setText( alertTimeText );

		// Appends to the description built by bindForecast, so calling this twice repeats the
		// alert text.
		description += alert.getTitle() + " ends at " + alertTimeText;
		focusView.setContentDescription( description.replace( "...", "." ) );
	}

	/**
	 * Show end text string / END alerts
	 *
	 * @param text  Text string to show
	 */
	public void showEndText( String text, WDTDate endDate )
	{
		focusView.getLayoutParams().height = MWRApplication.getInstance().getResources()
				.getDimensionPixelSize( R.dimen.rowExtendedHeight );
		endAlertView.setVisibility( View.VISIBLE );
		endTimeView.setVisibility( View.VISIBLE );
		endAlertView.setText( text );

		//Set alert end time
		DateFormatter alertTimeFormat = new DateFormatter( "h:mm a", endDate.getTimeZone() );
		String alertTimeText = formatTime( endDate, alertTimeFormat );
		endTimeView.setText( alertTimeText );

		description += text + " at " + alertTimeText;
		focusView.setContentDescription( description.replace( "...", "." ) );
	}

	/**
	 * Show end text as a label
	 *
	 * @param text Text to show
	 */
	public void showEndLabel( String text )
	{
		focusView.getLayoutParams().height = MWRApplication.getInstance().getResources()
				.getDimensionPixelSize( R.dimen.rowExtendedHeight );

		endAlertView.setVisibility( View.VISIBLE );
		endTimeView.setVisibility( View.VISIBLE );

		endAlertView.setText( text );
		// The time label is fixed to midnight and does not depend on any date.
		endTimeView.setText( "12:00 am" );

		description += text;
		focusView.setContentDescription( description.replace( "...", "." ) );
	}

	/** Make this row disappear */
	public void hide()
	{
		// GONE also frees the row's space in the layout; bindForecast makes it visible again.
		focusView.setVisibility( View.GONE );
	}

	/** Whether or not this row is currently visible */
	public boolean isVisible()
	{
		return focusView.getVisibility() == View.VISIBLE;
	}
}
