/*
 * Shows a privacy policy screen by inflating a shared text layout, setting the header title,
 * loading a bundled text asset into its TextView and letting that view scroll its own text.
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

public class MWRPrivacyPolicyFragment extends BaseHeaderFragment  {

  /*----------------------------------------------------------------------------
   ; public methods
   ;---------------------------------------------------------------------------*/

  @Override
  public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    // Passing false means the container only supplies layout parameters and the view is not
    // attached here; the fragment machinery attaches the returned view itself.
    return inflater.inflate(R.layout.fragment_support_text, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    super.setHeaderTitle("Privacy Policy");

    // getView() returns the view built in onCreateView, which has already run by the time
    // onActivityCreated is called.
    TextView text = (TextView)getView().findViewById(R.id.textView);
    AssetFiles.setAssetText("text/privacy.txt", text);
    // ScrollingMovementMethod lets the TextView scroll long text itself in response to drags.
    text.setMovementMethod(new ScrollingMovementMethod());
  }

    @Override
    protected void setupViews() {
    }
}
