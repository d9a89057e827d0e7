package com.valteno.android.weatherradio.waveform;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Waveform shown on a row while it is read aloud: refresh() sets it moving, start() puts it back
 * to its still starting state.
 */
public class MWRWaveformView extends View {
    private static final int BARS = 12;
    private static final long FRAME_MILLIS = 80;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean moving = false;
    private int frame = 0;

    public MWRWaveformView(Context context) {
        this(context, null);
    }

    public MWRWaveformView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MWRWaveformView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setColor(Color.argb(160, 255, 255, 255));
    }

    public void start() {
        moving = false;
        // This stops the loop, because the next onDraw returns before posting another frame.
        frame = 0;
        invalidate();
    }

    public void refresh() {
        moving = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!moving) {
            return;
        }
        // Twelve bars and eleven gaps of equal width, with half a width of margin on each side. At
        // 240 px wide the bars are 10 px and the first starts at 5.
        float barWidth = getWidth() / (float) (BARS * 2);
        float middle = getHeight() / 2f;
        for (int i = 0; i < BARS; i++) {
            // Each bar swings with its own phase, so the wave seems to travel along the row.
            float level = 0.2f + 0.8f * (float) Math.abs(Math.sin((frame + i * 3) * 0.35));
            // The level runs from 0.2 to 1.0, so a bar never vanishes, and at 1.0 it fills the
            // full height.
            float half = middle * level;
            float left = barWidth * (2 * i + 0.5f);
            canvas.drawRect(left, middle - half, left + barWidth, middle + half, paint);
        }
        frame++;
        // Schedules the next frame, about 12.5 per second, and only while moving.
        postInvalidateDelayed(FRAME_MILLIS);
    }
}
