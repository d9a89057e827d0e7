/*
 * View and window helpers: status bar height, the activity content view, a modal OK dialog,
 * toasts, soft keyboard control, and conversion of view positions through screen coordinates.
 * Resource and system-service lookups use the application singleton's context, except
 * hideSoftInput, which uses the given view's context. Both coordinate helpers rely on
 * getLocationOnScreen, so the views need to be attached and laid out for meaningful results.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.valteno.android.common.application.WDTBaseApplication;

public final class ViewUtils {

    public static int getStatusBarHeight(Activity activity) {
        int result = 0;

        Resources res = WDTBaseApplication.getInstance().getResources();
        // getIdentifier returns 0 when the platform lacks this dimen, so only a positive id is
        // read.
        int resourceId = res.getIdentifier("status_bar_height", "dimen",
                "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }

        // If the dimen is missing or 0, the top of the window's visible display frame is used
        // instead; this is the only step that needs the activity.
        if (result == 0) {
            Rect rectangle = new Rect();
            Window window = activity.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            result = rectangle.top;
        }

        return result;
    }

    public static View getContentView(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    public static void showAlertDialog(Context context, String title,
                                       String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }

        builder.setMessage(message);
        // Not cancelable, so Back and outside touches do not close it; only the OK button
        // dismisses it.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    public static void showToast(final String message) {
        // The toast is built inside a Runnable passed to ThreadUtils.runOnMainThread. It uses the
        // application as its context, so no activity is needed.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(WDTBaseApplication.getInstance(), message,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void toggleSoftInput() {
        Context context = WDTBaseApplication.getInstance()
                .getApplicationContext();
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the keyboard: a hidden keyboard is shown with the SHOW_FORCED flag, and a shown
        // one is hidden.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public static void hideSoftInput(View keyboardCurrentFocus) {
        Context context = keyboardCurrentFocus.getContext();
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(keyboardCurrentFocus.getWindowToken(), 0);
    }

    public static Point getRelativePoint(Point src, View srcView, View targetView) {
        // Get the top left location of the srcView.
        int srcViewLocation[] = new int[2];
        srcView.getLocationOnScreen(srcViewLocation);

        // Get the top left location of the targetView.
        int targetViewLocation[] = new int[2];
        targetView.getLocationOnScreen(targetViewLocation);

        // Calculate the x and y offsets.
        int xOffset = (srcViewLocation[0] - targetViewLocation[0]);
        // The offset is the source view's screen position minus the target's. With the source at
        // (100, 200), the target at (40, 50) and the point at (10, 10), the result is (70, 160) in
        // target coordinates.
        int yOffset = (srcViewLocation[1] - targetViewLocation[1]);

        // Copy the original Point.
        Point newPoint = new Point(src);

        newPoint.x = xOffset + newPoint.x;
        newPoint.y = yOffset + newPoint.y;

        return newPoint;
    }

    public static boolean isTouchInside(MotionEvent event, View v) {

        boolean isTouchInside = false;

        if( event != null && v != null) {

            int x = (int) event.getRawX();
            int y = (int) event.getRawY();

            int[] viewLocation = {0,0};
            v.getLocationOnScreen(viewLocation);

            // The rectangle is in screen coordinates, like the raw event position. Rect.contains
            // treats right and bottom as exclusive, so for a view at x 0 with width 100, a touch
            // at x 100 is outside.
            Rect location = new Rect(viewLocation[0], viewLocation[1],
                    viewLocation[0] + v.getWidth(), viewLocation[1] + v.getHeight());

            isTouchInside = location.contains(x, y);
        }

        return isTouchInside;

    }
}
