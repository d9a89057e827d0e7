/*
 * An abstract fragment base that plays a list of rows through SpeechPlayer, using a play button
 * and a loading ring that live in the activity's layout. onActivityCreated looks up those shared
 * views, attaches the play click listener and gives SpeechPlayer a listener: progress callbacks
 * fill the ring, and queue-finished clicks the play button. The click listener toggles. When
 * speaking, it stops playback, resets the ring and restores the idle icon. Otherwise it takes rows
 * from the activity's current nav-state fragment, installs rewind and fast-forward footer buttons
 * and starts the queue. Subclasses supply showFooter and getRows.
 */
package unnamed;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.valteno.android.common.prefs.WDTPrefs;
import com.valteno.android.strike.R;
import com.valteno.android.weatherradio.MWRMainActivity;
import com.valteno.android.weatherradio.SpeechPlayer;
import com.valteno.android.weatherradio.fragments.footer.MWRFooterToolbarFragment;
import com.valteno.android.weatherradio.fragments.footer.ToolbarButton;
import com.valteno.android.weatherradio.fragments.footer.ToolbarButtonList;
import com.valteno.android.weatherradio.gui.GuiColors;
import com.valteno.android.weatherradio.gui.MWRMapPlayLoadingButton;

import java.util.ArrayList;

/**
 * Fragment that currently controls audio playback
 *
 */
public abstract class AudioPlayerFragment extends BaseHeaderFragment
{
	/** Bottom toolbar */
	protected MWRFooterToolbarFragment footerFragment;

	/**
	 * Both button views are looked up in onActivityCreated, so any method that touches them needs
	 * that call to have run first.
	 */
	protected ImageView audioButton;
	protected MWRMapPlayLoadingButton loadingButton;

	/**
	 * Stays null if the activity layout has no such view, which is why showOverlay and hideOverlay
	 * check it.
	 */
	private View containerOuterView;
	private View containerView;

	/**
	 * Set only by markFooterPending and not cleared here, so once true every later
	 * onActivityCreated calls showFooter.
	 */
	private boolean footerPending = false;

	/** Whether or not to animate the audio button */
	private boolean animateAudioButton = true;

	/** Whether or not to show footer buttons */
	private boolean footerButtonsEnabled = true;

	/**
	 * Goes false in slideFooterOut; onHiddenChanged(false) slides the footer back and sets it true
	 * again.
	 */
	private boolean footerVisible = true;

	/**
	 * Lets onHiddenChanged(false) undo an overlay left by showOverlay.
	 */
	private boolean overlayShown = false;

	/**
	 * Play reads its rows from whichever fragment was registered here last, not necessarily from
	 * the fragment whose listener fired. The host activity must be an MWRMainActivity.
	 */
	protected void attachToActivity( AudioPlayerFragment frag )
	{
		(( MWRMainActivity )getActivity()).setNavState( frag );
	}

	/**
	 * Toggles audio playback of the current rows
	 */
	private View.OnClickListener playClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick( View v )
		{
			// The same listener serves as both play and stop, choosing by SpeechPlayer's current
			// state.
			if( SpeechPlayer.isSpeaking() )
			{
				SpeechPlayer.stopPlayback();
				// Posted rather than set directly so it runs on the UI thread after any onProgress
				// updates already queued, which would otherwise refill the ring after the reset.
				loadingButton.post( new Runnable()
				{
					@Override
					public void run()
					{
						loadingButton.setCurrentValue( 0 );
					}
				} );
				// Setting the image resource replaces the drawable, so the tint on the next line
				// must be reapplied after every swap.
				audioButton.setImageResource( R.drawable.layerlist_audio_play_button );
				BitmapUtils
						.tintDrawable( audioButton.getDrawable(), GuiColors.getPlayButtonColor(), R.id.playDrawable );
				( (MWRMainActivity)getActivity() ).getNavState().showFooter();
			}
			else
			{
				audioButton.setImageResource( R.drawable.layerlist_audio_play_button_pressed );
				BitmapUtils
						.tintDrawable( audioButton.getDrawable(), GuiColors.getPlayButtonColor(), R.id.playDrawable );

				MWRMainActivity activity = (MWRMainActivity)getActivity();
				if( activity != null )
				{
					AudioPlayerFragment frag = activity.getNavState();

					if( frag != null )
					{
						// If the nav-state fragment returns null rows, only the icon changes and
						// nothing is queued.
						ArrayList<BaseCardHolder> rows = frag.getRows();

						if( rows != null )
						{
							// Footer buttons are installed before the queue starts, so rewind and
							// fast-forward exist as soon as playback begins.
							setupFooterButtons();

							SpeechPlayer.startQueue( rows );
							AnalyticsTracker.getInstance()
									.sendEvent( "Action", "Play Audio", "FragmentName" );
						}
					}
				}
			}
		}
	};

	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );

		// The containers, footer, loading ring and play button belong to the activity, not this
		// fragment, so all fragments share them.
		containerOuterView = getActivity().findViewById( R.id.fragmentContainer2OuterView );
		containerView = getActivity().findViewById( R.id.fragmentContainer2 );
		footerFragment = ( MWRFooterToolbarFragment ) getFragmentManager().findFragmentById( R.id.footerFragment );

		loadingButton = (MWRMapPlayLoadingButton)getActivity()
				.findViewById( R.id.audio_play_button_loading_view );

		loadingButton.setRadiusAdjuster( 7 );
		loadingButton.setRingWidth( 8 );
		audioButton = (ImageView)getActivity().findViewById( R.id.audio_play_button );
		audioButton.setOnClickListener( playClickListener );
		SpeechPlayer.setListener( new SpeechPlayer.PlaybackListener()
		{
			@Override
			public void onQueueFinished()
			{
				// Switch to the main thread before touching the views
				ThreadUtils.runOnMainThread( new Runnable()
				{
					@Override
					public void run()
					{
						// Going through performClick reuses the toggle in playClickListener, so
						// the finished queue resets the button the same way a user tap would.
						audioButton.performClick();
					}
				} );
			}

			@Override
			public void onProgress( final int max, final int current )
			{
				// Progress may be reported off the UI thread, so the ring update is posted to the
				// view. For example, max 5 and current 2 set the ring to two of five.
				loadingButton.post( new Runnable()
				{
					@Override
					public void run()
					{
						loadingButton.setMaxValue( max );
						loadingButton.setCurrentValue( current );
					}
				} );
			}
		} );

		if( footerPending )
		{
			showFooter();
		}

		// Tints the drawable the layout set, so the button has the play color before the first
		// click.
		BitmapUtils
				.tintDrawable( audioButton.getDrawable(), GuiColors.getPlayButtonColor(), R.id.playDrawable );
	}

	@Override
	public void onHiddenChanged( boolean hidden )
	{
		super.onHiddenChanged(hidden);

		if(!hidden)
		{
			// Fragment is now on the screen
			attachToActivity(this);

			if( !footerVisible )
			{
				footerVisible = true;
				// Reverses the 200 px slide applied by slideFooterOut.
				footerFragment.getView().animate().translationY( 0 );
			}

			if( overlayShown )
			{
				hideOverlay();
			}

			showFooter();

			if( animateAudioButton )
			{
				audioButton.animate().translationY( 0 );
			}
		}

		// Stop any playback in progress
		if( SpeechPlayer.isSpeaking() )
		{
			// This check runs on both hide and show. Calling the listener takes its stop branch,
			// which stops speech, resets the ring and icon, and asks the nav-state fragment to
			// show its footer.
			this.playClickListener.onClick( audioButton );
		}

		SpeechPlayer.resetProgress();	// Reset playback progress
	}

	protected void showOverlay()
	{
		if( containerOuterView != null )
		{
			overlayShown = true;

			// The background resource is cleared first so the solid color replaces any drawable.
			containerOuterView.setBackgroundResource( 0 );
			containerOuterView.setBackgroundColor( ResourceUtils.getColor( R.color.barBackground ) );

			// While the overlay is up, any touch pops every back-stack entry (null name with
			// POP_BACK_STACK_INCLUSIVE) and consumes the event.
			containerOuterView.setOnTouchListener( new View.OnTouchListener()
			{
				@Override
				public boolean onTouch( View v, MotionEvent event )
				{
					getFragmentManager().popBackStack( null, FragmentManager.POP_BACK_STACK_INCLUSIVE );
					return true;
				}
			} );
		}
	}

	protected void hideOverlay()
	{
		if( containerOuterView != null )
		{
			containerOuterView.setBackgroundResource( 0 );

			overlayShown = false;
			// Returning false lets touches on the container go on to normal handling again.
			containerOuterView.setOnTouchListener( new View.OnTouchListener()
			{
				@Override
				public boolean onTouch( View v, MotionEvent event )
				{
					return false;
				}
			} );
		}
	}

	protected void slideFooterOut()
	{
		footerVisible = false;
		// Moves the footer 200 px down; the audio button follows it so they leave together.
		footerFragment.getView().animate().translationY( 200 );

		slideButtonOut();
	}

	protected void slideButtonOut()
	{
		audioButton.animate().translationY( 200 );
	}

	/**
	 * Must be called before onActivityCreated runs to take effect there.
	 */
	protected void markFooterPending()
	{
		footerPending = true;
	}

	/** Disables animation for the audio button */
	protected void disableButtonAnimation()
	{
		// After this, onHiddenChanged no longer brings the button back; slideButtonOut still moves
		// it.
		animateAudioButton = false;
	}

	public void setupFooterButtons()
	{
		if( footerButtonsEnabled )
		{
			ToolbarButton fastForwardButton =
				new ToolbarButton(
					R.drawable.footer_button_fast_forward,
					new View.OnClickListener()
					{
						@Override
						public void onClick( View v )
						{
							SpeechPlayer.next();
						}
					},
					ToolbarButton.Side.RIGHT,
			    getResources().getString( R.string.playAudioNextButtonContentDesc ) );
			ToolbarButton rewindButton =
				new ToolbarButton(
					R.drawable.footer_button_audio_rewind,
					new View.OnClickListener()
					{
						@Override
						public void onClick( View v )
						{
							SpeechPlayer.previous();
						}
					},
					ToolbarButton.Side.LEFT,
			    getResources().getString( R.string.playAudioNextButtonContentDesc ) );
			// Fast-forward is placed on the right and rewind on the left by their Side values; the
			// list only groups them for the footer.
			ToolbarButtonList buttonList = new ToolbarButtonList( ToolbarButtonList.Mode.LEFTRIGHT );

			buttonList.add( fastForwardButton );
			buttonList.add( rewindButton );

			footerFragment.showButtons( buttonList );
		}
	}

	protected void drawShareImage( Canvas canvas, Paint paint )
	{
		// Watermark screenshot
		Bitmap screen =
			( ( BitmapDrawable )getResources().getDrawable( R.drawable.share_weather_radio ) )
				.getBitmap();

		// Centers the watermark horizontally, then shifts it by the footer's x and puts its top at
		// the footer's y. For example, canvas 1080 and bitmap 400 give 540 − 200 = 340, plus a
		// footer x of 0.
		canvas.drawBitmap(
												screen,
												( canvas.getWidth()/2-screen.getWidth()/2 )
												+ footerFragment.getView().getX(),
												footerFragment.getView().getY(),
												paint
										 );
	}

	protected void shareScreenshot()
	{
		// Drawing on a canvas over the captured bitmap bakes the watermark into the image that is
		// shared.
		Bitmap screenshot = BitmapUtils.getViewBitmap( ViewUtils.getContentView( getActivity() ) );
		Canvas canvas = new Canvas( screenshot );
		Paint paint = new Paint();

		drawShareImage( canvas, paint );

		BitmapUtils.shareBitmap( getActivity(), screenshot, "Weather Radio screenshot", null );

		AnalyticsTracker.getInstance().sendEvent( "Action", "Share", "FragmentName" );
	}

	/**
	 * Read-modify-write of one JSON object stored under "restoreData". A name already present is
	 * overwritten by JsonObject.add, and a missing object is created empty.
	 */
	protected void saveRestoreData( String name, JsonElement alert )
	{
		// Get the JSON object if there is one
		JsonObject jsonObject = WDTPrefs.jsonObjectForKey( "restoreData" );

		if( jsonObject == null )
		{
			jsonObject = new JsonObject();
		}

		// Save the alert in the JSON object
		jsonObject.add( name, alert );

		// The whole object is written back, so every saved entry shares this one key.
		WDTPrefs.setJsonObject( jsonObject, "restoreData" );
		WDTPrefs.apply();
	}

	/**
	 * Does nothing if no object is stored; a name that is absent still causes a rewrite.
	 */
	protected void removeRestoreData( String name )
	{
		// Get the JSON object if there is one
		JsonObject jsonObject = WDTPrefs.jsonObjectForKey( "restoreData" );

		if( jsonObject != null )
		{
			// Remove the alert from the JSON object
			jsonObject.remove( name );

			WDTPrefs.setJsonObject( jsonObject, "restoreData" );
			WDTPrefs.apply();
		}
	}

	/**
	 * Called on the nav-state fragment when playback stops, on becoming visible, and from
	 * onActivityCreated when a footer is pending.
	 */
	public abstract void showFooter();

	/**
	 * May return null; play then queues nothing.
	 */
	public abstract ArrayList<BaseCardHolder> getRows();
}
