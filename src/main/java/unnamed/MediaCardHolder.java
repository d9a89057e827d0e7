/*
 * Sets up a media card either as a web page or as a thumbnail with a caption and a play button.
 * For a web station, it configures and loads a web view whose client sends MP4 links to an outside
 * video player. Other stations take their thumbnail, caption and link from a video clip when one
 * is given, and otherwise from the station itself. The holder is set as the tag on whichever view
 * gets the click listener, so the listener can read linkUrl and station back.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.valteno.android.strike.R;

import java.util.Locale;

public class MediaCardHolder {
    public ImageView imageView;
    public TextView captionView;
    /**
     * Null means there is nothing to play. This decides whether the play button or the whole card
     * gets the click listener.
     */
    public String linkUrl = null;
    public StationInfo station;

    // Loads a link in the web view, or hands an MP4 link to an external video player.
    public class ExternalLinkClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading( WebView view, String url ){
            // Returns true either way: the web view does not load the link a second time.
            String path = Uri.parse(url).getPath();
            if( path == null || !path.toLowerCase(Locale.US).endsWith(".mp4") ){
                view.loadUrl(url);
                return true;
            }

            Intent watchMedia = new Intent( Intent.ACTION_VIEW );
            watchMedia.setDataAndType(Uri.parse(url), "video/mp4");
            watchMedia.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            view.getContext().startActivity(watchMedia);

            return true;
        }
    }

    public MediaCardHolder( View view, StationInfo station, VideoClip clip, View.OnClickListener onClickListener ){
        // In web mode, imageView, captionView and station stay null.
        if( station.type== StationInfo.StationType.WEB ){
            WebView webView = (WebView)view.findViewById(R.id.webView);
            webView.setWebChromeClient(new WebChromeClient());
            webView.setWebViewClient( new ExternalLinkClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true );
            webView.getSettings().setUseWideViewPort( true );
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl( station.webUrl );
        }
        else {
            captionView = (TextView) view.findViewById(R.id.caption);
            imageView = (ImageView) view.findViewById(com.digits.sdk.android.R.id.imageView);
            View playButton = view.findViewById(R.id.playButton);

            String thumbUrl;

            linkUrl = null;
            this.station = station;
            String caption;
            if (clip != null ){
                // The same 500 by 500 size is used for the thumbnail URL and the link URL.
                Size thumbSize = new Size(500.0f, 500.0f);
                thumbUrl = clip.getThumbnailUrl(thumbSize);
                caption = clip.title;
                linkUrl = clip.getUrl(thumbSize);
            }
            else{
                caption = station.stationId;
                // A station that is not live and has no clip gets no link, so the whole card takes
                // the click instead.
                if (station.type == StationInfo.StationType.LIVE) {
                    linkUrl = station.liveUrl;
                }
                thumbUrl = String.format(Locale.US, "http://weather.example/clients/brand/app/%s/%s_brand2@2x.png",
                        station.stationId,
                        station.stationId);
            }

            captionView.setText(caption);
            // A clip can give a null thumbnail URL; then no image is loaded.
            if (thumbUrl != null) {
                Picasso.with(view.getContext()).load(thumbUrl).into(imageView);
            }

            if (linkUrl != null) {
                playButton.setVisibility(View.VISIBLE);
                playButton.setTag(this);
                playButton.setOnClickListener(onClickListener);
            } else {
                playButton.setVisibility(View.GONE);
                view.setTag(this);
                view.setOnClickListener(onClickListener);
            }
        }
    }
}
