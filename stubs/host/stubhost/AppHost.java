// The start: hosts the app under Robolectric as a phone would. The process starts the stand-in
// server, the application and the launcher activity, then reads commands from standard input, one
// per line, as a person acts on the phone, and prints what the screen shows after each:
//
//   print                       each view on screen: id name, class and text; the map's markers
//                               and loop frames; dialogs, toasts, notifications and intents the
//                               app started
//   tap ID|"text"               tap a view by id name or by its text
//   longpress ID|"text"         long-press a view
//   drag ID DX DY               long-press a view's centre, move the finger by DX, DY pixels, lift it
//   swipe ID DX DY MS           move a finger from a view's centre by DX, DY pixels in MS
//                               milliseconds (quickly: a fling)
//   type ID text...             type text into a field
//   enter ID                    the keyboard's action key on a field
//   back                        the back key
//   wait MS                     let time pass
//   home                        send the app to the background
//   open                        bring it back
//   notification                tap the latest notification
//   link URI                    open a link, e.g. mwrstrike://host/activate?CODE
//   push JSON                   a push message, as GCM delivers it
//   locate LAT LON              a location fix
//   screenshot FILE.png         save what the screen shows
//   quit
package stubhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.Marker;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    private static final PrintStream out = System.out;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure failure : result.getFailures()) {
            failure.getException().printStackTrace();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private Phone phone;
    private int notificationsSeen;
    private CharSequence lastToast;

    @Test
    public void session() throws Exception {
        phone = new Phone();
        out.println("started " + phone.app.getClass().getName());
        phone.launch(null);
        out.println("launched " + phone.activity().getClass().getName());
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        out.print("> ");
        out.flush();
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                out.print("> ");
                out.flush();
                continue;
            }
            if (line.equals("quit")) {
                break;
            }
            try {
                run(line);
            } catch (Exception | AssertionError e) {
                out.println("! " + e);
            }
            report();
            out.print("> ");
            out.flush();
        }
    }

    private void run(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        String command = words[0];
        String rest = line.substring(command.length()).trim();
        switch (command) {
            case "print": print(); break;
            case "tap": phone.tap(rest); break;
            case "longpress": phone.longPress(rest); break;
            case "drag": {
                String[] d = line.split("\\s+");
                phone.drag(d[1], Integer.parseInt(d[2]), Integer.parseInt(d[3]));
                break;
            }
            case "swipe": {
                String[] d = line.split("\\s+");
                phone.swipe(d[1], Float.parseFloat(d[2]), Float.parseFloat(d[3]), Long.parseLong(d[4]));
                break;
            }
            case "type": phone.type(words[1], words.length > 2 ? words[2] : ""); break;
            case "enter": phone.enter(rest); break;
            case "back": phone.back(); break;
            case "wait": phone.settle(Duration.ofMillis(Long.parseLong(rest))); break;
            case "home": phone.home(); break;
            case "open": phone.open(null); break;
            case "notification": phone.openNotification(); break;
            case "link": phone.openLink(rest); break;
            case "push": phone.push(rest); break;
            case "locate": phone.locate(Double.parseDouble(words[1]), Double.parseDouble(words[2])); break;
            case "screenshot": screenshot(rest); break;
            default: out.println("! unknown command: " + command);
        }
    }

    /** What appeared besides the views: toasts, notifications, intents the app started. */
    private void report() {
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        // Only the latest toast is read, so if one command shows two toasts, only the last is
        // printed, unlike a phone, which shows each.
        if (toast != null && toast != lastToast) {
            out.println("toast: " + toast);
            lastToast = toast;
        }
        java.util.List<Notification> notifications = phone.notifications();
        for (int i = notificationsSeen; i < notifications.size(); i++) {
            Notification n = notifications.get(i);
            out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        notificationsSeen = notifications.size();
        for (Intent intent; (intent = shadowOf(phone.app).getNextStartedActivity()) != null; ) {
            out.println("intent: " + describe(intent));
        }
        Activity activity = phone.activity();
        if (activity != null && activity.isFinishing()) {
            out.println("activity finishing");
        }
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.toString());
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                text.append("\n    ").append(key).append(" = ")
                        .append(value instanceof Intent ? describe((Intent) value) : String.valueOf(value));
            }
        }
        return text.toString();
    }

    private void print() {
        for (View root : phone.windows()) {
            out.println("[window " + root.getClass().getSimpleName() + "]");
            print(root, 1);
        }
        printMaps();
    }

    /** What a map on screen shows over its background: markers by title and alpha, loop frames. */
    private void printMaps() {
        for (android.app.Fragment fragment : phone.activity().getFragmentManager().getFragments()) {
            GoogleMap map = fragment instanceof MapFragment ? ((MapFragment) fragment).getMap() : null;
            if (map != null && fragment.isVisible()) {
                Map<String, Integer> markers = new TreeMap<>();
                for (Marker marker : map.getMarkers()) {
                    markers.merge(marker.getTitle() + String.format(" (alpha %.1f)", marker.getAlpha()), 1, Integer::sum);
                }
                int shown = 0;
                for (GroundOverlay frame : map.getGroundOverlays()) {
                    shown += frame.isVisible() ? 1 : 0;
                }
                out.println("[map] markers " + markers + "; frames shown " + shown + " of " + map.getGroundOverlays().size());
            }
        }
    }

    private void print(View view, int depth) {
        if (!view.isShown() || !Phone.onScreen(view)) {
            return;
        }
        String id = Phone.idName(view);
        String text = text(view);
        boolean shown = id != null || text != null;
        if (shown) {
            out.println("  ".repeat(depth) + (id != null ? id : "-") + " " + view.getClass().getSimpleName()
                    + (text != null ? " \"" + text + "\"" : "") + state(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), shown ? depth + 1 : depth);
            }
        }
    }

    private static String text(View view) {
        CharSequence text = null;
        if (view instanceof TextView) {
            text = ((TextView) view).getText();
        }
        if ((text == null || text.length() == 0) && view.getContentDescription() != null) {
            text = view.getContentDescription();
        }
        return (text == null || text.length() == 0) ? null : text.toString().replace("\n", "\\n");
    }

    private static String state(View view) {
        String state = "";
        if (view instanceof CompoundButton) {
            state += ((CompoundButton) view).isChecked() ? " [on]" : " [off]";
        }
        if (!view.isEnabled()) {
            state += " [disabled]";
        }
        if (view instanceof ImageView && view.isClickable() && text(view) == null) {
            state += " [button]";
        }
        return state;
    }

    private void screenshot(String file) throws Exception {
        View screen = phone.activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        java.util.List<View> windows = phone.windows();
        // Only the app's windows are drawn, bottom-up onto black, and unlike a phone's screenshot
        // no status or navigation bar appears.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View window = windows.get(i);
            int[] location = new int[2];
            window.getLocationOnScreen(location);
            canvas.save();
            canvas.translate(location[0], location[1]);
            window.draw(canvas);
            canvas.restore();
        }
        try (OutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        out.println("saved " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
