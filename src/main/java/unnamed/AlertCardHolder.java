/*
 * Fills one list row's title, subtitle, spoken description and background, from either an alert or
 * a lightning time. The row view is tagged with the holder so click handlers can get it back. Both
 * constructors bind the same views and hand the row's waveform to BaseCardHolder. updateLightning
 * later refreshes only the relative-time text of a row.
 */
package unnamed;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valteno.android.common.dates.DateFormatter;
import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.feeds.datamodel.locationalert.WDTAlert;
import com.valteno.android.strike.R;
import com.valteno.android.weatherradio.waveform.MWRWaveformView;

public class AlertCardHolder extends BaseCardHolder {
    private View itemView;
    public WDTAlert alert;
    /**
     * Row index, passed to the row-color helpers.
     */
    public int position;
    private ImageView badgeImage;
    private TextView titleText;
    private TextView subtitleText;

    public AlertCardHolder( View itemView, int position, WDTAlert alert ){
        this.position = position;
        this.itemView = itemView;
        this.alert = alert;

        bindViews();
        super.setWaveform((MWRWaveformView) (itemView.findViewById(R.id.waveview)));

        DateFormatter formatter = new DateFormatter( "M/d/yyyy h:mm a z" );
        // An alert with an empty title is shown by its code instead.
        String titleString = alert.getTitle().equals("") ? alert.getCode() : alert.getTitle();
        // The subtitle and the description format the same date through two different calls:
        // formatter.format(date) for the subtitle and date.format(formatter) for the description.
        String timeString = formatter.format(alert.getDate());
        String dateString = alert.getDate().format(formatter);
        titleText.setText( titleString );
        subtitleText.setText( String.format("until %s", timeString));
        description = String.format( "%s in effect until %s", titleString, dateString );
        itemView.setBackgroundResource( AlertUtils.getAlertTypeRowColor(alert.getLevel(), position));
        itemView.setTag( this );
    }

    public AlertCardHolder( View itemView, int position, WDTDate lightningDate ){
        this.position = position;
        this.itemView = itemView;

        bindViews();
        super.setWaveform((MWRWaveformView) (itemView.findViewById(R.id.waveview)));

        titleText.setText( "Lightning Detected" );
        subtitleText.setText( lightningDate.toRelativeString() );
        description = "Lightning Detected " + lightningDate.toRelativeString();
        // Lightning rows are striped by position and do not use an alert level color.
        itemView.setBackgroundResource( AlertUtils.getStripedRowColor(position) );
        itemView.setTag( this );
    }

    private void bindViews(){
        titleText = (TextView)itemView.findViewById(android.support.design.R.id.alertTitle);
        subtitleText = (TextView)itemView.findViewById(R.id.alertSubtitle);
        badgeImage = (ImageView)itemView.findViewById(R.id.alertBadgeImageView);
        // Tints the badge icon white, as AlertBadgeView does.
        badgeImage.setColorFilter(Color.WHITE);
    }

    /**
     * Changes only the subtitle and the description; the title and background stay as the
     * constructor set them.
     */
    public void updateLightning( WDTDate lightningDate ){
        String dateString = lightningDate.toRelativeString();
        subtitleText.setText( dateString );
        description = String.format("Lightning Detected %s", dateString );
    }

}
