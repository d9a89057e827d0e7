/*
 * Shows the bundled terms text in a scrolling TextView under the header subtitle "Terms &
 * Conditions". onCreateView only inflates the layout, and onActivityCreated, once getView() is
 * available, has AssetFiles.setAssetText put the contents of text/terms.txt into the view.
 */
package com.valteno.android.weatherradio.fragments.settings;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valteno.android.strike.R;

import unnamed.AssetFiles;
import unnamed.BaseHeaderFragment;

public class TermsConditionsFragment extends BaseHeaderFragment {

  public TermsConditionsFragment() {
  }


  /**
   * Setup listeners and additional views.
   */
  @Override
  protected void setupViews() {
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_support_text, container, false);

    return v;
  }


  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    super.setHeaderSubtitle("Terms & Conditions");

    View v = getView();
    TextView textView = (TextView) v.findViewById(R.id.textView);
    String filename = "text/terms.txt";
    AssetFiles.setAssetText(filename, textView);
    // ScrollingMovementMethod lets the TextView scroll its own content when the text is longer
    // than the view.
    textView.setMovementMethod(new ScrollingMovementMethod());
  }
}
