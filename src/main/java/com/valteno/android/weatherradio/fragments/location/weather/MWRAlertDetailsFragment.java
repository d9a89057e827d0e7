/*
 * Shows the full text of one alert chosen from the alert list. loadAlert stores the alert, paints
 * the header, shows a loading placeholder, then asks PushManager2 for the alert text. Its callback
 * copies the returned message, audio URL and bounds into the alert and redraws. updateViews pushes
 * the alert's message, level color and code into the text view, header filler and radar overlay.
 * It needs the views from onCreateView and an alert from loadAlert, so both must have run before
 * it or before the fragment is shown.
 */
package com.valteno.android.weatherradio.fragments.location.weather;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valteno.android.common.feeds.datamodel.locationalert.WDTAlert;
import com.valteno.android.common.location.LocationManager2;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.pushlib.PushManager2;
import com.valteno.android.strike.R;
import com.valteno.android.weatherradio.fragments.footer.ToolbarButton;
import com.valteno.android.weatherradio.fragments.footer.ToolbarButtonList;

import java.io.IOException;
import java.util.ArrayList;

import unnamed.AlertUtils;
import unnamed.BaseCardHolder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import unnamed.JsonUtils;
import unnamed.LocationObservingFragment;
import unnamed.StringUtils;

public class MWRAlertDetailsFragment extends LocationObservingFragment {

    /**
     * Spoken description of the alert text, which getRows also splits into card rows. Starting
     * empty, "".split gives a single empty token, so getRows returns one blank row until an alert
     * is loaded.
     */
    private String alertContentDescription = "";
    private WDTAlert alert;

    private TextView alertTextView;
    private View headerFiller;

    @Override
    protected void setupViews() {
        super.clearViewIds();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alert_details, container, false);
        alertTextView = (TextView)view.findViewById(R.id.alertDetailsTextView);

        headerFiller = view.findViewById(R.id.headerBarAndOtherViewBgFiller);

        // Taps on the filler area go to the inherited fillerClickListener.
        view.findViewById(R.id.fillerView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fillerClickListener.onClick(view);
            }
        });

        return view;
    }

    @Override
    public ArrayList<BaseCardHolder> getRows() {
        ArrayList<BaseCardHolder> rows = new ArrayList();

        // Splits on every literal period. For example, "Storm warning. Seek shelter" gives the
        // rows "Storm warning" and " Seek shelter"; String.split drops trailing empty tokens.
        String[] tokens = alertContentDescription.split("\\.");

        for (String s : tokens)
            rows.add(new BaseCardHolder(s));

        return rows;
    }

    public void loadAlert(WDTAlert alert) {
        this.alert = alert;

        // The alert is stored before updateViews runs, since that method reads alert's
        // message, level and code and would throw on null.
        setHeaderAlert(this.alert);

        // Placeholder text is shown at once and replaced when the fetch callback runs
        // updateViews a second time.
        alertContentDescription = "Loading";
        this.alert.setMessage("Loading...");
        updateViews();

        PushManager2.getInstance().fetchAlertText(this.alert.getAlertId(), new PushManager2.ResultCallback() {
            @Override
            public void onResult(JsonObject alert, IOException error) {

                // Without a response object, or after an IOException, the message becomes an error
                // text and the description stays "Loading".
                boolean complete = (alert != null && error == null);

                if (complete) {
                    JsonArray output = JsonUtils.getJsonArray(alert, "OUTPUT");
                    // If the response has an OUTPUT array, its first element holds the fields;
                    // otherwise the fields are read from the response itself.
                    final JsonObject item = (output != null) ? (JsonObject) output.get(0) : alert;
                    String body = JsonUtils.getString(item, "BODY");
                    String header = JsonUtils.getString(item, "HEADER");
                    // A non-empty BODY takes the place of HEADER as the displayed message.
                    String message = body;
                    if (!StringUtils.isEmptyOrNullString(message))
                        header = message;

                    alertContentDescription = JsonUtils.getString(item, "ALERTBODY");

                    if (StringUtils.hasValue(alertContentDescription)) {
                        // Turning "P.M." and "A.M." into period-free forms keeps times whole when
                        // getRows splits on periods, so "until 9 P.M. CDT" stays in one row.
                        MWRAlertDetailsFragment.this.alertContentDescription = MWRAlertDetailsFragment.this.alertContentDescription.replaceAll("P\\.M\\.", "P M");
                        MWRAlertDetailsFragment.this.alertContentDescription = MWRAlertDetailsFragment.this.alertContentDescription.replaceAll("A\\.M\\.", "A M");
                    }

                    // String.replace is literal, not regex. Commas gain a trailing space, then
                    // runs of four, three and two spaces collapse in turn. Five spaces become two
                    // after the first pass, then one. Only the exact three-character sequence tab,
                    // newline, return becomes a blank line.
                    if (StringUtils.hasValue(header)) {
                        header = header.replace(",", ", ");
                        header = header.replace("    ", " ");
                        header = header.replace("   ", " ");
                        header = header.replace("  ", " ");
                        header = header.replace("\t\n\r", "\n\n");
                    }

                    // Without a header, a completed fetch leaves the "Loading..." message in
                    // place.
                    if (StringUtils.hasValue(header))
                        MWRAlertDetailsFragment.this.alert.setMessage(header);

                    String url = JsonUtils.getString(item, "AUDIO");
                    if (StringUtils.hasValue(url))
                        MWRAlertDetailsFragment.this.alert.setUrl(url);

                    String bounds = JsonUtils.getString(item, "BOUNDS");
                    if (StringUtils.hasValue(bounds))
                        MWRAlertDetailsFragment.this.alert.setBounds(bounds);
                } else {
                    MWRAlertDetailsFragment.this.alert.setMessage("An error occurred during alert retrieval.");
                }

                // The view is redrawn on both the success and the error path.
                updateViews();
            }
        });
    }

    @Override
    public void prepareViews() {
    }

    @Override
    public void showFooter() {
        View.OnClickListener shareClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WDTLocation location = LocationManager2.getInstance().getSelectedLocation();

                // The subject joins the selected location's name and the alert title with a colon.
                // In the message, blank lines are squeezed to single line breaks.
                String subject = String.format("%s: %s", location.getName(), alert.getTitle());
                String message = alert.getMessage().replace("\n\n", "\n");

                saveRadarSnapshot(subject, message);
            }
        };

        ToolbarButton shareButton = new ToolbarButton(com.valteno.android.weatherradio.R.drawable.footer_button_share,
                shareClickListener,
                ToolbarButton.Side.RIGHT,
                getResources().getString(R.string.buttonShareContentDesc));

        ToolbarButtonList footer = new ToolbarButtonList(ToolbarButtonList.Mode.LEFTRIGHT);
        footer.add(shareButton);
        footerFragment.showButtons(footer);
    }

    @Override
    protected void updateViews() {
        alertTextView.setContentDescription(alertContentDescription);
        alertTextView.setText(alert.getMessage());

        int color = AlertUtils.getAlertTypeRowColor(alert.getLevel(), -1);
        headerFiller.setBackgroundResource(color);

        // The radar overlay switches only when a radar fragment is attached; the text and header
        // update regardless.
        if (radarFragment != null)
            radarFragment.switchAlertOverlay(alert.getCode());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // The list calls loadAlert before showing this fragment, so alert is set when its code is
        // read here.
        if (!hidden) {
            showRadarProduct(alert.getCode());
            drawWarningArea();
        }
    }
}
