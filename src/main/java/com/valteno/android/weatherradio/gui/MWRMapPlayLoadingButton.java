package com.valteno.android.weatherradio.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.valteno.android.strike.R;
import com.valteno.android.weatherradio.application.MWRApplication;

/**
 * MWRMapPlayLoadingButton.
 * <p/>
 * Draws a progress ring and a frame count around the button it is placed over.
 */
public class MWRMapPlayLoadingButton extends View {

    /**
     * Ring progress is currentValue out of maxValue; nothing is drawn while maxValue is 0.
     */
    private Paint ringPaint;
    private Paint textPaint;
    private int maxValue = 0;
    private int currentValue = 0;

    /**
     * The ring is drawn inset from the edges of the view by this amount
     */
    private int radiusAdjuster = 10;

    public MWRMapPlayLoadingButton(Context context) {
        super(context);
        initPaints();
    }

    public MWRMapPlayLoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public MWRMapPlayLoadingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    /**
     * Draws the ring and the frame count. Places that change layout, properties, etc will
     * trigger an onDraw.
     *
     * @param c canvas
     */
    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);

        //with no maximum set there is nothing to draw
        if (maxValue != 0) {
            int h = c.getHeight();
            int w = c.getWidth();

            int cx = w / 2;
            int cy = h / 2;
            // Uses half of the shorter side so the ring fits inside the view, then insets it by
            // radiusAdjuster.
            int radius = h > w ? cx : cy;
            radius = radius - radiusAdjuster;
            // Integer division happens before the float conversion, e.g. maxValue 7 gives 51
            // degrees per step, so a full count sweeps 357 and not 360; maxValue above 360 gives
            // 0.
            float degreesPerStep = 360 / maxValue;
            float dynamicSweep = degreesPerStep * currentValue;
            //draw the actual circle
            c.drawArc(new RectF(cx - radius, cy - radius, cx + radius, cy + radius),
                      270, dynamicSweep, false, ringPaint);

            //draw the number of frames downloaded vs. the total number of frames
            if (currentValue > 0) {
                // Both numbers are shown one lower than stored, e.g. current 3 of max 5 reads
                // "2/4".
                c.drawText((currentValue - 1) + "/" + (maxValue - 1), cx,
                           cy - ((textPaint.descent() + textPaint.ascent()) / 2), textPaint);
            }
        }
    }

    /**
     * init the paints that the canvas uses
     */
    private void initPaints() {
        ringPaint = new Paint();
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setStrokeWidth(4f);
        ringPaint.setAntiAlias(true);
        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Reads the size from the application resources, so the application instance must exist
        // before this view is built.
        textPaint.setTextSize(MWRApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.playButtonTextSize));
    }

    /**
     * use this to set the ring width, default would be in pixels
     *
     * @param ringPaintStrokeWidth stroke width
     */
    public void setRingWidth(int ringPaintStrokeWidth) {
        ringPaint.setStrokeWidth(ringPaintStrokeWidth);
    }

    /**
     * set this to the desired radius change. (The delta of how much to adjust the circle by when
     * drawing it around the center).
     *
     * @param radiusAdjuster radius adjuster value
     */
    public void setRadiusAdjuster(int radiusAdjuster) {
        this.radiusAdjuster = radiusAdjuster;
    }

    /**
     * set the maximum value
     *
     * @param maxValue maximum value
     */
    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    /**
     * get the max value
     *
     * @return get the number of max value
     */
    public int getMaxValue() {
        return maxValue;
    }

    /**
     * set the current value being drawn
     *
     * @param currentValue current value
     */
    public void setCurrentValue(int currentValue) {
        this.currentValue = currentValue;
        invalidate();
    }
}
