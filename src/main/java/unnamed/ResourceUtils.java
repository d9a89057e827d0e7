/*
 * Looks up the app's own resources by name or by id through the application singleton's context.
 * It returns 0, null or an empty string when a name is blank, the literal text "null", or unknown.
 * initAssets keeps a context's AssetManager in a static field.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.valteno.android.common.application.WDTBaseApplication;

import java.util.Locale;

public final class ResourceUtils {
    private static AssetManager assetManager;

    public static void initAssets(Context context) {
        assetManager = context.getAssets();
    }

    public static int getDrawableId(String name) {
        int imageId = 0;
        if (StringUtils.isEmptyOrNullString(name) == false) {
            Context context = WDTBaseApplication.getInstance()
                    .getApplicationContext();
            Resources resources = context.getResources();
            String packageName = context.getPackageName();
            // Names are matched lower-case with any .png suffix removed: "Sun.PNG" becomes
            // "sun.png", then "sun", which is looked up as a drawable. getIdentifier gives 0 when
            // nothing matches.
            name = name.toLowerCase(Locale.US);
            // Strip off .png extension if found
            if (name.endsWith(".png")) {
                name = StringUtils.substringBeforeLast(name, ".png");
            }
            imageId = resources.getIdentifier(name, "drawable", packageName);
        }
        return imageId;
    }

    /**
     * Id 0 means no resource and gives null without touching the context.
     */
    public static String getString(int stringId) {
        String value = null;
        if (stringId != 0) {
            Context context = WDTBaseApplication.getInstance()
                    .getApplicationContext();
            value = context.getString(stringId);
        }
        return value;
    }

    /**
     * Blank names give null, while a name with no matching string resource gives "", so callers
     * can tell the two cases apart.
     */
    public static String getStringByName(String name) {
        String value = null;
        if (StringUtils.isEmptyOrNullString(name) == false) {
            Context context = WDTBaseApplication.getInstance()
                    .getApplicationContext();
            Resources resources = context.getResources();
            String packageName = context.getPackageName();
            int stringId = resources.getIdentifier(name, "string", packageName);
            if (stringId != 0) {
                value = context.getString(stringId);
            }
            if (value == null) {
                value = "";
            }

        }
        return value;
    }

    /**
     * Resources.getColor throws Resources.NotFoundException for an unknown id; getBoolean below
     * does the same.
     */
    public static int getColor(int colorId) {
        Context context = WDTBaseApplication.getInstance()
                .getApplicationContext();
        return context.getResources().getColor(colorId);
    }

    public static boolean getBoolean(int boolId) {
        Context context = WDTBaseApplication.getInstance()
                .getApplicationContext();
        return context.getResources().getBoolean(boolId);
    }

    /**
     * defType is a resource type name such as "drawable" or "string". The result is 0 for a blank
     * name or when nothing matches.
     */
    public static int getResourceId(String name, String defType) {
        int value = 0;
        if (StringUtils.isEmptyOrNullString(name) == false) {
            Context context = WDTBaseApplication.getInstance()
                    .getApplicationContext();
            Resources resources = context.getResources();
            String packageName = context.getPackageName();
            value = resources.getIdentifier(name, defType, packageName);
        }
        return value;
    }
}
