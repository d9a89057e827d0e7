package unnamed;

import com.valteno.android.strike.R;
import com.valteno.android.weatherradio.application.MWRApplication;

public class ColorGradient
{
	public static String[] createColorGradient(int gradientSize) {
		// Default gradient colors are specified in /res/values/colors
		int startColor = MWRApplication.getInstance().getResources().getColor(R.color.defaultCellColor);
		int endColor = MWRApplication.getInstance().getResources().getColor(R.color.endCellColor);
		return createColorGradientBetween(startColor, endColor, gradientSize);
	}
	
	// Builds gradientSize "#RRGGBB" strings by interpolating each RGB channel
	public static String[] createColorGradientBetween(int startColor, int endColor, int gradientSize) {
		
        // Alpha is dropped, so the output is a six-digit #RRGGBB value.
        int r1 = (startColor & 0xff0000) >> 16;
        int g1 = (startColor & 0xff00) >> 8;
        int b1 = (startColor & 0xff) >> 0;

        int r2 = (endColor & 0xff0000) >> 16;
        int g2 = (endColor & 0xff00) >> 8;
        int b2 = (endColor & 0xff) >> 0;
        
        int dr = (r1<r2) ? (r2-r1) : (r1-r2);
        int dg = (g1<g2) ? (g2-g1) : (g1-g2);
        int db = (b1<b2) ? (b2-b1) : (b1-b2);
        // Each channel keeps its own direction, so a falling channel runs down from its start.
        boolean rRises = r1 < r2, gRises = g1 < g2, bRises = b1 < b2;

        // Each channel is reduced to its minimum so that adding factor times the difference stays
        // within range. Green stores its minimum in g2.
        if (r1 >= r2) r1 = r2;
        if (g1 < g2) g2 = g1;
        if (b1 >= b2) b1 = b2;
        
        String[] colors = new String[gradientSize];
        for (int c=0; c<gradientSize; c++) {
        	// For example, with size 4 the factors are 0, 0.25, 0.5 and 0.75 (1, 0.75, 0.5 and 0.25
        	// for a falling channel), and the end colour itself is never produced.
        	float factor = (float) c/gradientSize;
            
            int gradientColor = ( (r1 + (int)(dr*(rRises ? factor : 1.0f - factor))) << 8 );
            gradientColor = ( (gradientColor | (g2 + (int)(dg*(gRises ? factor : 1.0f - factor)))) << 8 );
            gradientColor |=  (b1 + (int)(db*(bRises ? factor : 1.0f - factor)));
            colors[c] = String.format("#%06X", gradientColor);
        }
		return colors;
	}
}
