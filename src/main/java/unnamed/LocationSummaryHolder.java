/*
 * Drives a header row that has a title, an optional subtitle and icon, a background and an
 * optional alert badge, for several screens. Each show method gathers its title, subtitle, color
 * and alert data, mostly from the selected location, and passes them to updateViews, which applies
 * the shared display rules. The badge exists only after initAlertBadge; until then the show
 * methods pass a count of 0 and skip the badge description.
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

public class LocationSummaryHolder {
    private ImageView subtitleIcon;
    public View itemView;
    public TextView titleView;
    public TextView subtitleView;

    /**
     * Null until initAlertBadge is called.
     */
    private AlertBadgeView alertBadge;

    public LocationSummaryHolder( View itemView ){
        this.itemView = itemView;
        titleView = (TextView)itemView.findViewById( R.id.titleTextView);
        subtitleView = (TextView)itemView.findViewById( R.id.subtitleTextView );
        subtitleIcon = (ImageView)itemView.findViewById( R.id.subtitleIcon );
    }

    public void initAlertBadge( View.OnClickListener clickListener ){
        alertBadge = new AlertBadgeView( itemView.findViewById( R.id.alertBadge ), clickListener );
    }

    /**
     * Stops the level animation only; it does not change the badge container's visibility.
     */
    public void hideAlertBadge(){
        if( alertBadge!=null )
            alertBadge.stopAnimation();
    }

    /**
     * Does nothing when no location is selected. An empty alert summary hides the subtitle line.
     */
    public void showCurrentLocation(){
        WDTLocation location = LocationManager2.getInstance().getSelectedLocation();
        if( location!=null ){
            int count = AlertUtils.getAlertCount(location);
            int bgColor = AlertUtils.getRowColor(location, null, -1);
            String summary = AlertUtils.getAlertSummary(location, null );
            boolean isLightning = AlertUtils.isLightning( location );
            updateViews(location.getName(), summary, 0, bgColor, alertBadge==null ? 0 : count, isLightning);
        }
    }

    /**
     * The title is the forecast day name for the date, or empty when the feed or that day is
     * missing.
     */
    public void showDate( WDTDate date ){
        WDTLocation location = LocationManager2.getInstance().getSelectedLocation();
        if( location!=null ) {

            String dateString = "";
            int count = AlertUtils.getAlertCount(location);
            int bgColor = AlertUtils.getRowColor(location, null, -1);
            String summary = AlertUtils.getAlertSummary(location, date );
            WeatherForecastFeed feed = location.getMegafeedSource();
            if( feed!=null ) {
                DailyForecast dailyForecast = feed.findDaily(date);
                if( dailyForecast!=null ){
                    dateString = dailyForecast.getDayName();
                }
            }

            if( alertBadge!=null ){
                // For a count of 3 this reads "<summary> plus 2 other in effect for <name>"; a
                // count of 1 adds nothing, and a count of 0 yields "plus -1 other".
                String alertDescription = new StringBuilder().append( summary )
                        .append( count==1 ? "" : " plus " + (count-1) + " other" )
                        .append( " in effect for " ).append( location.getName() ).toString();
                alertBadge.setDescription( alertDescription );
            }
            boolean isLightning = AlertUtils.isLightning( location );
            updateViews(dateString,summary,0,bgColor,alertBadge==null ? 0 : count, isLightning);
        }
    }

    /**
     * Passes a badge count of 0 and no lightning, so an existing badge is hidden while an alert is
     * shown. The background comes from the alert's level, with -1 as the position.
     */
    public void showAlert( WDTAlert alert ){
        WDTLocation location = LocationManager2.getInstance().getSelectedLocation();
        if( location!=null ){
            DateFormatter formatter = new DateFormatter( "M/d/yyyy h:mm a z" );
            String dateString = formatter.format(alert.getDate());
            updateViews( alert.getTitle(), String.format("until %s", dateString), 0, AlertUtils.getAlertTypeRowColor( alert.getLevel(), -1), 0, false);
        }
    }

    public void showAlertsSummary(){
        WDTLocation location = LocationManager2.getInstance().getSelectedLocation();
        if( location!=null ){
            String title = "Alerts for " + location.getName();
            int bgColor = AlertUtils.getRowColor(location, null, -1);
            int count = AlertUtils.getAlertCount(location);
            boolean isLightning = AlertUtils.isLightning( location );
            updateViews(title, "", 0, bgColor, alertBadge==null ? 0 : count, isLightning);
        }
    }

    public void showTitle( String title ){
        // A bgColor of 0 gives the default cell color and hides the badge.
        updateViews( title, "", 0, 0, 0, false);
    }

    public void showLightningText(String title ){
        // Shows the lightning icon in the subtitle, with the default background and no badge.
        updateViews( title, ResourceUtils.getString(R.string.lightningSubtitle), com.valteno.android.common.R.drawable.wdt_map_lightning_bolt, 0, 0, false );
    }

    public void showLocationName(){
        WDTLocation location = LocationManager2.getInstance().getSelectedLocation();
        updateViews( location.getName(), "", 0, AlertUtils.getStripedRowColor(-1), 0, false );
    }

    public void showTitleAndSubtitle( String title, String subtitle ){
        updateViews( title, subtitle, 0, 0, 0, false );
    }
    
    /**
     * The rules: an empty subtitle is hidden; an iconId of 0 clears and hides the icon; a bgColor
     * of 0 gives the default cell color; a nonzero bgColor is replaced by the striped color when
     * there is lightning. For example, showCurrentLocation with lightning gets the striped color,
     * not the location's color.
     */
    private void updateViews( String title, String subtitle, int iconId, int bgColor, int alertCount, boolean isLightning ){
        titleView.setText( title );
        if( subtitle.equals( "" )){
            subtitleView.setVisibility( View.GONE );
        }
        else{
            subtitleView.setVisibility( View.VISIBLE );
            subtitleView.setText( subtitle );
        }

        if( iconId!=0 ){
            subtitleIcon.setVisibility( View.VISIBLE );
            subtitleIcon.setImageResource( iconId );
        } else{
            subtitleIcon.setImageResource( 0 );
            subtitleIcon.setVisibility( View.GONE );
        }

        if( bgColor!=0 ){
            if( isLightning ){
                itemView.setBackgroundResource(AlertUtils.getStripedRowColor(-1));
            }
            else{
                itemView.setBackgroundResource(bgColor);
            }
        } else{
            itemView.setBackgroundColor( itemView.getResources().getColor( R.color.defaultCellColor ) );
        }

        // Runs even for a count of 0, which is how AlertBadgeView.setCount hides the badge.
        if( alertBadge!=null ){
            alertBadge.setCount( alertCount, isLightning);
        }
    }
}
