/*
 * Binds one forecast day to a list row. The row shows the day name, the precipitation chance, the
 * low and high, a weather icon and a plus icon when the day has time periods. Its background is
 * the given color unless an alert covers the day. The constructor sets up the views and the click
 * listener once. bindDailyForecast can run again for each day shown: it rebuilds the spoken
 * description from scratch and tags the row with the holder, so the click listener can find which
 * day was tapped.
 */
package unnamed;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.feeds.datamodel.locationalert.WDTAlert;
import com.valteno.android.strike.R;
import com.valteno.android.weatherradio.application.MWRApplication;
import com.valteno.android.weatherradio.waveform.MWRWaveformView;

public class DailyForecastHolder extends BaseCardHolder {
    public TextView dayOfWeekText;
    public TextView minTempText;
    public TextView maxTempText;
    public TextView popText;
    public ImageView weatherIcon;
    public int position;
    public WDTDate date;
    View plusIcon;

    /**
     * A string for Color.parseColor, such as "#336699". A string it cannot parse throws
     * IllegalArgumentException.
     */
    public String color;

    public DailyForecastHolder( View view, int position, View.OnClickListener onClickListener, String color ){
        this.position = position;
        focusView = view;
        focusView.setOnClickListener( onClickListener );
        super.setWaveform( (MWRWaveformView) view.findViewById(R.id.waveview) );

        this.color = color;
        focusView.setBackgroundColor( Color.parseColor(this.color) );

        plusIcon = focusView.findViewById( R.id.plus );
        ((ImageView)plusIcon).setColorFilter( Color.WHITE );
        dayOfWeekText = (TextView)view.findViewById( R.id.dayOfWeek );
        popText = (TextView)view.findViewById( R.id.dayPop );
        minTempText = (TextView)view.findViewById( R.id.minTemp );
        maxTempText = (TextView)view.findViewById( R.id.maxTemp );
        weatherIcon = (ImageView)view.findViewById( R.id.wxImageView );
    }

    public void bindDailyForecast( DailyForecast dailyForecast, WDTAlert alert ){
        date = dailyForecast.getDate();
        focusView.setTag(this);
        dayOfWeekText.setText(dailyForecast.getDayName());
        // Starts the description over, so repeated binds do not pile up text.
        description = dailyForecast.getDayName() + " ... ";
        description += dailyForecast.getWx() + " ... ";
        popText.setText( WeatherForecastFeed.formatNumber(dailyForecast.getPop()) + "%");
        // getMinTemp and getMaxTemp give the temperatures in the chosen units.
        minTempText.setText( dailyForecast.getMinTemp() + "\u00B0");
        maxTempText.setText( dailyForecast.getMaxTemp() + "\u00B0" );
        description += String.format("High of %s degrees%sLow of %s degrees%s",
                dailyForecast.getMaxTemp(),
                " ... ",
                dailyForecast.getMinTemp(),
                " ... "
        );

        // intValue truncates, so a chance below 1, such as 0.6, reads as "no chance" in the
        // description while the pop text still shows the formatted number.
        boolean hasPrecip = dailyForecast.getPop().intValue()>0;
        String popText = hasPrecip ? WeatherForecastFeed.formatNumber( dailyForecast.getPop()) + "%" : "no";
        description += String.format("with %s chance of precipitation", popText);

        boolean hasTimePeriods = dailyForecast.getPeriods()!=null && dailyForecast.getPeriods().size()>0;
        // INVISIBLE keeps the icon's layout space, where GONE would remove it.
        plusIcon.setVisibility( hasTimePeriods ? View.VISIBLE : View.INVISIBLE );

        MWRApplication app = (MWRApplication) MWRApplication.getInstance();
        TypedArray icons = app.getResources().obtainTypedArray( R.array.wx_cond_icons);
        // The icon code string is parsed as an index into the wx_cond_icons array. An index with
        // no resource gives 0. A code that is not a number throws NumberFormatException.
        weatherIcon.setImageResource( icons.getResourceId(Integer.valueOf(dailyForecast.getIconCode()), 0));

        boolean setWxColor = true;
        // Days before the alert's date take the alert's level color. Later days, or a day with no
        // alert, get the row's own color back, which also resets a reused row that last showed an
        // alerted day.
        if( alert!=null && dailyForecast.getDate().isBefore(alert.getDate())){
            int alertColor = AlertUtils.getAlertTypeRowColor(alert.getLevel(), position);
            focusView.setBackgroundResource( alertColor );
            setWxColor = false;
        }
        if( setWxColor ) {
            focusView.setBackgroundColor( Color.parseColor( color ));
        }
        focusView.setContentDescription( description.replace( "...", ".") );
    }
}
