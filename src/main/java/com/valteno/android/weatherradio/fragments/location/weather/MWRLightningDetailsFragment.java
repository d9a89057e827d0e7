/*
 * Shows a lightning status line for the selected location. A timer reruns lightningText every
 * second while the panel is visible. lightningText either asks a stale feed to refresh or rewrites
 * the label from the feed's lightning flag and last strike time. getRows reads the header title
 * and that label back as cards, and the footer's share button sends the last strike time.
 */
package com.valteno.android.weatherradio.fragments.location.weather;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.dates.DateFormatter;
import com.valteno.android.common.location.LocationManager2;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.weatherradio.R;
import com.valteno.android.weatherradio.fragments.footer.ToolbarButton;
import com.valteno.android.weatherradio.fragments.footer.ToolbarButtonList;

import java.util.ArrayList;

import unnamed.BaseCardHolder;
import unnamed.LightningFeed;
import unnamed.LocationObservingFragment;
import unnamed.PopupInfoView;
import unnamed.ResourceUtils;
import unnamed.StationTimer;

public class MWRLightningDetailsFragment extends LocationObservingFragment {
    
    private TextView lightningText;
    
    private StationTimer timer;
    /**
     * One second, the timer period used while the panel is shown.
     */
    private static long updateInterval = WDTDate.MILLIS_PER_SECOND;
    private Runnable updateRunnable = new Runnable() {

	@Override
	public void run() {
	    lightningText();
	}
	
    };

    @Override
    protected void prepareViews() {
	// Titles the panel with the selected location's name before adding the footer.
	super.setLightningTitle(LocationManager2.getInstance().getSelectedLocation().getName());
	showFooter();
    }

    /**
     * Adds a share button to the footer.
     */
    @Override
    public void showFooter() {
	View.OnClickListener shareListener = new View.OnClickListener() {
	    @Override
	    public void onClick(View view) {
		String appName = WDTBaseApplication.getInstance().getAppName();
		String subject = String.format( "Lightning from %s", appName );

		DateFormatter df = new DateFormatter( "M/d/yyyy h:mm a z" );
		LightningFeed lDat = LocationManager2.getInstance().getSelectedLocation().getLightningSource();
		String body = null;
		// The body is built only when the feed has a last strike time; otherwise saveRadarSnapshot
		// gets a null body.
		if( lDat != null && lDat.getLastStrikeTime() != null ) {
		    body = String.format( "%s shows lightning in my area %s", 
			    appName, df.format( lDat.getLastStrikeTime() ) );
		}

		saveRadarSnapshot(subject, body);
	    }
	};

	ToolbarButton shareButton = new ToolbarButton( com.valteno.android.weatherradio.R.drawable.footer_button_share, shareListener, ToolbarButton.Side.RIGHT,
		getResources().getString(com.valteno.android.strike.R.string.buttonShareContentDesc) );

	ToolbarButtonList buttonList = new ToolbarButtonList( ToolbarButtonList.Mode.LEFTRIGHT );
	buttonList.add( shareButton ); // will show up on the right

	footerFragment.showButtons( buttonList );
    }

    @Override
    public ArrayList<BaseCardHolder> getRows() {
	ArrayList<BaseCardHolder> rowList = new ArrayList<BaseCardHolder>();
	// The cards read back the text already on screen, so they match whatever the last update
	// wrote.
	rowList.add(new BaseCardHolder(headerBar.titleView.getText().toString() ) );
	rowList.add(new BaseCardHolder(lightningText.getText().toString() ) );

	return rowList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View view = inflater.inflate(com.valteno.android.strike.R.layout.fragment_lightning_details, container, false);

	// Taps on the filler view go to fillerClickListener, which is read at click time rather than
	// when this listener is set.
	view.findViewById(com.valteno.android.strike.R.id.fillerView).setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		fillerClickListener.onClick(v);
	    }
	});

	lightningText = (TextView) view.findViewById(com.valteno.android.strike.R.id.lightningDetailsTextView);

	return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
	super.onHiddenChanged(hidden);

	if (!hidden) {
	    updateSelectedLocation();
	    // The label is rebuilt every second while shown; the timer is cancelled on hide (or when
	    // the view goes) so no updates run while hidden.
	    timer = new StationTimer(updateRunnable, updateInterval, 0L, true);
	} else if( timer != null ) {
	    timer.cancel();
	    timer = null;
	}
    }

    @Override
    public void onDestroyView() {
	super.onDestroyView();
	// A panel whose view goes while it is shown gets no hide, so its timer is cancelled here.
	if( timer != null ) {
	    timer.cancel();
	    timer = null;
	}
    }

    @Override
    protected void setupViews() {}

    @Override
    protected void updateViews() {
	lightningText();
    }

    private void lightningText() {
	LocationManager2 lm = LocationManager2.getInstance();
	WDTLocation loc = lm.getSelectedLocation();
	LightningFeed lightning = loc.getLightningSource();

	// Data older than a minute triggers a refresh and leaves the label as it was; the label is
	// rewritten on a later tick once the feed is no longer older than a minute.
	if( lightning.getLastUpdated().isOlderThan(WDTDate.MILLIS_PER_MINUTE) ) {
	    lightning.refresh(true);
	} else {
	    boolean lightningFlag = lightning != null && lightning.getLightning();

	    WDTDate lastStrikeTime = lightning.getLastStrikeTime();

	    // Default case...
	    String lightningStr = ResourceUtils.getString(com.valteno.android.strike.R.string.lightningDetected);

	    // There are three outcomes. A set flag with a strike time gives "Lightning detected: "
	    // followed by toRelativeString, a clear flag gives the all-clear text, and a set flag
	    // without a time keeps the default detected text.
	    if( lightningFlag && lastStrikeTime != null ) {
		String relativeStrikeTime = lastStrikeTime.toRelativeString();
		
		lightningStr = String.format("Lightning detected: %s", relativeStrikeTime);
	    } else if( !lightningFlag ) {
		lightningStr = ResourceUtils.getString(com.valteno.android.strike.R.string.lightningAllClear);
	    }

	    lightningText.setText(lightningStr);
	    // Any open popup is hidden after each rewrite, so with the timer this can happen once a
	    // second while the data is fresh.
	    PopupInfoView.hideCurrentPopup();
	}
    }
}
