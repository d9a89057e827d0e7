/*
 * Controls a popup overlay with a message, a progress bar and a "tap to close" hint. showMessage
 * shows a busy message that ignores taps. showClosableMessage builds on it: it hides the progress
 * bar and makes a tap anywhere on the popup hide it. hideCurrentPopup finds the popup of the
 * current activity through the application.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.valteno.android.strike.R;
import com.valteno.android.weatherradio.MWRMainActivity;
import com.valteno.android.weatherradio.application.MWRApplication;

public class PopupInfoView {
    private View container;
    private TextView infoText;
    private View tapToClose;
    private View progressBar;

    public PopupInfoView( View v ){
        container = v;
        infoText = (TextView)container.findViewById( R.id.popup_info_textview );
        tapToClose = container.findViewById( R.id.popup_info_tap_to_close );
        progressBar = container.findViewById( R.id.popup_info_progressbar );
    }

    public static void hideCurrentPopup(){
        // The cast needs the current activity to be an MWRMainActivity; any other activity type
        // throws ClassCastException.
        MWRMainActivity activity = (MWRMainActivity)MWRApplication.getInstance().getCurrentActivity();
        if( activity!=null ){
            PopupInfoView infoView = activity.getPopupInfo();
            if( infoView!=null ){
                infoView.hide();
            }
        }
    }

    public void showMessage( String message ){
        infoText.setText(message);
        container.setVisibility(View.VISIBLE);
        tapToClose.setVisibility(View.GONE);
        // Clears a close listener left over from an earlier closable message, so a busy message
        // cannot be tapped away.
        container.setOnClickListener(null);
        progressBar.setVisibility( View.VISIBLE );
    }

    public void hide(){
        container.setVisibility(View.GONE);
    }

    public void showClosableMessage( String message ){
        // Calls showMessage first, then replaces its hint, listener and progress-bar settings.
        showMessage(message);
        tapToClose.setVisibility(View.VISIBLE);
        container.setOnClickListener(tapToCloseListener);
        progressBar.setVisibility( View.GONE );
    }

    private View.OnClickListener tapToCloseListener = new View.OnClickListener(){
        @Override
        public void onClick( View v ) {
            hide();
        }
    };
}
