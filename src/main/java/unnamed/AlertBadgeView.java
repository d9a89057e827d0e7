/*
 * Drives an alert badge made of a white-tinted icon, a count label and a level image that is
 * cycled as an animation. setCount decides whether the badge shows, which icon it uses and what
 * number it displays, and it starts or stops the animation. The animation is a Runnable that
 * reposts itself on the container every frameDelay milliseconds until stopAnimation removes it.
 * The animating flag is shared between these methods, so setCount does not restart an animation
 * that is already running.
 */
package unnamed;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valteno.android.strike.R;

public class AlertBadgeView{
    public View container;
    ImageView icon;
    ImageView levelImage;
    TextView countText;

    /**
     * Current level of levelImage. The ticker cycles it over 0 to levelCount-1, and both start and
     * stop reset it to 10.
     */
    int animationLevel = 0;
    /**
     * Milliseconds between animation frames, used as the postDelayed delay.
     */
    int frameDelay = 50;
    int count = 0;
    boolean animating = false;
    int levelCount = 64;

    public AlertBadgeView( View container, View.OnClickListener onClick ){
        this.container = container;
        this.container.setOnClickListener( onClick );
        this.countText = (TextView)(container.findViewById(R.id.alertBadgeCountTextView));
        this.icon = (ImageView)(container.findViewById(R.id.alertBadgeImageView));
        this.levelImage = (ImageView)(container.findViewById(R.id.alertBadgeLevelImageView));
        icon.setColorFilter( Color.WHITE );
    }

    /**
     * The badge shows when there is at least one alert or there is lightning. Lightning adds one
     * to the displayed number: a count of 2 with lightning shows "3". A count of 0 with lightning
     * shows "1" but does not animate, because startAnimation requires count>0.
     */
    public void setCount( int count, boolean isLightning ){
        this.count = count;
        if( count>0 || isLightning ) {
            if( !animating ){
                startAnimation();
            }
            if( isLightning ) {
                icon.setImageResource(R.drawable.lightning_alert_icon);
            }
            else{
                icon.setImageResource(R.drawable.alert_icon);
            }
            int shownCount = isLightning ? count+1 : count;
            container.setVisibility(View.VISIBLE);
            countText.setText(String.valueOf(shownCount));
        }
        else{
            stopAnimation();
            container.setVisibility( View.GONE );
        }
    }

    public void setDescription( String description ){
        container.setContentDescription( description );
    }

    // Steps the level drawable through its levels, wrapping at levelCount.
    Runnable levelTicker = new Runnable() {
        @Override
        public void run() {
            animationLevel++;
            if( animationLevel>=levelCount ){
                animationLevel = 0;
            }
            levelImage.setImageLevel(animationLevel);
            container.postDelayed(levelTicker, frameDelay);
        }
    };

    public void stopAnimation(){
        animationLevel = 10;
        levelImage.setImageLevel(animationLevel);
        levelImage.setVisibility( View.GONE );
        container.removeCallbacks(levelTicker);
        container.removeCallbacks(levelTicker);
        animating = false;
    }

    public void startAnimation(){
        // Clears any pending ticker first, so only one chain of reposts runs at a time.
        stopAnimation();
        if( count>0 ){
            animationLevel = 10;
            levelImage.setVisibility(View.VISIBLE);
            container.post(levelTicker);
            animating = true;
        }
    }
}
