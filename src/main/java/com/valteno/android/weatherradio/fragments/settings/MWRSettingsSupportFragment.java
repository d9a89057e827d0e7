/*
 * Support screen that lists contact and legal entries from the "support" array of the bundled
 * settings plist, each row tinted from a color gradient. A tap is dispatched on the row's
 * displayed title: Email builds a send intent whose subject carries the app name and version and
 * whose body carries diagnostic text, the web and social titles open a URL built from the row's
 * description, and the three legal titles swap in their own fragment while keeping this one as the
 * secondary fragment. The list view is captured in onCreateView and filled in onActivityCreated,
 * so populateList depends on onCreateView having run.
 */
package com.valteno.android.weatherradio.fragments.settings;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.location.LocationManager2;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.pushlib.PushManager2;
import com.valteno.android.strike.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import unnamed.AppConfig;
import unnamed.AssetFiles;
import unnamed.BaseHeaderFragment;
import unnamed.ColorGradient;
import unnamed.FragmentTransitions;
import unnamed.LocationProviderUtils;
import unnamed.PrefsHelper;

public class MWRSettingsSupportFragment extends BaseHeaderFragment implements AdapterView.OnItemClickListener {

  /**
   * Set in onCreateView; populateList and onActivityCreated read it, so they need the view to
   * exist first.
   */
  private ListView listView;


  public MWRSettingsSupportFragment() {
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
    View v = inflater.inflate(R.layout.fragment_settings, container, false);

    listView = (ListView) v.findViewById(android.R.id.list);

    return v;
  }


  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    super.setHeaderSubtitle("Support");

    listView.setItemsCanFocus(false);
    // A zero divider height removes the gaps between rows, so the colored backgrounds of adjacent
    // rows touch.
    listView.setDividerHeight(0);

    populateList(getActivity());
  }


  // 
  // Add data
  //

  public void populateList(Context context) {
    String file = "plist/settings.plist";
    LinkedHashMap<String, Object> map = AssetFiles.readXmlMap(file);
    // The plist must hold a "support" array of dictionaries, each supplying title, desc and link
    // strings.
    ArrayList<LinkedHashMap<String, Object>> items = (ArrayList<LinkedHashMap<String, Object>>) map.get("support");

    ArrayList<SupportItem> supportItems = new ArrayList<SupportItem>();
    int i = 0;
    // One color is requested per item and consumed in list order through colors[i++], so the first
    // item gets the first gradient color, the second item the second, and so on.
    String[] colors = ColorGradient.createColorGradient(items.size());
    for (LinkedHashMap<String, Object> item : items) {
      String title = (String) item.get("title");
      String desc = (String) item.get("desc");
      String link = (String) item.get("link");
      supportItems.add(new SupportItem(title, desc, link, colors[i++]));
    }

    // Every row uses listitem_settings, and this fragment receives the clicks through onItemClick.
    SupportAdapter adapter = new SupportAdapter(context, R.layout.listitem_settings, supportItems);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);
  }


  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The text is read back from the clicked row's views rather than from the adapter item, so a
    // title must match one of the literals below exactly; any other title does nothing.
    final TextView titleView = (TextView) view.findViewById(android.support.design.R.id.title);
    final TextView descriptionView = (TextView) view.findViewById(R.id.description);
    final String title = titleView.getText().toString();
    final String description = descriptionView.getText().toString();
    Intent intent = null;
    if (title.equals("Email")) {
      // For the Email row the description text is used as the single recipient address.
      String[] recipients = new String[] {description};
      intent = new Intent(Intent.ACTION_SEND);
      // For example, app name Radio, version 2.1 and code 15 give the subject "Android Radio
      // Support 2.1 (15)".
      intent.putExtra(Intent.EXTRA_SUBJECT, String.format("Android %s Support %s (%d)",
        AppConfig.getInstance().getAppName(),
        AppConfig.getInstance().getVersionName(), AppConfig.getInstance().getVersionCode()));
      intent.putExtra(Intent.EXTRA_EMAIL, recipients);
      intent.setType("plain/text");
      intent.putExtra(Intent.EXTRA_TEXT, buildDiagnosticInfo());
      startActivity(intent);
      // Email is started just above without the reorder flag, and intent is cleared so the shared
      // launch at the end does not start it a second time.
      intent = null;
    }
    else if (title.equals("Web")) {
      intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse("http://" + description));
    }
    else if (title.equals("Twitter")) {
      intent = new Intent(Intent.ACTION_VIEW);
      // For Twitter, Facebook and YouTube the description is an account name appended to that
      // site's base URL.
      intent.setData(Uri.parse("http://twitter.com/" + description));
    }
    else if (title.equals("Facebook")) {
      intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse("http://www.facebook.com/" + description));
    }
    else if (title.equals("YouTube")) {
      intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse("http://m.youtube.com/user/" + description));
    }
    else if (title.equals("Terms & Conditions")) {
        // The legal entries switch fragments inside the app and leave intent null, so nothing is
        // launched below.
        showFragment(new TermsConditionsFragment());
    }
    else if (title.equals("Privacy Policy")) {
        showFragment(new MWRPrivacyPolicyFragment());
    }
    else if (title.equals("Acknowledgements")) {

        showFragment(new AcknowledgementsFragment());
    }
    if (intent != null) {
      // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the target activity forward
      // instead of creating another one.
      intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      startActivity(intent);
    }
  }


  /**
   * Puts the target in as the single main fragment and this fragment as the single secondary one
   * for FragmentTransitions.swapMainFragments, the same pattern SettingsFragment.openItem uses.
   */
  private void showFragment(Fragment f){
      ArrayList<Fragment> fragments = new ArrayList<Fragment>();
      fragments.add(f);

      ArrayList<Fragment> secFragments = new ArrayList<Fragment>();
      secFragments.add(MWRSettingsSupportFragment.this);

      FragmentTransitions.swapMainFragments(getActivity().getFragmentManager(), fragments, secFragments);
  }

  /**
   * Keeps its own list instead of handing it to the ArrayAdapter constructor, which is why
   * getCount, getItem and getView are all overridden to read from that list.
   */
  private class SupportAdapter extends ArrayAdapter {

    private ArrayList<SupportItem> items;
    private LayoutInflater inflater;
    private int layoutRes;


    public SupportAdapter(Context context, int layoutRes, ArrayList<SupportItem> items) {
      super(context, layoutRes);
      this.items = items;
      this.layoutRes = layoutRes;
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public Object getItem(int i) {
      return getItemAt(i);
    }


    @Override
    public int getCount() {
      return items.size();
    }


    public SupportItem getItemAt(int i) {
      return items.get(i);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      final SupportViewHolder holder;
      View rowView = convertView;
      // Recycled rows carry their holder in the tag, so findViewById runs only when a row is first
      // inflated.
      if (rowView == null) {
        rowView = inflater.inflate(layoutRes, null);
        holder = new SupportViewHolder();
        holder.titleView = (TextView) rowView.findViewById(android.support.design.R.id.title);
        holder.descriptionView = (TextView) rowView.findViewById(R.id.description);
        rowView.setTag(holder);
      }
      else {
        holder = (SupportViewHolder) rowView.getTag();
      }

      // The left padding is the base for all sides, and row 0 adds the header bar height to its
      // top; a base of 16 with a header of 56 gives a top padding of 72. Rows are recycled across
      // positions, so the else branch has to reset the top padding, or a reused first row would
      // keep the extra space.
      int padding = rowView.getPaddingLeft();
      if (position == 0) {
        // Additional padding, for header bar
        int headerBarHeight = getResources().getDimensionPixelSize(R.dimen.headerBarHeight);
        rowView.setPadding(padding, padding + headerBarHeight, padding, padding);
      }
      else {
        rowView.setPadding(padding, padding, padding, padding);
      }

      SupportItem item = items.get(position);
      holder.titleView.setText(item.title);
      holder.descriptionView.setText(item.description);
      // item.color must be a string that Color.parseColor accepts.
      rowView.setBackgroundColor(Color.parseColor(item.color));

      return rowView;
    }


    class SupportViewHolder {

      TextView titleView;
      TextView descriptionView;
    }
  }


  /**
   * Row data taken from one plist dictionary; toString returns the title.
   */
  private class SupportItem {

    String title;
    String description;
    String link;
    String color;


    public SupportItem(String title, String description, String link, String color) {
      this.title = title;
      this.description = description;
      this.link = link;
      this.color = color;
    }


    @Override
    public String toString() {
      return title;
    }
  }


  /*
  Diagnostic information appended to support e-mails
  */
  private String buildDiagnosticInfo() {
    StringBuilder sbuf = new StringBuilder();
    sbuf.append("\n\n---\n");
    sbuf.append("Please include the following diagnostic information:");
    sbuf.append('\n');

    //
    // Device/OS Info
    //
    sbuf.append('\n');
    sbuf.append("Device:");
    sbuf.append(Build.MANUFACTURER + " " + Build.MODEL);
    sbuf.append('\n');
    sbuf.append(String.format("OS: Android %s, SDK %s", Build.VERSION.RELEASE, Build.VERSION.SDK_INT));
    sbuf.append('\n');

    String packageName = AppConfig.getInstance().getPackageName();
    String appName = WDTBaseApplication.getInstance().getAppName();
    sbuf.append("App ID: ");
    sbuf.append(String.format("%s - %s", packageName, appName));
    sbuf.append('\n');

    //
    // Device tile id
    //
    WDTLocation location = LocationManager2.getInstance().getCurrentLocation();
    // Both the case with no current location and the case of a location without a tile name print
    // (null).
    String tileName = (location != null) ? location.getTileName() : null;
    sbuf.append("Device Tile ID: ");
    if (tileName != null) {
      sbuf.append(tileName);
    }
    else {
      sbuf.append("(null)");
    }
    sbuf.append('\n');

    // Device registration
    String deviceId = PushManager2.getInstance().getDeviceId();
    sbuf.append("Registered Device: ");
    if (deviceId != null) {
      sbuf.append(deviceId);
    }
    else {
      sbuf.append("(null)");
    }
    sbuf.append('\n');

    // Push registration
    sbuf.append("Push Token: ");
    String deviceToken = PushManager2.getInstance().getDeviceToken();
    if (deviceToken != null) {
      sbuf.append(deviceToken);
    }
    else {
      sbuf.append("invalid");
    }
    sbuf.append('\n');

    // The provider checks read the current system state through the activity at the moment the
    // email is built.
    boolean gpsEnabled = LocationProviderUtils.isGpsEnabled(getActivity());
    sbuf.append("GPS Provider Tracking: ");
    sbuf.append(gpsEnabled ? "Enabled" : "Disabled");
    sbuf.append('\n');

    boolean networkEnabled = LocationProviderUtils.isNetworkEnabled(getActivity());
    sbuf.append("Network Provider Tracking: ");
    sbuf.append(networkEnabled ? "Enabled" : "Disabled");
    sbuf.append('\n');

    boolean bgTrackingEnabled = PrefsHelper.isBackgroundTracking();
    sbuf.append("Background Tracking: ");
    sbuf.append(bgTrackingEnabled ? "On" : "Off");
    sbuf.append('\n');

    return sbuf.toString();
  }
}
