/*
 * Binds the current-conditions card to the selected location's latest observation; the card has a
 * summary part and a details part, each with its own waveform. The constructor looks up every view
 * once and builds an AlertBadgeView. updateCurrentConditions reads the location and its feed,
 * fills the texts, gives both parts the location's row color, updates the badge and builds two
 * spoken texts. The description uses "..." as a pause marker, which becomes "." in the content
 * descriptions. lastObservation keeps the full observation text, which getLastObservation returns.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valteno.android.common.dates.DateFormatter;
import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.feeds.datamodel.locationalert.WDTAlert;
import com.valteno.android.common.location.LocationManager2;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.strike.R;
import com.valteno.android.weatherradio.waveform.MWRWaveformView;

public class CurrentConditionsHolder extends BaseCardHolder {

    public View summaryView;
    public View summaryContent;
    public View detailsView;
    public View detailsContent;
    public MWRWaveformView waveviewSummary;
    public MWRWaveformView waveviewDetails;
    public TextView tempText;
    public TextView feelsLikeText;
    public TextView wxText;
    public TextView humidityText;
    public TextView dewPointText;
    public ImageView wxImage;
    public TextView windText;
    public TextView windGustText;
    public TextView visibilityText;
    public TextView sunriseText;
    public TextView sunsetText;
    public TextView pressureText;
    public ImageView pressureTrendImage;
    public TextView lastObsTimeText;
    public AlertBadgeView alertBadge;

    /**
     * Empty until the first update that finds a location and a feed.
     */
    private String lastObservation = "";

    public CurrentConditionsHolder( View view, View.OnClickListener alertClickListener ){
        // focusView is the view that BaseCardHolder.refreshWaveform asks the scroll view to show.
        this.focusView = view;

        summaryView = view.findViewById( R.id.currentCondSummaryView);
        summaryContent = view.findViewById( R.id.currentCondSummaryContentView );
        detailsView = view.findViewById( R.id.currentCondDetailsView);
        detailsContent = view.findViewById(R.id.currentCondDetailsContentView);
        // The waveforms are looked up inside their own content views; the texts are looked up in
        // the whole card.
        waveviewSummary = (MWRWaveformView)summaryContent.findViewById(R.id.waveviewSummary);
        waveviewDetails = (MWRWaveformView)detailsContent.findViewById(R.id.waveviewDetails);

        feelsLikeText = (TextView)view.findViewById(R.id.currentConditionFeelsLike);
        tempText = (TextView)view.findViewById(R.id.currentConditionTemp);
        wxText = (TextView)view.findViewById(R.id.currentConditionWxText);
        humidityText = (TextView)view.findViewById(R.id.humidityTextView);
        dewPointText = (TextView)view.findViewById(R.id.dewPointTextView);
        pressureText = (TextView)view.findViewById(R.id.pressureTextView);
        windText = (TextView)view.findViewById(R.id.windTextView);
        windGustText = (TextView)view.findViewById(R.id.windGustTextView);
        sunriseText = (TextView)view.findViewById(R.id.sunriseTextView);
        sunsetText = (TextView)view.findViewById(R.id.sunsetTextView);
        visibilityText = (TextView)view.findViewById(R.id.visibilityTextView);
        lastObsTimeText = (TextView)view.findViewById(R.id.lastObsTime );
        wxImage = (ImageView)view.findViewById(R.id.wxImageView);
        pressureTrendImage = (ImageView)view.findViewById(R.id.pressureTrendImage);

        alertBadge = new AlertBadgeView( view.findViewById(R.id.alertBadge), alertClickListener );
    }

    public MWRWaveformView getWaveformSummary(){
        return waveviewSummary;
    }

    public String getLastObservation(){
        return lastObservation;
    }

    public MWRWaveformView getWaveformDetails(){
        return waveviewDetails;
    }

    /**
     * Without a selected location or feed, it returns and leaves every view as it was.
     */
    public void updateCurrentConditions(){
        WDTLocation location = LocationManager2.getInstance().getSelectedLocation();
        if( location!=null && location.getMegafeedSource()!=null ){
            WeatherForecastFeed forecast = location.getMegafeedSource();
            Observation current = forecast.getCurrent();
            description = current.weather + "... The temperature is " + WeatherForecastFeed.formatNumber(current.temperature) + " ...";
            // Compared as whole numbers: 71.4 and 71.9 both give 71, so no feels-like part is
            // added.
            if( current.temperature.intValue()!=current.apparentTemp.intValue() ) {
                description += " feels like " + WeatherForecastFeed.formatNumber(current.apparentTemp) + "...";
            }

            // The same background resource goes on both parts, so they match.
            int bgColor = AlertUtils.getRowColor(location, null, -1);
            summaryContent.setBackgroundResource(bgColor);
            detailsContent.setBackgroundResource(bgColor);

            String alertSummary = "";
            int alertCount = AlertUtils.getAlertCount(location);
            if (alertCount > 0) {
                WDTAlert alert = AlertUtils.getTopAlert(location);
                description += alert.getTitle() + " in effect";
                // With 3 alerts this reads "<title> plus 2 other in effect for <name>"; with 1
                // alert the "plus" part is left out. With no alerts the summary stays empty.
                alertSummary = alert.getTitle() + (alertCount == 1 ? "" : " plus " + (alertCount-1) + " other") + " in effect for " + location.getName();
            }
            alertBadge.setDescription(alertSummary);
            boolean isLightning = AlertUtils.isLightning(location);
            // The badge can show with no alerts when there is lightning.
            alertBadge.setCount(alertCount, isLightning);

            WDTDate obsTime = new WDTDate(current.getObsTime());
            // This formatter is reused below for the sunrise and sunset times.
            DateFormatter formatter = new DateFormatter("h:mm a");
            String obsTimeString = String.format("Observed at %s", formatter.format(obsTime));
            lastObsTimeText.setText(obsTimeString);

            tempText.setText(WeatherForecastFeed.formatNumber(current.temperature) + "\u00B0");
            wxText.setText(current.getWeather());
            feelsLikeText.setText("Feels like " + WeatherForecastFeed.formatNumber(current.getApparentTemp()) + "\u00B0");
            humidityText.setText(WeatherForecastFeed.formatNumber(current.humidity) + "%");
            pressureText.setText(WeatherForecastFeed.formatNumber(current.pressure, "%.2f") + " in");
            visibilityText.setText(WeatherForecastFeed.formatNumber(current.visibilityMiles) + " mi");
            windText.setText(current.getWindText());
            windGustText.setText(WeatherForecastFeed.formatNumber(current.gust) + " mph");

            // A feed without a sunrise or sunset time shows the "--" placeholder for it.
            WDTDate sunriseDate = current.sunriseTime != null ? new WDTDate( current.sunriseTime ) : null;
            WDTDate sunsetDate = current.sunsetTime != null ? new WDTDate( current.sunsetTime ) : null;
            String sunriseString = sunriseDate != null ? String.format(formatter.format(sunriseDate)) : "--";
            String sunsetString = sunsetDate != null ? String.format(formatter.format(sunsetDate)) : "--";
            sunriseText.setText(sunriseString);
            sunsetText.setText(sunsetString);

            dewPointText.setText(WeatherForecastFeed.formatNumber(current.dewPoint) + "\u00B0");

            // Stored before the content descriptions are set, because the details part reads this
            // full text.
            lastObservation = current.describeAll();

            // The location name comes first, then the description with each "..." turned into ".";
            // the screen reader therefore pauses where the text has a pause marker.
            summaryContent.setContentDescription(location.getName() + ". " + description.replace("...", "."));
            detailsContent.setContentDescription(lastObservation.replace("...", "."));
        }
    }
}
