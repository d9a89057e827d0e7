/*
 * Binds one location's current conditions and alert state to a list row and keeps it current by
 * observing the WDTLocation. The constructor wires click, long-click and badge listeners that pass
 * the row root to the caller's listeners, then registers the observer and renders once. MEGAFEED,
 * LIGHTNING and ALERT updates re-run updateDisplay, which builds the visible text, the badge and a
 * spoken description, and picks the background. Callers must call unregisterObserver when
 * finished, or the location keeps this row referenced.
 */
package unnamed;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.valteno.android.common.feeds.datamodel.locationalert.WDTAlert;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.strike.R;
import com.valteno.android.weatherradio.application.MWRApplication;
import com.valteno.android.weatherradio.waveform.MWRWaveformView;

import java.util.Observable;
import java.util.Observer;

/**
 * Row view showing a location's current weather and alerts
 *
 */
public class LocationRowView extends BaseCardHolder
{
	/** ID of the list row corresponding to this row holder */
	private int locationId;

	/** Location */
	private WDTLocation location;

	/** Location descriptive text view */
	private TextView descView;

	/** Temperature text view */
	private TextView tempView;

	/** Weather icon view */
	private ImageView weatherImageView;

	/** Location name text view */
	private TextView nameView;

	/** Current location indicator image view */
	private ImageView indicatorView;

	/** View that contains the current weather data */
	private View weatherView;

	/** Progress bar view */
	private View progressBar;

	/** Alert badge */
	private AlertBadgeView alertBadge;

	/**
	 * Null until setColorHex; while null and no alert color applies, updateDisplay leaves the
	 * background alone.
	 */
	private String backgroundColorHex = null;

	/** Whether weather data has been loaded */
	boolean dataReady = false;

	/**
	 * The color is applied at once only when there is no badge or its container is GONE; otherwise
	 * it is stored for the next updateDisplay. Color.parseColor throws on a malformed string.
	 */
	public void setColorHex( String hex )
	{
		backgroundColorHex = hex;

		boolean badgeHidden = ( alertBadge == null || alertBadge.container.getVisibility() == View.GONE );
		if( badgeHidden )
		{
			focusView.setBackgroundColor( Color.parseColor( backgroundColorHex ) );
		}
	}

	/**
	 * Listener for locations
	 */
	private Observer locationObserver = new Observer()
	{
		@Override
		public void update( Observable observable, Object data )
		{
			// Notifications must carry an UpdateType: a null switch value throws, and other types
			// are ignored.
			WDTLocation.UpdateType updateType = (WDTLocation.UpdateType)data;
			switch( updateType )
			{
				case MEGAFEED:
				case LIGHTNING:
				case ALERT:
					updateDisplay();
					break;
			}
		}
	};

	/**
	 * Set up the row views and tag the root view to make it easily accessible via its id later
	 *
	 * @param v Root view for this row
	 */
	public LocationRowView( final WDTLocation location, int locationId, final View v, final OnClickListener clickListener, final OnClickListener alertListener
	                        , final OnLongClickListener longClickListener )
	{
		super();

		this.location = location;

		this.locationId = locationId;
		focusView = v;
		// The id and tag let the row holder be found again from its root view by location id.
		focusView.setId( locationId );
		focusView.setTag( this );

		MWRWaveformView wv = (MWRWaveformView)v.findViewById( R.id.waveview );
		if( wv != null )
		{
			super.setWaveform( wv );
		}

		weatherView = v.findViewById( R.id.locationWeatherView );

		if( weatherView != null )
		{
			weatherView.setOnClickListener( new OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					// Clicks pass through only once weather data has loaded, or when the row has
					// no location; the listener gets focusView, not the tapped view.
					if( dataReady || location == null )
					{
						clickListener.onClick( focusView );
					}
				}
			} );

			if( longClickListener != null )
			{
				weatherView.setOnLongClickListener( new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick( View v )
					{
						// The long click is always consumed, even when it is ignored because data
						// is not ready.
						if( dataReady )
						{
							longClickListener.onLongClick( focusView );
						}

						return true;
					}
				} );
			}
		}

		progressBar = v.findViewById( R.id.locationDataProgressBar );
		nameView = (TextView)v.findViewById( R.id.locationName );
		descView = (TextView)v.findViewById( R.id.locationDesc );
		tempView = (TextView)v.findViewById( R.id.locationTemperature );
		weatherImageView = (ImageView)v.findViewById( R.id.locationWeatherImageView );
		indicatorView = (ImageView)v.findViewById( R.id.currentLocationIndicator );

		// The alert badge is optional in the layout.
		if( v.findViewById( R.id.alertBadge ) != null )
		{
			// alertListener must be non-null when the layout includes a badge.
			alertBadge = new AlertBadgeView( v.findViewById( R.id.alertBadge ), new OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					alertListener.onClick( focusView );
				}
			} );
		}

		// The observer is registered before the first render, so updates after construction are
		// not missed.
		registerObserver();
		updateDisplay();
	}

	/** Register a location observer to listen for updates */
	private void registerObserver()
	{
		if( location != null )
		{
			location.addObserver( locationObserver );

			SubscriptionSync.getInstance().applyLocationSettings( location );
		}
	}

	/**
	 * @return WDT location tied to this view
	 */
	public WDTLocation getLocation()
	{
		return location;
	}

	public void unregisterObserver()
	{
		if( location != null )
		{
			location.deleteObserver( locationObserver );
		}
	}

	public void setLocation( WDTLocation newLocation )
	{
		if( newLocation != null )
		{
			// Detaching from the old location first stops it from redrawing this row. A null
			// newLocation is ignored and the old one kept.
			unregisterObserver();

			this.location = newLocation;
			registerObserver();

			nameView.setText( location.getName() );
			description = this.location.getName() + "...";
			updateDisplay();
		}
	}

	public void updateDisplay()
	{
		if( location != null )
		{
			nameView.setText( location.getName() );
			description = location.getName() + "...";

			int alertCount = AlertUtils.getAlertCount( location );
			boolean hasLightning = AlertUtils.isLightning( location );
			// Lightning counts as one extra item, so two alerts plus lightning give 3.
			int totalCount = alertCount + ( hasLightning ? 1 : 0 );

			WeatherForecastFeed megafeed = location.getMegafeedSource();
			String tempString = "";
			String weatherString = null;

			// Without current conditions the progress bar stays up, dataReady stays false and
			// tempString stays empty.
			if( megafeed != null && megafeed.getCurrent() != null )
			{
				Number temp = megafeed.getCurrent().temperature;

				tempString = WeatherForecastFeed.formatNumber( temp ) + "\u00B0";
				tempView.setText( tempString );
				// The temperature moves into the alert text in descView, so the separate field is
				// hidden.
				if( totalCount > 0 )
				{
					tempView.setVisibility( View.GONE );
				}
				else
				{
					tempView.setVisibility( View.VISIBLE );
				}

				tempView.setContentDescription( tempString + " for " + location.getName() );

				TypedArray weatherImages = MWRApplication.getInstance().getResources()
						.obtainTypedArray( R.array.wx_cond_icons );
				// The icon code indexes wx_cond_icons, falling back to 0 when that slot has no
				// resource.
				int weatherImageResource = weatherImages.getResourceId( Integer.valueOf( megafeed.getCurrent().getIconCode() ), 0 );

				weatherImageView.setImageResource( weatherImageResource );

				description += "The temperature is " + tempString + " ...";
				// Compares whole parts only: 72.4 and 72.9 both give 72, so no feels-like is
				// spoken.
				if( megafeed.getCurrent().apparentTemp.intValue() != megafeed.getCurrent().temperature.intValue() )
				{
					description += "Feels like "
					               + WeatherForecastFeed.formatNumber( megafeed.getCurrent().apparentTemp )
					               + " degrees...";
				}
				weatherString = megafeed.getCurrent().weather;
				description += weatherString + "...";

				progressBar.setVisibility( View.GONE );
				// Once true it is not reset here, so clicks stay enabled from then on.
				dataReady = true;
			}

			String alertText = "";

			if( totalCount > 0 )
			{
				WDTAlert alert = AlertUtils.getTopAlert( location );
				// Lightning takes precedence over the top alert's title. With one alert plus
				// lightning this shows "72° Lightning + 1 other".
				weatherString = tempString + " " + ( hasLightning ? "Lightning" : alert.getTitle() );
				description += ( hasLightning ? "Lightning occurred" : alert.getTitle() + " in effect..." );

				if( totalCount == 2 )
				{
					weatherString += " + " + ( totalCount - 1 ) + " other";
					description += " + " + ( totalCount - 1 ) + " other";
				}
				else if( totalCount > 2 )
				{
					weatherString += " + " + ( totalCount - 1 ) + " others";
					description += " + " + ( totalCount - 1 ) + " others";
				}

				// Badge text, for example "Lightning plus 1 other in effect for Home" when
				// totalCount is 2.
				alertText = ( hasLightning ? "Lightning" : alert.getTitle() )
				            + ( totalCount == 1 ? "" : " plus " + ( totalCount - 1 ) + " other" )
				            +
				            " in effect for " + location.getName();
			}

			//First, check for an alert
			int rowColor = AlertUtils.getRowColor( location, null, locationId );

			// An alert color returned by AlertUtils always wins over the stored hex color.
			if( rowColor != R.color.defaultCellColor )
			{
				focusView.setBackgroundResource( rowColor );
			}
			else if( backgroundColorHex != null )
			{
				focusView.setBackgroundColor( Color.parseColor( backgroundColorHex ) );
			}

			// Mark this location with an alert badge, where the layout has one; lightning is flagged
			// separately from the count
			hasLightning = AlertUtils.isLightning( location );
			// The badge gets the alert count without lightning and shows lightning through its own
			// flag.
			if( alertBadge != null )
			{
				alertBadge.setCount( alertCount, hasLightning );

				alertBadge.setDescription( alertText );
			}

			descView.setText( weatherString );
			// Each "..." separator becomes "." for the spoken description.
			weatherView.setContentDescription( description.replace( "...", "." ) );
		}
	}

	public void showIndicator()
	{
		// Nothing in this class hides the indicator again.
		indicatorView.setVisibility( View.VISIBLE );
	}

}
