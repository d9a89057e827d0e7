/*
 * Fragment that inflates a shared support-text layout, sets the header subtitle, and fills its
 * text view from a bundled text asset, which then scrolls inside the view.
 */
package com.valteno.android.strike;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import unnamed.AssetFiles;
import unnamed.BaseHeaderFragment;

/**
 * Show lightning safety rule text.
 */
public class MWRLightningSafetyFragment extends BaseHeaderFragment {

	@Override
	protected void setupViews() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_support_text, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		super.setHeaderSubtitle("Lightning Safety");

		// getView() only returns the layout after onCreateView has inflated it, so the text is
		// looked up and filled here rather than in onCreateView.
		TextView textView = (TextView) getView().findViewById(R.id.textView);

		AssetFiles.setAssetText("text/lightning_safety.txt", textView);
		// The scrolling movement method lets the TextView itself scroll long text without a
		// surrounding ScrollView.
		textView.setMovementMethod(new ScrollingMovementMethod());

	}
}
