/*
 * Answers whether the device has a connected network, and whether that network is Wi-Fi, using a
 * context stored once by init. Both checks go through activeNetwork. It returns null when no
 * context is stored, when the system service is missing or when the permission is denied, and
 * every such null becomes false. The stored context is volatile, so a value set on the main thread
 * is seen by checks that run on worker threads.
 */
package nl.Peldanix.apps;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Network state checks that need no Context at the call site. The application context is kept by
 * init, which the activities and the cache services call in onCreate. Before init every check
 * answers false, so nothing goes to the network without a known state.
 */
public final class ConnectivityUtil {
    private static final String TAG = "ConnectivityUtil";

    /**
     * activeNetwork reads this into a local once, so an init on another thread cannot change the
     * context partway through a check.
     */
    private static volatile Context appContext;

    private ConnectivityUtil() {
    }

    /**
     * Keeps the application context of the given context (never an activity, so nothing leaks).
     * A null context is ignored.
     */
    public static void init(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        // When getApplicationContext returns null, the given context itself is kept.
        appContext = (app != null) ? app : context;
    }

    /**
     * @return true when the active network is connected; false before init, without the
     * ACCESS_NETWORK_STATE permission or without a network
     */
    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return (info != null) && info.isConnected();
    }

    /**
     * @return true when the active network is connected and is Wi-Fi
     */
    public static boolean isOnWifi() {
        NetworkInfo info = activeNetwork();
        return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * NetworkInfo is deprecated from API 29 but answers on every API level the app runs on.
     */
    @SuppressWarnings("deprecation")
    private static NetworkInfo activeNetwork() {
        Context context = appContext;
        if (context == null) return null;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return null;
        try {
            return manager.getActiveNetworkInfo();
        } catch (SecurityException e) {
            // The manifest lacks ACCESS_NETWORK_STATE: report no network rather than crash.
            Log.w(TAG, "no permission to read the network state", e);
            return null;
        }
    }
}
