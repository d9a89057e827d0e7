/*
 * Sends broadcasts that stay inside the app through LocalBroadcastManager, building each action
 * name under the app's package name, and opens a chooser for sharing a file. The package name is
 * read once in the static initializer, so WDTBaseApplication.getInstance() must already return the
 * running application when this class is first touched. Each send helper creates a fresh Intent,
 * attaches at most two extras under fixed keys, and hands the intent to the manager obtained from
 * the application context. Receivers have to register for the qualified action and read the same
 * keys.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.valteno.android.common.application.WDTBaseApplication;

import java.io.File;
import java.util.Locale;

public final class BroadcastUtils {

    private static final String packagePrefix;

    static {
        packagePrefix = WDTBaseApplication.getInstance().getPackageName();
    }

    /**
     * Prefixes the package name unless the name already starts with it. With package
     * com.example.app, "REFRESH" becomes "com.example.app.REFRESH", while
     * "com.example.app.REFRESH" is returned unchanged, so qualifying twice is harmless. A null
     * name throws NullPointerException.
     */
    public static String qualifyName(String name) {
        if (!name.startsWith(packagePrefix)) {
            return String.format(Locale.getDefault(), "%s.%s", packagePrefix,
                    name);
        }

        return name;
    }

    public static String qualifyActionName(String action) {
        return qualifyName(action);
    }

    /**
     * Affects only receivers registered with the LocalBroadcastManager; receivers registered on a
     * Context are not known to it.
     */
    public static void unregisterReceiver(BroadcastReceiver receiver) {
        Context context = WDTBaseApplication.getInstance()
                .getApplicationContext();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Sends the intent as given; unlike the action helpers below, it does not qualify the intent's
     * action with the package name.
     */
    public static void sendIntent(Intent intent) {

        Context context = WDTBaseApplication.getInstance()
                .getApplicationContext();

        LocalBroadcastManager broadCastManager = LocalBroadcastManager
                .getInstance(context);
        broadCastManager.sendBroadcast(intent);
    }

    public static void sendAction(String action) {

        String qualifiedAction = BroadcastUtils.qualifyName(action);
        Intent intent = new Intent(qualifiedAction);

        Context context = WDTBaseApplication.getInstance()
                .getApplicationContext();

        LocalBroadcastManager broadCastManager = LocalBroadcastManager
                .getInstance(context);
        broadCastManager.sendBroadcast(intent);
    }

    /**
     * The int is stored under the key "data", the same key sendActionWithParcelable uses, so a
     * receiver must know which kind of value each action carries.
     */
    public static void sendActionWithInt(String action, int data) {
        String qualifiedAction = BroadcastUtils.qualifyName(action);
        Intent intent = new Intent(qualifiedAction);
        intent.putExtra("data", data);

        Context context = WDTBaseApplication.getInstance()
                .getApplicationContext();

        LocalBroadcastManager broadCastManager = LocalBroadcastManager
                .getInstance(context);
        broadCastManager.sendBroadcast(intent);
    }

    public static void sendActionWithTwoInts(String action, int data1, int data2) {
        String qualifiedAction = BroadcastUtils.qualifyName(action);
        Intent intent = new Intent(qualifiedAction);
        intent.putExtra("data1", data1);
        intent.putExtra("data2", data2);

        Context context = WDTBaseApplication.getInstance()
                .getApplicationContext();

        LocalBroadcastManager broadCastManager = LocalBroadcastManager
                .getInstance(context);
        broadCastManager.sendBroadcast(intent);
    }

    public static void sendActionWithParcelable(String action, Parcelable data) {
        String qualifiedAction = BroadcastUtils.qualifyName(action);
        Intent intent = new Intent(qualifiedAction);
        intent.putExtra("data", data);

        Context context = WDTBaseApplication.getInstance()
                .getApplicationContext();

        LocalBroadcastManager broadCastManager = LocalBroadcastManager
                .getInstance(context);
        broadCastManager.sendBroadcast(intent);
    }

    /**
     * The file is attached as a file Uri with the read-grant flag, and a chooser titled "Send
     * File" lets the user pick the target app. The later setType call means the intent is sent
     * with type image/png.
     */
    public static void shareFile(Context context, File fileToShare,
                                 String subject, String body) {

        WDTBaseApplication.getInstance().getAppName();

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        // Include the subject
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        // Include the recipient
        emailIntent.putExtra(Intent.EXTRA_EMAIL, (String[]) null);
        emailIntent.setType("text/plain");
        // Include the body
        if (body != null) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        }
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.setType("image/png");
        emailIntent.putExtra(android.content.Intent.EXTRA_STREAM,
                Uri.fromFile(fileToShare));

        context.startActivity(Intent.createChooser(emailIntent, "Send File"));
    }
}
