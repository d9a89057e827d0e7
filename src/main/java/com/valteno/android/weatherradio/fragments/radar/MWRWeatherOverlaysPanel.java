/*
 * A collapsible panel around the overlays list: toggle animates it open and shut, and a tap on a
 * list row collapses it and reports the chosen product id to an OverlayChangedListener. productId
 * is kept across calls so the checked row can be restored when the list is found on attach or
 * rebuilt by updateAlerts.
 */
package com.valteno.android.weatherradio.fragments.radar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.valteno.android.strike.R;

import java.util.HashSet;
import java.util.LinkedHashMap;

public class MWRWeatherOverlaysPanel extends LinearLayout implements AdapterView.OnItemClickListener {
	
	MWRWeatherOverlaysListView overlaysList;
	private boolean expanded = false;
	private OverlayChangedListener overlayListener = null;
	/**
	 * Last chosen or assigned product id, in the same form as the "id" values in the list's
	 * product maps.
	 */
	String productId = null;

	public MWRWeatherOverlaysPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The list is looked up only once the panel is attached, so before that setProductId only
		// stores the id and updateAlerts does nothing.
		this.overlaysList = (MWRWeatherOverlaysListView) this.findViewById( R.id.weatherOverlaysList );
		this.overlaysList.setOnItemClickListener(this);
		// Start without any alert overlays.
		this.overlaysList.reloadOverlays(null);
		if( this.productId != null ) {
			this.overlaysList.setCheckedItem(this.productId);
		}
	}
	
	/**
	 * Before attach the id is only stored, and onAttachedToWindow applies it.
	 */
	public void setProductId( String productId ) {
		this.productId = productId;
		if( this.overlaysList != null ) {
			this.overlaysList.setCheckedItem(this.productId);
		}
	}
	
	public void updateAlerts( HashSet<String> activeProductIds ) {
		if( this.overlaysList != null ) {
			this.overlaysList.reloadOverlays(activeProductIds);
			// The rebuild replaces the adapter, so the stored product is checked again on the new
			// rows.
			if( this.productId != null ) {
				this.overlaysList.setCheckedItem(this.productId);
			}
		}
	}
	
	public void setOnOverlayChangedListener( OverlayChangedListener listener ) {
		this.overlayListener = listener;
	}
	
	public boolean isExpanded() {
		return this.expanded;
	}
	
	/**
	 * Expanding makes the view visible as the scale-up starts; collapsing sets GONE only after the
	 * scale-down ends, so the panel stays visible while it shrinks.
	 */
	public void toggle() {
		this.expanded = !this.expanded;
		
		if( this.expanded ) {
			animate().scaleX(1).scaleY(1).alpha(1).setInterpolator(new OvershootInterpolator()).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					setVisibility(View.VISIBLE);
				}
			});
		} else {
			animate().scaleX(0).scaleY(0).alpha(0).setInterpolator(new AnticipateInterpolator()).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					setVisibility(View.GONE);
				}
			});
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		this.toggle();		
		
		if( this.overlayListener != null ) {
			// Every tap collapses the panel, but the id is stored and reported only when a
			// listener is set. Example: with two active alerts, headers sit at 0, 2 and 5; tapping
			// position 4 counts 2 headers and reads product index 2, the second alert.
			int headerCount = this.overlaysList.countSectionHeaders(position);

		    @SuppressWarnings("unchecked")
			LinkedHashMap<String, String> overlayProduct =
		    	(LinkedHashMap<String, String>) this.overlaysList.getOverlayProducts().get( position - headerCount );
		    this.productId = overlayProduct.get("id" );
		    this.overlayListener.onOverlayChanged( this.productId );
		}
	}

	/**
	 * Called with the tapped row's "id"; for alert rows it keeps the "alertType:" prefix.
	 */
	public interface OverlayChangedListener {
		public void onOverlayChanged( String productId );
	}
}
