package com.valteno.android.common.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A check box with a third state, "in progress": showProgress() puts a spinner in place of the box
 * until setChecked() gives the new state.
 */
public class WDTTriStateCheckBox extends FrameLayout {
	private CheckBox checkBox;
	private ProgressBar progressBar;

	/**
	 * This is the only constructor, so the view must be created with an AttributeSet, as inflation
	 * does.
	 */
	public WDTTriStateCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);

		checkBox = new CheckBox(context);
		// Not focusable, so focus stays with the row that holds this view.
		checkBox.setFocusable(false);
		addView(checkBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		progressBar = new ProgressBar(context);
		// Hidden at first, so a new view shows the plain box.
		progressBar.setVisibility(GONE);
		addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	/** Shows the box checked or unchecked, ending the progress state. */
	public void setChecked(boolean checked) {
		checkBox.setChecked(checked);
		progressBar.setVisibility(GONE);
		checkBox.setVisibility(VISIBLE);
	}

	public void showProgress() {
		// INVISIBLE rather than GONE, so the box keeps its space and the view keeps its size while
		// the spinner shows.
		checkBox.setVisibility(INVISIBLE);
		progressBar.setVisibility(VISIBLE);
	}

	/** Applies to the box too, so that a row holding this view gets the taps. */
	@Override
	public void setClickable(boolean clickable) {
		super.setClickable(clickable);
		checkBox.setClickable(clickable);
	}
}
