/*
 * One footer toolbar button: it holds its icons, click listener, side and enabled flag, and builds
 * its view when asked. createView must run before triggerClick, startLoading, updateProgress,
 * showSelected or reset, because those methods use the views it creates. showSelected moves the
 * state to SELECTED and startLoading moves it to LOADING. reset returns a non-NORMAL button to
 * NORMAL and performs a click on its container.
 */
package com.valteno.android.weatherradio.fragments.footer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valteno.android.strike.R;
import com.valteno.android.weatherradio.application.MWRApplication;
import com.valteno.android.weatherradio.gui.MWRMapPlayLoadingButton;

import unnamed.AndroidVersionUtils;
import unnamed.ResourceUtils;

public class ToolbarButton
{
	public static enum Side
	{
		LEFT, RIGHT, NA
	}

	public static enum State
	{
		NORMAL, LOADING, SELECTED
	}

	/**
	 * A selectedImageRes of 0 means no selected icon, so showSelected keeps the normal image.
	 */
	private int normalImageRes;
	private int selectedImageRes;

	private View.OnClickListener clickListener;
	public Side side;

	private boolean enabled;

	/**
	 * These view fields are replaced on each createView call, so later calls act only on the most
	 * recently built view.
	 */
	private MWRMapPlayLoadingButton loadingButton;
	private ImageView icon;
	private View container;
	private String contentDescription;

	private State state;

	private int iconColor;

	public ToolbarButton(int normalImageRes, View.OnClickListener clickListener, Side side, String contentDescription)
	{
		this.normalImageRes = normalImageRes;
		this.selectedImageRes = 0;
		this.state = State.NORMAL;

		this.clickListener = clickListener;
		this.side = side;

		this.contentDescription = contentDescription;
		this.enabled = true;

		// The icon color is read once here and applied to every view built later.
		this.iconColor = ResourceUtils.getColor(R.color.toolbarButtonColor);
	}

	public ToolbarButton(int normalImageRes, int selectedImageRes, View.OnClickListener clickListener, Side side, String contentDescription)
	{
		this.normalImageRes = normalImageRes;
		this.selectedImageRes = selectedImageRes;
		this.state = State.NORMAL;

		this.clickListener = clickListener;
		this.side = side;

		this.contentDescription = contentDescription;
		this.enabled = true;
        this.iconColor = ResourceUtils.getColor(R.color.toolbarButtonColor);
	}

	public View createView()
	{
		Context applicationContext = MWRApplication.getInstance().getApplicationContext();

		LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// Weight 1 pairs with the toolbar's weight sum, which equals the number of buttons, to
		// share the width equally.
		containerLayoutParams.weight = 1f;

		RelativeLayout container = new RelativeLayout(applicationContext);
		container.setLayoutParams(containerLayoutParams);

		RelativeLayout.LayoutParams containerRelativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		loadingButton = new MWRMapPlayLoadingButton(applicationContext);
		loadingButton.setLayoutParams(containerRelativeLayoutParams);
		// Hidden until startLoading shows it.
		loadingButton.setVisibility(View.INVISIBLE);

		icon = new ImageView(applicationContext);

		icon.setColorFilter(iconColor);
		icon.setImageResource(normalImageRes);
		icon.setBackgroundResource(com.valteno.android.weatherradio.R.drawable.statelist_button_bg);
		icon.setOnClickListener(clickListener);
		icon.setContentDescription(contentDescription);
		icon.setLayoutParams(containerRelativeLayoutParams);

		container.addView(icon);
		// Added after the icon, so the loading indicator draws on top of it.
		container.addView(loadingButton);

		this.container = container;
		// Applies an enabled flag that may have been set before any view existed.
		setEnabled(enabled);
		return container;
	}

	public void triggerClick()
	{
		container.performClick();
	}

	public void startLoading(int max)
	{
		// Switches to the selected icon first; the SELECTED state it sets is then overwritten with
		// LOADING below.
		showSelected();
		loadingButton.setMaxValue(max);
		loadingButton.setVisibility(View.VISIBLE);
		state = State.LOADING;
	}

	public void updateProgress(int index)
	{
		// The indicator shows one more than the index, and reaching the max index resets it to 0.
		// For example, with max 5, indexes 0 to 4 show 1 to 5, and index 5 shows 0.
		loadingButton.setCurrentValue(index+1);
		if (index == loadingButton.getMaxValue())
		{
			loadingButton.setCurrentValue(0);
		}
	}

	public void showSelected()
	{
		if (selectedImageRes != 0)
		{
			icon.setImageResource(selectedImageRes);
		}
		state = State.SELECTED;
	}

	public void reset()
	{
		// Acts only when the state is not NORMAL, so a second reset in a row does not click again.
		if (state != State.NORMAL)
		{
			loadingButton.setCurrentValue(0);
			icon.setImageResource(normalImageRes);
			state = State.NORMAL;
			triggerClick();
		}
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;

		// Before createView, only the flag is stored; createView applies it through its own call.
		if (container != null)
		{
			container.setEnabled(enabled);

			if (icon != null)
			{
				// A disabled icon is drawn at alpha 64 out of 255, about a quarter of full
				// opacity.
				int alpha = (this.enabled) ? 255 : 64;
	            AndroidVersionUtils.setImageAlphaCompat(icon, alpha);
			}
		}
	}

}
