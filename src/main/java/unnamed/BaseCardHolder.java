/*
 * Base for card holders. It holds the spoken description, the card's waveform view and an optional
 * scroll view. It starts or refreshes the waveform by posting to the waveform view's own message
 * queue.
 */
package unnamed;

import android.view.View;
import android.widget.ScrollView;

import com.valteno.android.weatherradio.waveform.MWRWaveformView;

public class BaseCardHolder {
    /**
     * Kept until a subclass or setDescription replaces it.
     */
    protected String description = "Not configured";
    MWRWaveformView waveform = null;
    private ScrollView scrollView;
    public View focusView;

    public BaseCardHolder(){

    }

    public BaseCardHolder( String desc ){
        description = desc;
    }

    public void setWaveform( MWRWaveformView waveform ){
        this.waveform = waveform;
    }

    public void setScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
    }

    /**
     * Does nothing until setWaveform has been called. After the refresh, if a scroll view was set,
     * it calls requestChildFocus with focusView as the child and the waveform as the focused view;
     * a ScrollView uses this to scroll that view into sight.
     */
    public void refreshWaveform() {
        if( waveform!=null ){
            waveform.post(new Runnable() {
                @Override
                public void run() {
                    waveform.refresh();
                    if (scrollView != null) {
                        scrollView.requestChildFocus(focusView, waveform);
                    }
                }
            });
        }
    }

    public void startWaveform(){
        if( waveform!=null ) {
            waveform.post(new Runnable() {
                @Override
                public void run() {
                    waveform.start();
                }
            });
        }
    }

    public void setDescription( String desc ){
        description = desc;
    }

    public String getDescription(){
        return description;
    }
}
