/*
 * Media screen that fills contentLayout with one of three layouts: a row per configured station, a
 * single row for a live or web station, or a row per clip from a station's RSS feed. A caller
 * picks the layout with setStations or setStation before the activity is created, and
 * onActivityCreated then sets the header, footer and rows. RSS clips arrive through an Observer
 * and are drawn once, whichever comes last of the feed update and view creation. Tapping a row
 * either opens that station or hands a clip URL to a video player.
 */
package unnamed;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valteno.android.common.location.LocationManager2;
import com.valteno.android.strike.R;
import com.valteno.android.weatherradio.application.MWRApplication;
import com.valteno.android.weatherradio.fragments.footer.ToolbarButton;
import com.valteno.android.weatherradio.fragments.footer.ToolbarButton.Side;
import com.valteno.android.weatherradio.fragments.footer.ToolbarButtonList;
import com.valteno.android.weatherradio.fragments.footer.ToolbarButtonList.Mode;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class MediaFragment extends AudioPlayerFragment
{
	private ToolbarButtonList footer = null;
	private enum ViewMode { StationVideoList, StationLiveVideo, StationList, NONE };
	/**
	 * NONE is the starting value and leaves contentLayout empty when neither setter has been
	 * called.
	 */
	private ViewMode viewMode = ViewMode.NONE;
	
	// List of stations
	ArrayList<StationInfo> stations;
	
	// Individual station 
	StationInfo station;
	
	ArrayList<VideoClip> videos = null;
	private boolean videosShown = false;
	
	/**
	 * Runs on each feed notification and keeps the newest clip list, but draws it only the first
	 * time. If the update arrives before onCreateView, showVideoList does nothing and videosShown
	 * stays false, so onActivityCreated draws the list instead.
	 */
	private Observer videosObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			videos = (ArrayList<VideoClip>) data;
			if (!videosShown) {
				showVideoList();
			}
		}};
		
	// Media Video Card layout
	LinearLayout contentLayout;
	
	@Override
	protected void setupViews() {
		super.disableButtonAnimation();
	}

	// ------------------------------------------
	// Toolbar
	// ------------------------------------------
	ToolbarButton twitterButton;
	ToolbarButton shareButton;
	ToolbarButton facebookButton;
	
	@Override
	public void showFooter() {
		// The footer is built once and reused. The Twitter and Facebook buttons appear only for a
		// single station, on either side of Share, so a station list shows Share alone.
		if (footer == null) {
			shareButton = new ToolbarButton(R.drawable.footer_button_share, shareClickListener, Side.NA, getResources().getString(R.string.buttonShareContentDesc));
			if (station != null) {
				twitterButton = new ToolbarButton(R.drawable.footer_button_twitter, twitterClickListener, Side.NA, getResources().getString(R.string.buttonMediaTwitterContentDesc));
				facebookButton = new ToolbarButton(R.drawable.footer_button_facebook, facebookClickListener, Side.NA, getResources().getString(R.string.buttonMediaFacebookContentDesc));
			}
			
	     	footer = new ToolbarButtonList(Mode.SINGLE);
	     	if (station != null) footer.add(twitterButton);
	     	footer.add(shareButton);
	     	if (station != null) footer.add(facebookButton);
		}
		footerFragment.showButtons(footer);
	}
	
	// Footer Button Listeners
	OnClickListener twitterClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the station's mobile Twitter page only when a non-empty handle is set;
			// otherwise the tap does nothing.
			if ((station != null) && (station.twitter != null) && (!station.twitter.equals(""))) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://mobile.twitter.com/" + station.twitter));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				v.getContext().startActivity(intent);
			}
		}};
		
	OnClickListener facebookClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Follows the same rule as the Twitter button, using the station's Facebook name.
			if ((station != null) && (station.facebook != null) && (!station.facebook.equals(""))) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://m.facebook.com/" + station.facebook));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				v.getContext().startActivity(intent);
			}
		}};
		
	OnClickListener shareClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			shareScreenshot();
		}};
		
	@Override
	public ArrayList<BaseCardHolder> getRows() {
		// No rows are supplied here; the media rows are built directly into contentLayout instead.
		return null;
	}
		
	// --------------------------------------------------------------------------
	// Layout
	// --------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View inflatedView = inflater.inflate(R.layout.fragment_media_view, container, false);

		contentLayout = (LinearLayout)inflatedView.findViewById(R.id.contentLayoutMediaRows);
				
		return inflatedView;
	}		

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// A selected location must exist. With a station titled "News 5" at a location named
		// "Springfield", the subtitle reads "News 5 Media for Springfield".
		String title = "Media for " + LocationManager2.getInstance().getSelectedLocation().getName();
		String subtitle = (station!= null) ? station.title + " " + title : title;	
		setHeaderSubtitle(subtitle);
		showFooter();
		// The media screen has no rows to read aloud, so the play button leaves the footer's
		// middle to the Share button (its animation back in is disabled in setupViews).
		slideButtonOut();
		
		// viewMode was set by setStations or setStation. For an RSS station the list is drawn here
		// only if clips arrived before the view existed.
		switch (viewMode) {
			case StationVideoList:
				if ((!videosShown) && (videos != null)) {
					showVideoList();
				}
				break;
				
			case StationLiveVideo:
				showLiveVideo();
				break;
				
			case StationList:
				showStationList();
				break;

			default:
				break;
		}
	}
	
	// --------------------------------------------------------------------------
	// Set the current station(s)
	// --------------------------------------------------------------------------
	public void setStations(ArrayList<StationInfo> stations) {
		this.stations = stations;
		station = null;
		viewMode = ViewMode.StationList;
	}
	
	/**
	 * station must be non-null. RSS stations also register the observer and ask the feed to
	 * refresh, so clips can arrive later. WEB stations share the live layout, and any other type
	 * leaves viewMode as it was.
	 */
	public void setStation(StationInfo station) {
		this.station = station;
		stations = null;
		if (this.station.type == StationInfo.StationType.LIVE) {
			viewMode = ViewMode.StationLiveVideo;
		} else if (this.station.type == StationInfo.StationType.RSS) {
			viewMode = ViewMode.StationVideoList;
			this.station.rssFeed.addObserver(videosObserver);
			this.station.rssFeed.refresh(false);
		} else if (this.station.type == StationInfo.StationType.WEB) {
			viewMode = ViewMode.StationLiveVideo;
		}
	}
	
	/**
	 * Needs stations set and contentLayout created; each station gets a row with no clip.
	 */
	private void showStationList() {
		for (StationInfo station: stations) {
			View row = createRow(station, null);
			contentLayout.addView(row);
		}
	}
	
	private void showLiveVideo() {
		if (contentLayout != null) {
			contentLayout.removeAllViews();
			View row = createRow(station, null);
			contentLayout.addView(row);
		}
	}
	
	/**
	 * Needs both the view and the clips. It clears the layout, builds one row per clip for the
	 * current station, and sets videosShown.
	 */
	private void showVideoList() {
		if ((contentLayout != null) && (videos != null)) {
			videosShown = true;
			contentLayout.removeAllViews();
			for (VideoClip video : videos) {
				View row = createRow(station, video);
				contentLayout.addView(row);
			}
		}
	}
	
	/**
	 * The row is inflated without a parent and returned for the caller to add. The holder is not
	 * stored here; videoClickListener later reads it back from the clicked view's tag.
	 */
	private View createRow(StationInfo station, VideoClip video) {
		// Get layout inflater
		LayoutInflater inflater = (LayoutInflater) MWRApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Create the card 
		View row = inflater.inflate(R.layout.listitem_media_video, null);
		// Create row holder and set CardView tag
		@SuppressWarnings("unused")
		MediaCardHolder rowcard = new MediaCardHolder(row, station, video, videoClickListener);
		
		// Associate row (Views) with station layout
		return row;
	}
	
	// Video Button Listeners (call back to current fragment)
	OnClickListener videoClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// A card with no link opens a new MediaFragment for that card's station in the update
			// container, hiding this one on the back stack. A card with a link sends the URL as
			// video/mp4 to whichever app handles it.
			MediaCardHolder mcard = (MediaCardHolder) v.getTag();
			if ((mcard.linkUrl == null) || (mcard.linkUrl.equals(""))) {
				MediaFragment mediaFragment = new MediaFragment();
				mediaFragment.setStation(mcard.station);

				// Open new fragment and stash old fragment
				ArrayList<Fragment> newFragments = new ArrayList<Fragment>(); newFragments.add(mediaFragment);
				ArrayList<Fragment> oldFragments = new ArrayList<Fragment>(); oldFragments.add(MediaFragment.this);

				FragmentTransitions.swapUpdateFragments(MediaFragment.this.getActivity().getFragmentManager(), newFragments, oldFragments);
			} else {
		        Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setDataAndType(Uri.parse(mcard.linkUrl), "video/mp4");
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        v.getContext().startActivity(intent);
			}
		}};
}
