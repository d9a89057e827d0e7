/*
 * An abstract fragment base that wraps an optional header bar view in a LocationSummaryHolder and
 * forwards header text, date and alert changes to it. setupViews runs from onCreate, before the
 * fragment's view exists. The holder is made in onActivityCreated only when the layout has a
 * headerBar view. Hiding the fragment hides the alert badge. The header setters use headerBar
 * without a null check, so they need a layout with the header and must run after
 * onActivityCreated. The active flag starts true, and only deactivate changes it.
 */
package unnamed;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.feeds.datamodel.locationalert.WDTAlert;
import com.valteno.android.strike.R;

public abstract class BaseHeaderFragment extends Fragment
{
	/** Header bar holder */
	protected LocationSummaryHolder headerBar;

	private boolean active = true;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setupViews();
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );

		// Initialize base views
		View headerView = getView().findViewById( R.id.headerBar );
		if( headerView != null )
		{
			headerBar = new LocationSummaryHolder( headerView );
		}
	}

	@Override
	public void onHiddenChanged( boolean hidden )
	{
		super.onHiddenChanged( hidden );

		if( hidden && headerBar != null )
		{
			headerBar.hideAlertBadge();
		}
	}

	/**
	 * Do view initialization
	 */
	protected abstract void setupViews();

	/** Set a header title text */
	protected void setHeaderTitle( String title )
	{
		headerBar.showTitle( title );
	}

	/** Set a header title text with the lightning subtitle and bolt */
	protected void setLightningTitle( String title )
	{
		headerBar.showLightningText( title );
	}

	protected void resetHeader()
	{
		headerBar.showLocationName();
	}

	protected void showHeaderItems()
	{
		headerBar.showCurrentLocation();
	}

	protected void setHeaderDate( WDTDate date )
	{
		headerBar.showDate( date );
	}

	protected void setHeaderAlert( WDTAlert alert )
	{
		headerBar.showAlert( alert );
	}

	protected void clearHeaderAlert()
	{
		headerBar.showAlertsSummary();
	}

	protected void setHeaderSubtitle( String subtitle )
	{
		headerBar.showTitle( subtitle );
	}

	/** Set the header text */
	protected void setHeaderText( String text, String subtitle )
	{
		headerBar.showTitleAndSubtitle( text, subtitle );
	}

	/** Deactivate this fragment */
	public void deactivate()
	{
		active = false;
	}

	/** Whether or not this fragment is active */
	protected boolean isActive()
	{
		return active;
	}
}
