// The host's part that a phone plays for the app under Robolectric: it launches the app's
// launcher activity, keeps the main looper's clock with real time while work from other threads
// arrives, acts as the speech engine, sends the app to the background and back, delivers links,
// push messages and location fixes, and finds (scrolling lists as a finger does), touches and
// types into views by id name or text.
// Used by the start (AppHost) and by tests that act as a user does.
package stubhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceHost;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

public class Phone {
    public final Application app;
    private ActivityController<? extends Activity> controller;
    private boolean inBackground;
    private TextToSpeech speechEngine;
    private int utterancesDone;
    private long utteranceStart;

    public Phone() {
        app = RuntimeEnvironment.getApplication();
        grantManifestPermissions();
    }

    // A target SDK below 23 has every permission of its manifest granted at install.
    private void grantManifestPermissions() {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                // Every requested permission is granted whatever the target SDK, while on Android
                // a target of 23 or more needs runtime grants.
                shadowOf(app).grantPermissions(info.requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the launcher activity, with an optional intent of its own (e.g. a notification's). */
    public Activity launch(Intent intent) {
        if (intent == null) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }
        controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
        settle(Duration.ofMillis(300));
        return activity();
    }

    public Activity activity() {
        return (controller == null) ? null : controller.get();
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs what is due on the main looper while real time passes, for at least the given time, and
     * keeps the looper's clock with real time, so replies from the network and timers both arrive.
     */
    public void settle(Duration duration) {
        long end = System.currentTimeMillis() + duration.toMillis();
        long last = System.currentTimeMillis();
        do {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            actAsSpeechEngine(now);
            last = now;
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The phone's text-to-speech engine: it reports a new engine ready with US English, and each
     * utterance spoken a second after it was queued, unless it was stopped.
     */
    private void actAsSpeechEngine(long now) {
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (engine == null) {
            return;
        }
        ShadowTextToSpeech shadow = shadowOf(engine);
        if (engine != speechEngine) {
            speechEngine = engine;
            utterancesDone = 0;
            utteranceStart = 0;
            ShadowTextToSpeech.addLanguageAvailability(Locale.US);
            if (shadow.getOnInitListener() != null) {
                shadow.getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            return;
        }
        int queued = shadow.getSpokenTextList().size();
        if (queued > utterancesDone && !shadow.isStopped()) {
            if (utteranceStart == 0) {
                utteranceStart = now;
            } else if (now - utteranceStart >= 1000) {
                utterancesDone = queued;
                utteranceStart = 0;
                UtteranceProgressListener listener = shadow.getUtteranceProgressListener();
                // The id comes only from the last params, so an id given as speak's own argument
                // reaches the listener as null, unlike a real engine.
                String id = (ShadowTextToSpeech.getLastParams() != null)
                        ? ShadowTextToSpeech.getLastParams().getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID) : null;
                if (listener != null) {
                    listener.onStart(id);
                    listener.onDone(id);
                }
            }
        } else if (shadow.isStopped()) {
            utterancesDone = queued;
            utteranceStart = 0;
        }
    }

    /**
     * The engine's side of speak: the text is queued and the phone reports its progress (above);
     * Robolectric alone would report every utterance done at once.
     */
    @Implements(TextToSpeech.class)
    public static class SpeechEngine extends ShadowTextToSpeech {
        @Implementation
        @Override
        protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
            return super.speak(text, queueMode, params, null);
        }
    }

    /** The back key, to the topmost window (a dialog before the activity, the purchase screen first). */
    public void back() {
        if (activity() != null && BillingServiceHost.cancelPurchaseScreen(activity())) {
            settle(Duration.ofMillis(100));
            return;
        }
        View window = windows().get(0);
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle(Duration.ofMillis(100));
    }

    /** The home button: the activity stops, so the app goes to the background (already there: nothing). */
    public void home() {
        if (!inBackground) {
            // Unlike Android, the activity's instance state is not saved before it stops.
            controller.pause().stop();
            inBackground = true;
        }
        settle(Duration.ofMillis(100));
    }

    /** Brings the activity back to the front, with a new intent when one is given (singleTop). */
    public void open(Intent intent) {
        Activity activity = activity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            launch(intent);
            return;
        }
        if (!inBackground) {
            controller.pause();
        }
        if (intent != null) {
            controller.newIntent(intent);
        }
        if (inBackground) {
            controller.restart();
            inBackground = false;
        }
        controller.resume().visible();
        settle(Duration.ofMillis(300));
    }

    /** A link the user opens, e.g. from an e-mail. */
    public void openLink(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // The link goes to the activity on screen or to the launcher's, not to one chosen by
        // intent filters as on Android.
        intent.setComponent(activity() != null ? activity().getComponentName()
                : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent());
        open(intent);
    }

    /** A push message as GCM delivers it to the app's receiver. */
    public void push(String payload) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.addCategory(app.getPackageName());
        intent.setPackage(app.getPackageName());
        intent.putExtra("message_type", "gcm");
        intent.putExtra("payload", payload);
        app.sendOrderedBroadcast(intent, null);
        settle(Duration.ofMillis(500));
    }

    /** Taps the latest notification: its content intent is sent. */
    public void openNotification() throws Exception {
        List<Notification> notifications = notifications();
        if (notifications.isEmpty()) {
            throw new IllegalStateException("no notification");
        }
        Notification notification = notifications.get(notifications.size() - 1);
        // The saved intent is opened as an activity whatever kind of PendingIntent it came from,
        // unlike a phone.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        open(intent);
    }

    public List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** A location fix from every provider. */
    public void locate(double latitude, double longitude) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getAllProviders()) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(10);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(location);
        }
        settle(Duration.ofMillis(300));
    }

    // Views.

    /** The root views of the windows on screen, the topmost first. */
    @SuppressWarnings("unchecked")
    public List<View> windows() {
        try {
            Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
            Object global = globalClass.getMethod("getInstance").invoke(null);
            Field field = globalClass.getDeclaredField("mViews");
            field.setAccessible(true);
            List<View> views = new ArrayList<>((List<View>) field.get(global));
            List<View> shown = new ArrayList<>();
            for (int i = views.size() - 1; i >= 0; i--) {
                if (views.get(i).isShown()) {
                    shown.add(views.get(i));
                }
            }
            return shown;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether a view that find() would find is on screen. */
    public boolean shows(String name) {
        try {
            find(name);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * The first view on screen whose id is named so, or, for a quoted name, whose text (an image's
     * content description) is that text;
     * else the first such view that is shown but scrolled out of sight.
     */
    public View find(String name) {
        do {
            for (boolean onScreen : new boolean[]{true, false}) {
                for (View root : windows()) {
                    View view = find(root, name, onScreen);
                    if (view != null) {
                        return view;
                    }
                }
            }
        } while (scrollLists());
        throw new IllegalArgumentException("no view on screen: " + name);
    }

    /** Scrolls the lists on screen that go further down by half their height, as a finger does. */
    private boolean scrollLists() {
        boolean scrolled = false;
        for (View root : windows()) {
            scrolled |= scrollLists(root);
        }
        if (scrolled) {
            settle(Duration.ofMillis(50));
        }
        return scrolled;
    }

    private static boolean scrollLists(View view) {
        if (!view.isShown()) {
            return false;
        }
        // Only AbsListView lists are scrolled, and only downward, and other scrolling views stay
        // as they are, unlike under a finger.
        if (view instanceof AbsListView && view.canScrollVertically(1)) {
            ((AbsListView) view).scrollListBy(Math.max(1, view.getHeight() / 2));
            return true;
        }
        boolean scrolled = false;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                scrolled |= scrollLists(((ViewGroup) view).getChildAt(i));
            }
        }
        return scrolled;
    }

    private View find(View view, String name, boolean onScreen) {
        if (!view.isShown() || (onScreen && !onScreen(view))) {
            return null;
        }
        if (name.startsWith("\"") && name.endsWith("\"") && name.length() > 1) {
            String text = name.substring(1, name.length() - 1);
            if (view instanceof TextView ? ((TextView) view).getText().toString().equals(text)
                    : text.equals(String.valueOf(view.getContentDescription()))) {
                return view;
            }
        } else if (name.equals(idName(view))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), name, onScreen);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether some of the view is within its window. */
    public static boolean onScreen(View view) {
        return view.getGlobalVisibleRect(new Rect());
    }

    public static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Taps the view with a finger: a touch down and up at its centre, scrolled into view first. */
    public void tap(String name) {
        touch(find(name), 50, 0, 0);
        settle(Duration.ofMillis(300));
    }

    /** Holds a finger on the view past the long-press time. */
    public void longPress(String name) {
        touch(find(name), android.view.ViewConfiguration.getLongPressTimeout() + 200, 0, 0);
        settle(Duration.ofMillis(300));
    }

    /** Holds a finger on the view's centre past the long-press time, moves it by (dx, dy) pixels and lifts it. */
    public void drag(String name, int dx, int dy) {
        touch(find(name), android.view.ViewConfiguration.getLongPressTimeout() + 200, dx, dy);
        settle(Duration.ofMillis(300));
    }

    /** Moves a finger from the view's centre by (dx, dy) over the given time: slowly a drag, quickly a fling. */
    public void swipe(String name, float dx, float dy, long millis) {
        View view = find(name);
        float[] at = centre(view);
        long down = SystemClock.uptimeMillis();
        send(view, down, MotionEvent.ACTION_DOWN, at[0], at[1]);
        int steps = 5;
        for (int i = 1; i <= steps; i++) {
            // settle sleeps at least 20 ms, so the five steps last at least 100 ms, and a 50 ms
            // fling is slower than asked.
            settle(Duration.ofMillis(millis / steps));
            send(view, down, i < steps ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, at[0] + dx * i / steps, at[1] + dy * i / steps);
        }
        settle(Duration.ofMillis(500));
    }

    /** The view's centre in its window. */
    private static float[] centre(View view) {
        int[] at = new int[2];
        int[] rootAt = new int[2];
        view.getLocationOnScreen(at);
        view.getRootView().getLocationOnScreen(rootAt);
        return new float[]{at[0] - rootAt[0] + view.getWidth() / 2f, at[1] - rootAt[1] + view.getHeight() / 2f};
    }

    /** One finger event at (x, y) in the view's window, of the gesture that went down at that time. */
    private static void send(View view, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
    }

    private void touch(View view, long holdMillis, int dx, int dy) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        settle(Duration.ofMillis(50));
        float[] at = centre(view);
        long down = SystemClock.uptimeMillis();
        send(view, down, MotionEvent.ACTION_DOWN, at[0], at[1]);
        settle(Duration.ofMillis(holdMillis));
        if (dx != 0 || dy != 0) {
            send(view, down, MotionEvent.ACTION_MOVE, at[0] + dx, at[1] + dy);
        }
        send(view, down, MotionEvent.ACTION_UP, at[0] + dx, at[1] + dy);
    }

    public void type(String name, String text) {
        TextView view = (TextView) find(name);
        view.requestFocus();
        // The text replaces the content at once, without key events or an input method, unlike
        // typing on a phone.
        view.setText(text);
        settle(Duration.ofMillis(100));
    }

    /** The keyboard's action key (search, done, go) on a text field. */
    public void enter(String name) {
        TextView view = (TextView) find(name);
        int action = view.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION;
        view.onEditorAction(action == 0 ? android.view.inputmethod.EditorInfo.IME_ACTION_DONE : action);
        settle(Duration.ofMillis(300));
    }
}
